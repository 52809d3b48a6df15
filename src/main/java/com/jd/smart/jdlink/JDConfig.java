/*
 * Exposes a native Wi-Fi network-configuration library through one eagerly created instance: init
 * yields a handle that startWifiConfig, loop and release then take.
 */
package com.jd.smart.jdlink;

public class JDConfig {

    static {
        // This runs during class initialization, before sInstance is built, so the native methods
        // are bound before getInstance can return.
        System.loadLibrary("JDConfig");
    }

    private static JDConfig sInstance = new JDConfig();

    /**
     * The default handler ignores every callback, so nothing reacts to progress, notifications or
     * log messages unless another handler is supplied.
     */
    private CallbackHandler handler = new CallbackHandler() {
        @Override
        public void onConfigProcessCallBack(int code, int status) {
            // do nothing
        }

        @Override
        public void onConfigNotifyCallBack(int code, String msg) {
            // do nothing
        }

        @Override
        public void onConfigLogCallBack(int type, String msg) {
            // do nothing
        }
    };

    private JDConfig() {
    }

    public static JDConfig getInstance() {
        return sInstance;
    }

    public native long init(int mode, int sendIV);// 取config句柄

    // 配置网络：wifi名称、密码、token及各自长度、保留参数
    public native void startWifiConfig(long handle, String ssid, int ssidlen, String pwd, int pwdlen, String token,
                                       int token_len, byte[] reserve_ext);

    public native String getVersion();// 获取smartconfig库版本信息

    public native void loop(long pConfig);// 配网过程循环

    // 释放配网句柄
    public native void release(long pConfig);
}

package com.torsavio.jni;

public class WebRtcUtils {
    // the natives are in AVCodec's libspeex3.so
    static {
        System.loadLibrary("speex3");
    }

    /**
     * ns降噪处理
     */
    public static native short[] webRtcNsProcess(int ns_mod, int sampleRateInHz, short[] audio16) ;

    /**
     * agc增益处理
     */
    public static native void webRtcAgcProcess(short[] audio16,short[] _audio16, int sampleRateInHz);
}

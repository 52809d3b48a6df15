package com.jd.smart.jdlink;

/**
 * Receives the callbacks of the native JDConfig library, which calls them through
 * JDConfig's private handler field.
 */
public interface CallbackHandler {
    void onConfigProcessCallBack(int code, int status);

    void onConfigNotifyCallBack(int code, String msg);

    void onConfigLogCallBack(int type, String msg);
}

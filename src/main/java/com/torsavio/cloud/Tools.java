package com.torsavio.cloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/**
 * Static helpers shared by the library and the app. Callers sit inside their own catch blocks,
 * but none of these throws.
 */
public class Tools {

    /**
     * Library log. Levels run from 0 (debug) to 4 (error) and 5; they map onto the android.util.Log
     * priorities from VERBOSE up, and anything outside is clamped to VERBOSE..ASSERT.
     */
    public static class Log_2 {

        public static void Print(int level, String msg) {
            try {
                Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level + Log.VERBOSE)), LibInfo.Name, String.valueOf(msg));
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Logs an exception with where it was caught. The class is normally new Object(){}.getClass()
     * from inside the catching method, which names that method.
     */
    public static void ExceptionMsgPrintOut(Exception ex, Class<?> cls) {
        try {
            StringWriter sw = new StringWriter();
            if (ex != null)
                ex.printStackTrace(new PrintWriter(sw));
            Class<?> owner = (cls == null) ? null : cls.getEnclosingClass();
            Log_2.Print(4, (owner != null ? owner.getName() + "." : "") + GetFunctionName(cls) + " : " + sw);
        } catch (Exception e) {
        }
    }

    /**
     * Name of the method that encloses the given anonymous class. For a class with no enclosing
     * method (Object.class, for example) it is the method that called in here, or the one that
     * built the SafeThread. Never null.
     */
    public static String GetFunctionName(Class<?> cls) {
        try {
            Method method = (cls == null) ? null : cls.getEnclosingMethod();
            if (method != null)
                return method.getName();
            if (cls != null && cls.getEnclosingConstructor() != null)
                return cls.getEnclosingConstructor().getDeclaringClass().getSimpleName();

            boolean fromThread = false;
            for (StackTraceElement e : new Throwable().getStackTrace()) {
                if (e.getClassName().startsWith(Tools.class.getName())) {
                    fromThread |= e.getClassName().equals(SafeThread.class.getName());
                    continue;
                }
                // The constructors of the SafeThread subclass come before the method that made it.
                if (fromThread && e.getMethodName().equals("<init>"))
                    continue;
                return e.getMethodName();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * A worker thread: Processor runs on it, then PostProcessorUI runs on the UI thread (through
     * the activity when there is one).
     */
    public static abstract class SafeThread extends Thread {

        private final Activity _Parent;

        public SafeThread(String name) {
            this(null, name);
        }

        public SafeThread(Activity parent, String name) {
            super(name == null ? "" : name);
            _Parent = parent;
        }

        public SafeThread(Activity parent, Class<?> cls) {
            this(parent, GetFunctionName(cls));
        }

        public abstract void Processor();

        public void PostProcessorUI() {
        }

        @Override
        public void run() {
            try {
                Processor();
            } catch (Exception ex) {
                ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
            runOnUiThreadSafe(_Parent, new Runnable() {
                @Override
                public void run() {
                    try {
                        PostProcessorUI();
                    } catch (Exception ex) {
                        ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                    }
                }
            });
        }
    }

    private static ProgressDialog _WaitingDialog = null;

    /**
     * Shows the one waiting dialog (replacing any that is open). Show and close may be called from
     * any thread; both are queued on the UI thread in the order they are called.
     */
    public static void ShowWaitingDialog(final Activity activity, final String title, final String msg) {
        if (activity == null)
            return;
        PostToUI(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_WaitingDialog != null)
                        _WaitingDialog.dismiss();
                    _WaitingDialog = null;
                    if (!activity.isFinishing())
                        _WaitingDialog = ProgressDialog.show(activity, title, msg, true, false);
                } catch (Exception ex) {
                    ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                }
            }
        });
    }

    public static void CloseWaitingDialog() {
        PostToUI(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_WaitingDialog != null)
                        _WaitingDialog.dismiss();
                } catch (Exception ex) {
                    ExceptionMsgPrintOut(ex, new Object() {}.getClass());
                }
                _WaitingDialog = null;
            }
        });
    }

    private static void PostToUI(Runnable runnable) {
        try {
            new Handler(Looper.getMainLooper()).post(runnable);
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * Runs on the activity's UI thread, or on the main thread when there is no activity.
     */
    public static void runOnUiThreadSafe(Activity activity, Runnable runnable) {
        try {
            if (runnable == null)
                return;
            if (activity != null)
                activity.runOnUiThread(runnable);
            else if (Looper.myLooper() == Looper.getMainLooper())
                runnable.run();
            else
                PostToUI(runnable);
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    public static void HideSoftKeyboard(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }

    /**
     * The active network when it is connected, or null when there is none.
     */
    public static NetworkInfo IsNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected())
                return netInfo;
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }

    /**
     * The first IPv4 address of this phone that is not a loopback one, or "".
     */
    public static String GetLocalIPv4Address() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress())
                        return addr.getHostAddress();
                }
            }
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return "";
    }

    /**
     * A stable id of this device: ANDROID_ID, or else a random id kept in the app's preferences.
     */
    public static String GetDeviceUDID(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id != null && id.length() > 0)
                return id;
            SharedPreferences pref = context.getSharedPreferences("Tools", Context.MODE_PRIVATE);
            id = pref.getString("UDID", "");
            if (id.length() == 0) {
                id = UUID.randomUUID().toString();
                pref.edit().putString("UDID", id).commit();
            }
            return id;
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return "";
    }

    public static String BytesToBase64(byte[] data) {
        try {
            if (data != null)
                return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return "";
    }

    /**
     * Empty for null, "" or text that is not Base64.
     */
    public static byte[] Base64ToBytes(String text) {
        try {
            if (text != null)
                return Base64.decode(text, Base64.DEFAULT);
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return new byte[0];
    }

    /**
     * The whole file, or null when it cannot be read.
     */
    public static byte[] File2Bytes(String fileName) {
        try {
            File file = new File(fileName);
            if (!file.isFile())
                return null;
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0)
                        break;
                    n += r;
                }
            } finally {
                in.close();
            }
            return data;
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }

    /**
     * Creates or overwrites the file with the data.
     */
    public static boolean Bytes2File(String fileName, byte[] data) {
        try {
            FileOutputStream out = new FileOutputStream(fileName);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return false;
    }

    /**
     * A C string (UTF-8, ended by the first NUL) as trimmed text.
     */
    public static String ExtTrim(byte[] data) {
        if (data == null)
            return "";
        int len = 0;
        while (len < data.length && data[len] != 0)
            len++;
        return new String(data, 0, len, StandardCharsets.UTF_8).trim();
    }

    /**
     * The decoded picture, or null for no data.
     */
    public static Bitmap DecodeImage(byte[] data) {
        try {
            if (data != null && data.length > 0)
                return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception ex) {
            ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
        return null;
    }

    /**
     * Text for the AVAPIs codes that P2PTunnel handles.
     */
    public static String GetAVAPIErrorDescription(int code) {
        switch (code) {
            case -20000:
                return "Command not sent (" + code + ")";
            case -20009:
            case -20024:
                return "Wrong password (" + code + ")";
            case -20010:
                return "Invalid session (" + code + ")";
            case -20012:
                return "Data not ready (" + code + ")";
            case -20013:
            case -20014:
                return "Incomplete or lost frame (" + code + ")";
            case -20015:
                return "Session closed by remote (" + code + ")";
            case -20016:
                return "Remote timeout, disconnected (" + code + ")";
            case -20021:
                return "Busy, sent again later (" + code + ")";
            default:
                return (code >= 0 ? "No error (" : "Unknown error (") + code + ")";
        }
    }

    /**
     * Text for the IOTCAPIs codes that P2PTunnel maps to a connection status.
     */
    public static String GetIOTCAPIErrorDescription(int code) {
        switch (code) {
            case -90:
            case -24:
            case -19:
            case -12:
                return "Device offline (" + code + ")";
            case -48:
                return "Too many sessions (" + code + ")";
            case -10:
                return "UID not licensed (" + code + ")";
            case -14:
                return "Session ID not usable (" + code + ")";
            case -6:
                return "Network socket error (" + code + ")";
            case -22:
            case -18:
            case -1:
                return "Session connect failed (" + code + ")";
            default:
                return (code >= 0 ? "No error (" : "Unknown error (") + code + ")";
        }
    }
}

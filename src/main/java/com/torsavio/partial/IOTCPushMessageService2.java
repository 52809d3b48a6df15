/*
 * Keeps Firebase push registration state in static fields and copies it to the app's
 * SharedPreferences. It registers this device's token and per-UID mappings with a push server over
 * plain HTTP on background threads. RegistryGCM or RegistryGCMByUUID fills the static fields,
 * persists them, and starts a ThreadTPNS, which calls the server and retries up to a fixed count.
 * A successful token registration can chain into UpdateDevice, which starts another ThreadTPNS to
 * map a UID. The service itself runs in the foreground with a silent notification that opens the
 * app's main activity. The statics must be set, or restored through ReadProperies with a Context,
 * before UpdateDevice or RemoveDevice can send anything.
 */
package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class IOTCPushMessageService2 extends FirebaseMessagingService {

    /**
     * Keys under which values are stored in the SharedPreferences file named after the app's
     * package; each persisted static field has its own key.
     */
    private static final String PROPERTY_MSG_LASTPUSHTIME = "PUSH_MSG_LASTPUSHTIME";
    private static final String PROPERTY_REG_PREVREGTIME = "IOTC_REG_PREVREGTIME";
    private static final String PROPERTY_REG_GCMID = "IOTC_REG_GCMID";
    private static final String PROPERTY_REG_TUTKDEVIMEI = "IOTC_REG_TUTKDEVIMEI";
    private static final String PROPERTY_REG_PACKAGE = "IOTC_REG_PACKAGE";
    private static final String PROPERTY_REG_SENDERID = "IOTC_REG_SENDERID";
    private static final String PROPERTY_REG_DEVINFOFILE = "IOTC_REG_DEVINFOFILE";

    private static final Object LOCK = IOTCPushMessageService.class;
    private static PowerManager.WakeLock sWakeLock = null;

    /**
     * Activity class that the foreground notification's PendingIntent opens; the constructor sets
     * it and onCreate reads it.
     */
    private static Class<?> _MainClass = null;

    /**
     * Server endpoint, which can be overridden through the "push.tpns.url" JVM system property;
     * every ThreadTPNS request uses this base URL.
     */
    public static String _ServerURL = System.getProperty("push.tpns.url", "http://p2pserver1.push.example:8888/tpns/apns.php");
    public static Context _Parent = null;
    /**
     * Registration state shared by all static methods and ThreadTPNS; the three send methods stay
     * silent while _GCMToken or _UDID is empty.
     */
    public static String _GCMToken = "";
    public static String _PackageName = "";
    public static String _PrevRegTime = "";
    public static String _UDID = "";
    public static String _SenderID = "";
    public static String _DeviceInfoFileName = "";
    /**
     * Used as the Intent action when HttpTool broadcasts server responses; an empty value is
     * replaced with the class name.
     */
    public static String _ServiceName = "Mars_IOTCServers";

    public static String _LastPushTime = "";

    public static void onCustomMessage(Intent inIntent) {

    }

    public static void onCustomMessage(RemoteMessage message) {
    }

    /**
     * Saves the name and main activity class in static fields, so the last instance created sets
     * them for the whole process; ResetServiceName then replaces an empty or null name.
     */
    public IOTCPushMessageService2(String name, Class<?> mainActivity) {
        try {
            _ServiceName = name;
            _MainClass = mainActivity;
            ResetServiceName();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();
            // On API 26 and later, notifications need a channel; IMPORTANCE_NONE keeps the
            // foreground notification from showing or sounding.
            final String CHANNEL_ID = "MarsPushMsg";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "MarsPushMsg", NotificationManager.IMPORTANCE_NONE);
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }

            // Tapping the notification launches _MainClass; FLAG_IMMUTABLE is required for
            // PendingIntents on recent Android versions.
            Intent appIntent = new Intent(this, _MainClass);
            // add PendingIntent to launch application on notification click.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentIntent(pendingIntent)
                    .build();

            // startForeground needs a non-zero notification id.
            startForeground(1, notification); // some int value except 0
            Tools.Log_2.Print(2, "IOTCGCMService Create");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {

            }.getClass());
        }
    }
    private static void SetServerURL(String url) {
        try {
            _ServerURL = url;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * The anonymous class's enclosing class is this class, so an empty name becomes this class's
     * fully qualified name.
     */
    private static void ResetServiceName() {
        try {
            if (_ServiceName == null || _ServiceName.length() <= 0) {
                _ServiceName = new Object() {
                }.getClass().getEnclosingClass().getName();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Stores the new token and settings, always computes a fresh UDID, writes everything to
     * preferences, and then starts token registration with no UID. Because the UID is empty, a
     * successful registration does not go on to map a device. Returns false only if an exception
     * escapes or the service name is still empty.
     */
    public static boolean RegistryGCM(Context parent, String senderid, String fcmtoken,String packagename, String devfilename) {
        try {
            ResetServiceName();
            if (_ServiceName.length() > 0) {
                _Parent = parent;
                _SenderID = senderid;
                _GCMToken = fcmtoken;
                _PackageName = packagename;
                _DeviceInfoFileName = devfilename;
                // UDIDProduce returns "" while parent is null, and RegGCMToken then sends nothing.
                _UDID = UDIDProduce();
                WriteProperies();
                // WriteProperies must run before this call, so the values that the background
                // thread reads are already persisted.
                RegGCMToken("", 0);
                Tools.Log_2.Print(2, _ServiceName + " get new GCM token : " + fcmtoken);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }


    /**
     * Works like RegistryGCM, but keeps an existing UDID, clears the device info file name, and
     * passes uuid and noticeTime along. After a successful token registration, or when the token
     * is already initialised, ThreadTPNS then calls UpdateDevice with them.
     */
    public static boolean RegistryGCMByUUID(Context parent, String senderid, String fcmtoken, String packagename, String uuid, int noticeTime) {
        try {
            ResetServiceName();
            if (_ServiceName.length() > 0) {
                _Parent = parent;
                _SenderID = senderid;
                _GCMToken = fcmtoken;
                _PackageName = packagename;
                _DeviceInfoFileName = "";
                if (_UDID.length() <= 0) {
                    _UDID = UDIDProduce();
                }
                WriteProperies();
                RegGCMToken(uuid, noticeTime);
                Tools.Log_2.Print(2, _ServiceName + " registry GCM token : " + fcmtoken);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Restores registration state from preferences, typically after the process restarts. A
     * non-null parent replaces the stored Context that ReadProperty and WriteProperty depend on.
     */
    public static void ReadProperies(Context parent) {
        try {
            ResetServiceName();
            if (parent != null) {
                _Parent = parent;
            }
            // The early return keeps in-memory values once token, sender, package and UDID are all
            // non-empty, so stored values are read only when at least one is missing.
            if (_GCMToken.length() > 0 && _SenderID.length() > 0 && _PackageName.length() > 0 && _UDID.length() > 0) {
                return;
            }
            _PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
            _SenderID = ReadProperty(PROPERTY_REG_SENDERID);
            _GCMToken = ReadProperty(PROPERTY_REG_GCMID);
            _PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
            _DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);
            _UDID = ReadProperty(PROPERTY_REG_TUTKDEVIMEI);
            // A stored UDID takes priority over a freshly computed one.
            if (_UDID.length() <= 0) {
                _UDID = UDIDProduce();
            }
            Tools.Log_2.Print(2, "------------------------------------------------------------------------");
            Tools.Log_2.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
            Tools.Log_2.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
            Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
            Tools.Log_2.Print(0, _ServiceName + " read UDID token : " + _UDID);
            Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Stores the time as decimal text; ThreadTPNS passes seconds since the epoch, or 0 when
     * registration fails.
     */
    public static void UpdateRegTime(long time) {
        try {
            _PrevRegTime = "" + time;
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Kept both in memory and in preferences; GetLastPushTime reads only the stored copy.
     */
    public static void UpdateLastPushTime(long time) {
        try {
            _LastPushTime = String.valueOf(time);
            WriteProperty(PROPERTY_MSG_LASTPUSHTIME, _LastPushTime);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Returns "" if nothing is stored, if no Context is set, or if reading fails.
     */
    public static String GetLastPushTime() {
        String result = "";
        try {
            result = ReadProperty(PROPERTY_MSG_LASTPUSHTIME);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return result;
    }

    /**
     * Writes all six registration fields, one commit each; with no Context set, nothing is
     * written.
     */
    private static void WriteProperies() {
        try {
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
            WriteProperty(PROPERTY_REG_SENDERID, _SenderID);
            WriteProperty(PROPERTY_REG_GCMID, _GCMToken);
            WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
            WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
            WriteProperty(PROPERTY_REG_TUTKDEVIMEI, _UDID);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Returns "" when no Context is set or the key is absent. Callers here only pass the non-empty
     * key constants.
     */
    private static String ReadProperty(String key) {
        try {
            if (_Parent == null) {
                return "";
            }
            if (key.length() <= 0) {
                return null;
            }
            // Every stored key lives in one private preferences file named after the app's
            // package.
            SharedPreferences prefs = _Parent.getSharedPreferences(_Parent.getPackageName(), android.content.Context.MODE_PRIVATE);
            String value = prefs.getString(key, "");
            return (value.length() >= 0 ? value : "");
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return "";
    }

    /**
     * Silently does nothing if no Context is set or the key is empty.
     */
    private static void WriteProperty(String key, String value) {
        try {
            if (_Parent == null) {
                return;
            }
            if (key.length() > 0) {
                SharedPreferences securePrefs = _Parent.getSharedPreferences(_Parent.getPackageName(), android.content.Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = securePrefs.edit();
                editor.putString(key, value);
                // commit() writes synchronously, so each call blocks until the value is on disk.
                editor.commit();
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Delegates to Tools.GetDeviceUDID, and returns "" when no Context is set or the call throws.
     */
    private static String UDIDProduce() {
        String result = "";
        try {
            if (_Parent == null) {
                return "";
            }
            result = Tools.GetDeviceUDID(_Parent);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return result;
    }

    /**
     * Starts an asynchronous token registration and returns at once; the result is reported
     * through GooglePushManager and the preferences, not returned here.
     */
    public static void RegGCMToken(String uuid,int notice){
        try {
            if (_GCMToken.length() <= 0 || _UDID.length() <= 0) {
                return;
            }
            // Passes _Parent, so the thread quits at once if no Context was ever set.
            new ThreadTPNS(_Parent,uuid,notice,ThreadTPNS.reg_RegistryGCMToken).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Maps a UID to this device on the server with the given notice interval. This call is also
     * made from ThreadTPNS after a token registration succeeds.
     */
    public static void UpdateDevice(String uid,int noticeTime) {
        try {
            if (_GCMToken.length() <= 0 || _UDID.length() <= 0) {
                return;
            }
            new ThreadTPNS(_Parent,uid,noticeTime, ThreadTPNS.reg_RegistryDevice).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Removes the UID mapping; interval 0 is sent with the request.
     */
    public static void RemoveDevice(String uid) {
        try {
            if (_GCMToken.length() <= 0 || _UDID.length() <= 0) {
                return;
            }
            new ThreadTPNS(_Parent,uid,0, ThreadTPNS.reg_UnRegistryDevice).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Small HTTP helper bound to a Context, used for the connectivity check and for broadcasting
     * each server response.
     */
    private static class HttpTool {

        private Context _Context = null;

        public HttpTool(Context context) {
            _Context = context;
        }

        /**
         * Uses the older NetworkInfo API: reports connected only if an active network exists and
         * says it is connected.
         */
        private boolean IsConnected() {
            try {
                if (_Context == null) {
                    return false;
                }
                ConnectivityManager activeNetwork = (ConnectivityManager) _Context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = activeNetwork.getActiveNetworkInfo();
                return ((networkInfo != null) && (networkInfo.isConnected()));
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return false;
        }

        /**
         * Returns the response body, or "" when the URL is null, the device is offline, or the
         * request throws. BasicResponseHandler throws for HTTP status 300 or above, so error pages
         * also end up as "".
         */
        private String Get(String url) {
            String result = "";
            try {
                if (url != null) {
                    if (false == IsConnected()) {
                        return result;
                    }
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpGet httpget = new HttpGet(url);
                    httpget.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    // execute blocks, so this helper must run off the main thread, which
                    // ThreadTPNS provides.
                    String response = httpclient.execute(httpget, new BasicResponseHandler());
                    if (response != null) {
                        result = response;
                        // Every response body is also broadcast with _ServiceName as the action
                        // and the body under the "result" extra.
                        Intent intent = new Intent(_ServiceName);
                        intent.putExtra("result", response);
                        _Context.sendBroadcast(intent);
                    }
                    httpclient.getConnectionManager().shutdown();
                    Tools.Log_2.Print(2, "Http Get : " + (response == null ? "FAIL" : "SUCCESS") + " --> " + url);
                    Tools.Log_2.Print(0, "Http Get result : " + result.trim());
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return result;
        }

        /**
         * Same flow as Get, but sends the entity as a POST body to the given URL; it returns "" on
         * the same failures.
         */
        private String Post(String url, StringEntity entity) {
            String result = "";
            try {
                if (url != null) {
                    if (false == IsConnected()) {
                        return result;
                    }
                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    HttpPost httpPost = new HttpPost(url);
                    httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    httpPost.setEntity(entity);
                    String response = httpclient.execute(httpPost, new BasicResponseHandler());
                    if (response != null) {
                        result = response;
                        Intent intent = new Intent(_ServiceName);
                        intent.putExtra("result", response);
                        _Context.sendBroadcast(intent);
                    }
                    httpclient.getConnectionManager().shutdown();
                    Tools.Log_2.Print(2, "Http Post : " + (response == null ? "FAIL" : "SUCCESS") + " --> " + url);
                    Tools.Log_2.Print(0, "Http Post result : " + result.trim());
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
            return result;
        }
    }

    /**
     * One background request to the push server, chosen by mReg. Each request loops until a
     * response contains an expected keyword or the attempts run out, and an empty result means
     * every attempt failed.
     */
    public static class ThreadTPNS extends Thread {

        public static final int reg_RegistryGCMToken = 0;
        public static final int reg_UnRegistryDevice = 1;
        public static final int reg_RegistryDevice = 2;
        public static final int reg_SyncRegistryDevice = 3;
        /**
         * Attempt limit for token registration, unregistration and sync; device mapping uses 3
         * attempts.
         */
        private final static int Request_Count = 6;
        private Context mContext = null;
        private int mReg = -1;
        private String mUID = "";
        private int mInterval = 0;

        /**
         * notice becomes the interval parameter; uid may be empty for a plain token registration.
         */
        public ThreadTPNS(Context context,String uid, int notice,int reg) {
            mContext = context;
            mReg = reg;
            mInterval = notice;
            mUID = uid;
        }

        @Override
        public void run() {
            try {
                // The context is needed for system services, the app version and HTTP connectivity
                // checks.
                if (mContext == null) {
                    return;
                }
                String result = "";
                //取得系統資訊
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
                String version = DatabaseManagerV1.get_appver(mContext);//APK版本
                String imei = UDIDProduce();
                String software = Build.VERSION.RELEASE;
                // Spaces in the model are encoded so it fits in the query string, for example
                // "Pixel 7" becomes "Pixel%207".
                String type = Build.MODEL.replace(" ", "%20");
                String lang = java.util.Locale.getDefault().getLanguage();

                Log.i("ddddddd",mReg+"/"+mInterval);

                // every loop below leaves result empty when all attempts fail
                switch (mReg) {
                    // If GooglePushManager already reports an initialised token, no request is
                    // sent; only the UID mapping runs, when a UID is given. The same check runs
                    // before each attempt, so a registration finished elsewhere stops the loop.
                    case reg_RegistryGCMToken: {
                        if (GooglePushManager.sharedGooglePushManager().isInitToken()) {
                            if(mUID!=null && mUID.length()>0)
                                UpdateDevice(mUID,mInterval); // reg uuid to push server
                            return;
                        }
                        for (int i = 0; i < Request_Count; i++) {
                            if (GooglePushManager.sharedGooglePushManager().isInitToken()) {
                                if(mUID!=null && mUID.length()>0)
                                    UpdateDevice(mUID,mInterval); // reg uuid to push server
                                return;
                            }
                            //register
                            result = new HttpTool(mContext).Get(_ServerURL + "?cmd=reg_client&token=" + _GCMToken + "&appid=" + _PackageName + "&dev=0&udid=" + imei + "&os=android&lang=" + lang + "&osver=" + software + "&appver=" + version + "&model=" + type);
                            // The registration time is updated on every attempt, whatever the
                            // result; on failure it is overwritten with 0 below.
                            UpdateRegTime(System.currentTimeMillis() / 1000);
                            // Success is a case-insensitive match on "success" or "login" anywhere
                            // in the body, for example "Login OK" passes.
                            if (result.length() > 0 && (result.toLowerCase().contains("success") || result.toLowerCase().contains("login"))) {
                                Tools.Log_2.Print(2, "IOTCPushMessageService RegistryGCMToken : Success");
                                GooglePushManager.sharedGooglePushManager().notifytGoogleGCMSuccess();
                                if(mUID!=null && mUID.length()>0)
                                    UpdateDevice(mUID,mInterval); // reg uuid to push server
                                break;
                            }
                            result = "";
                        }
                        //fail
                        if (result.length() <= 0) {
                            // After 6 failed attempts the token is cleared and persisted, so later
                            // UpdateDevice and RemoveDevice calls do nothing until a new token is
                            // registered.
                            UpdateRegTime(0);
                            _GCMToken = ""; // reset gcm token
                            WriteProperies();
                            GooglePushManager.sharedGooglePushManager().notifyGoogleGCMFail();
                            Tools.Log_2.Print(2, "IOTCPushMessageService RegistryGCMToken : Fail");
                        }
                    }break;
                    // Up to 6 unregister attempts; a body containing "success" or "updated" ends
                    // the loop.
                    case reg_UnRegistryDevice: {
                        //unregister
                        for (int i = 0; i < Request_Count; i++) {
                            // imei is the UDID from UDIDProduce, which reads _Parent rather than
                            // mContext.
                            result = new HttpTool(mContext).Get(_ServerURL + "?cmd=unreg_mapping&appid=" + _PackageName + "&uid=" + mUID + "&udid=" + imei + "&os=android&interval="+mInterval);
                            if (result.length() > 0 && (result.toLowerCase().contains("success") || result.toLowerCase().contains("updated"))) {
                                Tools.Log_2.Print(2, "IOTCPushMessageService UnRegistryDevice : Success");
                                break;
                            }
                            result = "";
                        }
                    }
                    break;
                    // Up to 3 mapping attempts, with the same success keywords as unregistering.
                    case reg_RegistryDevice: {
                        //register
                        for (int i = 0; i < 3; i++) {
                            result = new HttpTool(mContext).Get(_ServerURL + "?cmd=reg_mapping&appid=" + _PackageName + "&uid=" + mUID + "&udid=" + imei + "&os=android&interval="+mInterval);
                            if (result.length() > 0 && (result.toLowerCase().contains("success") || result.toLowerCase().contains("updated"))) {
                                Tools.Log_2.Print(2, "IOTCPushMessageService Mapping : Success");
                                break;
                            }
                            result = "";
                        }
                    }
                    break;
                    // Sends a JSON body by POST instead of query parameters; here mUID is sent as
                    // the udid field.
                    case reg_SyncRegistryDevice:{ // sync reg device message
                        // JSON body
                        JSONObject mRegParameter = new JSONObject();
                        mRegParameter.put("cmd","sync");
                        mRegParameter.put("udid",mUID); //UUID
                        mRegParameter.put("token",_GCMToken); //Device token , get from google
                        mRegParameter.put("appid",_PackageName); //Bundle ID
                        mRegParameter.put("os","android"); //device OS, ex: ios,android
                        //register
                        for (int i = 0; i < Request_Count; i++) {
                            // The JSON string is sent under the form-urlencoded content type that
                            // Post sets.
                            result = new HttpTool(mContext).Post(_ServerURL,new StringEntity(mRegParameter.toString()));
                            if (result.length() > 0 && (result.toLowerCase().contains("success") || result.toLowerCase().contains("updated"))) {
                                break;
                            }
                            result = "";
                        }
                    }break;
                }

                // An empty result here means the chosen request never got an accepted response, or
                // the token case ended by clearing it.
                if (result.length() <= 0) {
                    Tools.Log_2.Print(3, "TPNS call API FAIL : method type --> "+mReg);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
            }
        }
    }
}

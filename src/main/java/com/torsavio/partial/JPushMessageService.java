/*
 * Keeps a push token, package name and device-list file name in static fields, mirrors them to
 * SharedPreferences, and reports token-to-device bindings to a remote TPNS server over HTTP. The
 * registration entry points store the values, persist them, then call RegJPushToken. RegJPushToken
 * builds one ThreadTPNS per device uuid: the one given, or every entry loaded into
 * DatabaseManager. Each ThreadTPNS fills a JSON payload and starts itself, and its run posts
 * through HttpTool, which records the call time back into the preferences on a 200 or 204 reply.
 * All state is static and shared, and the service name names the preferences file, so it must be
 * set before any read or write.
 */
package com.torsavio.partial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class JPushMessageService
{
    /**
     * Keys inside the preferences file named by _ServiceName; each mirrors one of the static
     * fields below.
     */
    private static final String PROPERTY_REG_PREVREGTIME = "MARS_REG_PREVREGTIME";
    private static final String PROPERTY_REG_JPUSHID = "MARS_REG_JPUSHID";
    private static final String PROPERTY_REG_SENDERID = "MARS_REG_SENDERID";
    private static final String PROPERTY_REG_PACKAGE = "MARS_REG_PACKAGE";
    private static final String PROPERTY_REG_DEVINFOFILE = "MARS_REG_DEVINFOFILE";

    private static PowerManager.WakeLock sWakeLock = null;

    private static final Object LOCK = MarsPushMessageService2.class;
    private static Class<?> _MainClass = null;
    private static boolean _isInit = false;

    /**
     * Base address for bind and unbind calls, taken from the push.jpush.url system property when
     * this class loads; SetServerURL can replace it later.
     */
    public static String _ServerURL = System.getProperty("push.jpush.url", "http://tpns-server.example:8888/tpns");

    public static Context _Parent = null;

    /**
     * Shared registration state; an empty string means not yet known, and ReadProperies reloads
     * these from preferences only while the token or package is empty.
     */
    public static String _JPushToken = "";
    /**
     * Seconds since the epoch of the last successful bind, or "0" after a successful unbind, kept
     * as text.
     */
    public static String _PrevRegTime = "";
    public static String _PackageName = "";
    public static String _DeviceInfoFileName = "";
	public static String _ServiceName = "";


    /**
     * Sets the static service name and main class, so each new instance overwrites them for the
     * whole process; a null or empty name falls back to this class's name.
     */
    public JPushMessageService(String strServiceName, Class<?> mainClass)
    {
        try
        {
            _ServiceName = strServiceName;
            _MainClass = mainClass;

            ResetServiceName();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    public static void SetServerURL(String strURL)
    { try { _ServerURL = strURL; } catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); } }

    /**
     * The anonymous class's enclosing class is JPushMessageService, so an unset name becomes that
     * fully qualified class name. Each entry point calls this first because the name decides which
     * preferences file is opened.
     */
    private static void ResetServiceName()
    {
		try
		{
			if(_ServiceName == null || _ServiceName.length() <= 0)
				_ServiceName = new Object(){}.getClass().getEnclosingClass().getName();
		}
		catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
    }

    // Marks the service as initialised once a context is given
    public static boolean Init(Context context)
    {
        try
        {
            if (context != null)
            {
                // The flag is never cleared, so later calls keep returning true, even with a null
                // context.
                if (_isInit == false)
                {
                    _isInit = true;
                    Tools.Log_2.Print(2,"JPush Init : "+_isInit);
                }
            }
        }
        catch(Exception e)
        { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }

        return _isInit;
    }

    // Returns "" once initialised, otherwise null
    public static String GetToken(Context context)
    {
        try
        {
            if (context != null)
            {
                if (Init(context) == true)
                {
                    return "";
                }
            }
        }
        catch(Exception e)
        { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }

        return null;
    }

    // ==================================================================================================
    public static boolean RegistryJPush(Context context, String regID, String packageName, String devFileName)
    {
        boolean bRes = false;

        try
        {
            ResetServiceName();
			if(_ServiceName.length() > 0)
			{
				Init(context);
				_Parent = context;
				_JPushToken = regID;
				_PackageName = packageName;
				_DeviceInfoFileName = devFileName;

				// Persisting before binding keeps the values even if no device gets bound; empty
				// values are skipped by WriteProperty and leave earlier stored ones in place.
				WriteProperies();

                RegJPushToken(packageName, null, 0);

				Tools.Log_2.Print(2, _ServiceName + "  registry JPush token : " + regID);

				bRes = true;
			}

		}
        catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
        return bRes;
    }

    // Registers the Jiguang token for a single device uuid
    public static boolean RegistryJPushByUUID(Context context, String token, String appID, String uuid, int interval)
    {
        boolean bRes = false;

        try
        {
            ResetServiceName();
			if(_ServiceName.length() > 0)
			{
				Init(context);
				_Parent = context;
				_JPushToken = token;
				_PackageName = appID;
				// Because WriteProperty skips empty values, this does not erase a device file name
				// stored by an earlier RegistryJPush.
				_DeviceInfoFileName = "";		// no device file

				WriteProperies();

				// Passing a uuid makes RegJPushToken send one bind for it instead of walking the
				// device list.
				RegJPushToken(appID, uuid, interval);

				Tools.Log_2.Print(2, _ServiceName + " registry Jiguang token : " + token);

				bRes = true;
			}
		}
        catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }

        return bRes;
    }

    // ==================================================================================================
    public static void ReadProperies(Context context)
    {
        try
        {
            _Parent = context;
            ResetServiceName();

            if(_JPushToken.length() <= 0 || _PackageName.length() <= 0)
            {
                _PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
                _JPushToken = ReadProperty(PROPERTY_REG_JPUSHID);
                _PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
                _DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);

                Tools.Log_2.Print(2,"------------------------------------------------------------------------");
                Tools.Log_2.Print(2, _ServiceName + " read JPush token : " + _JPushToken);
                Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
                Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
            }
        }
        catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
    }

    /**
     * Stores the value as decimal text, e.g. 1234 becomes "1234"; Post passes 0 after a successful
     * unbind, which stores "0".
     */
    public static void UpdateRegTime(long currentTime)
    {
        try
        {
            _PrevRegTime = currentTime + "";
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
        }
        catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
    }

    // ======= System Properties =========================================================================

    private static void WriteProperies()
    {
        // Writes all four fields; an empty _PrevRegTime, as before any successful call, is not
        // written.
        try
        {
            WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
            WriteProperty(PROPERTY_REG_JPUSHID, _JPushToken);
            WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
            WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
        }
        catch(Exception e)
        { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
    }

    /**
     * Returns "" when there is no context or the key is absent, and null for an empty key name; a
     * caught exception also yields "".
     */
    private static String ReadProperty(String name)
    {
        try
        {
            if (_Parent == null)
            {
                return "";
            }
            else
            {
                if (name.length() <= 0)
                {
                    return null;
                }
                else
                {
                    // The file is named by _ServiceName, so a read only sees what was written
                    // under the same service name.
                    final SharedPreferences prefs = _Parent.getSharedPreferences( _ServiceName, Context.MODE_PRIVATE);
                    String keyVal = prefs.getString(name, "");
                    if (keyVal.length() >= 0)
                        return keyVal;
                }
            }
        }
        catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }

        return "";
    }

    private static void WriteProperty(String key, String value)
    {
        try
        {
            if (_Parent == null)
                return;

            // Empty keys or values are ignored rather than stored, so no field can be cleared to
            // "" through this method.
            if(key.length() <= 0 || value.length() <= 0)
                return;

            final SharedPreferences prefs = _Parent.getSharedPreferences(_ServiceName , Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            // commit writes synchronously on the calling thread, which includes the HTTP worker
            // threads through UpdateRegTime.
            editor.commit();
        }
        catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
    }

    // note: 清单/手机 的资讯, 回报JPush 注册ID(token) ,连同清单档.
	//
	public static void RegJPushToken(String packageName, String uuid, int interval)
	{
		try
		{
			// Without a token there is nothing to bind.
			if (_JPushToken.length() <= 0)
				return;

            // The device list is loaded from _DeviceInfoFileName only when no uuid was given and
            // the list is empty, so an already loaded list is reused as it is.
            if(uuid == null && DatabaseManager.DataCount() <= 0)
                DatabaseManager.LoadData(_DeviceInfoFileName);

            if(uuid == null)
            {
                for (int i = 0; i < DatabaseManager.DataCount(); i++)
                {
                    DeviceInfo dev = (DeviceInfo) DatabaseManager.Get(i);
                    // A new ThreadTPNS per device is needed because a Thread can be started only
                    // once; with three devices, three threads post in parallel, each with that
                    // device's UID and TpnsInterval.
                    new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, dev.UID, dev.TpnsInterval);
                }
            }
            else
            {
                new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, uuid, interval);
            }
        }
        catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
    }

    // ==================================================================================================
    public static void UpdateDevice(String uid, String packageName, int interval)
    {
        try
        {
            if (_JPushToken.length() <= 0)
                return;

            // ======== Using TPNS service ===================================
            new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, uid, interval);
        }
        catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
    }

    /**
     * Sends an unbind for uid; unlike a bind, ThreadTPNS does not check the arguments for
     * emptiness before posting.
     */
    public static void RemoveDevice(String uid, String packageName)
    {
        try
        {
            if (_JPushToken.length() <= 0)
                return;

            // ======== Using TPNS service =============================================================
            new ThreadTPNS(_Parent).RemoveDevice(Tools.GetDeviceUDID(_Parent), packageName, _JPushToken, uid);
        }
        catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
    }

    // ======= Call Api =================================================================================

    private static class HttpTool
    {
        /**
         * Used only to reach the connectivity service.
         */
        private Context _Context = null;

        public HttpTool(Context context)
        { _Context = context; }

        /**
         * True only when an active network exists and reports connected; a missing context gives
         * false, and Post then sends nothing.
         */
        private boolean IsConnected()
        {
            try
            {
                if(_Context == null)
                    return false;

                ConnectivityManager cm =
                        (ConnectivityManager)_Context.getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected())
                { return true; }
            }
            catch(Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }

            return false;
        }

        /**
         * Posts postData as a UTF-8 JSON body and returns the reply body as text. Returns "" when
         * the URL is null, there is no network, the status is neither 200 nor 204, or an exception
         * occurs.
         */
        private String Post(String apiURL, JSONObject postData)
        {
            String responseData = "";
            HttpClient client;
            byte[] bRes;
            int statusCode = 0;

            try
            {
                if (apiURL != null)
                {
                    if (IsConnected())
                    {
                        client = new HttpClient();
                        // Connect and socket timeouts are both 30000 ms, so a stalled server can
                        // hold the worker thread for about 30 seconds in each phase.
                        client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);      //先设置连接超时
                        client.getHttpConnectionManager().getParams().setSoTimeout(30000);              //再设置请求超时

                        PostMethod method = new PostMethod(apiURL);
                        // These headers ask the server not to keep the connection open, so each
                        // post uses a fresh connection.
                        method.setRequestHeader("Keep-alive", "false");
                        method.setRequestHeader("Connection", "close");
                        method.setRequestHeader("Content-Type", "application/json; charset=UTF-8");

                        method.setRequestBody(postData.toString());
                        statusCode = client.executeMethod(method);

                        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_NO_CONTENT)
                        {
                            bRes = method.getResponseBody();
                            if(bRes != null)
                                responseData = new String(bRes, "UTF-8");

                            // -- Update tpns call ok timestamp
                            {
                                long unix_time = 0;
                                // A successful bind stores the current epoch seconds, e.g.
                                // 12345678 ms becomes 12345; a successful unbind stores 0 instead.
                                if (apiURL.contains("unbinddevice") == false)
                                    unix_time = System.currentTimeMillis()/1000L;
                                UpdateRegTime(unix_time);
                            }
                        }
                        else
                        {
                            // On any other status, idle pooled connections are closed and the
                            // connection released before "" is returned.
                            client.getHttpConnectionManager().closeIdleConnections(0);
                            method.releaseConnection();
                        }
                    }
                }
            }
            catch (Exception ex) { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }

            // The logged result depends only on whether a body was read, so a 204 reply without a
            // body is logged as FAIL even though the time was stored.
            Tools.Log_2.Print(2, "HTTP Post : " + ((responseData.length()>0)? "SUCCESS":"FAIL") + " --> " + apiURL );

            return responseData;
        }
    }

    // ======= TPNS Thread =============================================================================
    private static class ThreadTPNS extends Thread
    {
        /**
         * UpdateDevice or RemoveDevice fills these before start(), and run() reads them on the new
         * thread; Thread.start guarantees the new thread sees those writes.
         */
        private Context _Context = null;
        private String _URLCmd = "";
        private JSONObject _Payload = null;

        public ThreadTPNS(Context context)
        { _Context = context; }

        /**
         * Builds the bind payload and starts the thread. An empty argument stops it with nothing
         * sent; a null one throws inside the try, is logged, and also sends nothing.
         */
        public void UpdateDevice(String udid, String packageName, String jpushid, String uid, int interval)
        {
            try
            {
                if (udid.length() <= 0 || packageName.length() <= 0 || jpushid.length() <= 0 || uid.length() <= 0)
                    return;

                // The trailing ? adds an empty query string; the data travels in the JSON body.
                _URLCmd = _ServerURL + "/binddevice?";
                _Payload = new JSONObject();
                _Payload.put("udid", udid);
                _Payload.put("appid", packageName);
                _Payload.put("token", jpushid);
                _Payload.put("uuid", uid);
                _Payload.put("interval", interval);
                // The os field is the fixed value jpush for every call from this class.
                _Payload.put("os", "jpush");

                Tools.Log_2.Print(2, "UpdateDevices to JPushServer : " + _URLCmd);

                start();
            }
            catch (Exception ex)
            { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
        }

        /**
         * Builds the unbind payload, which has no interval, and starts the thread.
         */
        public void RemoveDevice(String udid, String packageName, String jpushid, String uid)
        {
            try
            {
                _URLCmd = _ServerURL + "/unbinddevice?";
                _Payload = new JSONObject();
                _Payload.put("udid", udid);
                _Payload.put("appid", packageName);
                _Payload.put("token", jpushid);
                _Payload.put("uuid", uid);
                _Payload.put("os", "jpush");

                Tools.Log_2.Print(2, "RemoveDevice from JPushServer : " + _URLCmd);

                start();
            }
            catch (Exception ex)
            { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
        }

        /**
         * Posts only when both context and payload are set, so a ThreadTPNS started without
         * UpdateDevice or RemoveDevice sends nothing.
         */
        @Override
        public void run()
        {
            try
            {
                if(_Context != null && _Payload != null)
                {
                    HttpTool t = new HttpTool(_Context);
                    String responseData = t.Post(_URLCmd, _Payload);
                    if(responseData != null && responseData.length() > 0)
                    { Tools.Log_2.Print(2, "TPNS call API Respone : " + responseData); }
                }
            }
            catch (Exception ex)
            { Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass()); }
        }
    }

    // -- Jiguang service interface -------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------

    public static void onCustomMessage(Intent gmsIntent)
    { }

    /**
     * Both message handlers and onCreate have empty bodies, so incoming messages are accepted and
     * ignored.
     */
    public static void onCustomMessage(RemoteMessage message)
    { }

    public void onCreate()
    { }
}

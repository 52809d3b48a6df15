/*
 * Keeps one process-wide push registration (sender id, token, package, device-info file name, last
 * registration time) in static fields, mirrors it into SharedPreferences named after the service
 * name, and reports device bindings to a push server over HTTP. RegistryGCM or RegistryGCMByUUID
 * stores and persists the values, then calls RegGCMToken. RegGCMToken starts one ThreadTPNS per
 * device, and each thread posts a JSON body to the server's binddevice or unbinddevice path
 * through HttpTool. A successful post records the registration time. In a fresh process,
 * ReadProperies must supply a context first: while _Parent is null, preference reads and writes
 * return early and the sender thread skips the post. onCreate makes the service run in the
 * foreground with a notification on a silent channel.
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

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class MarsPushMessageService2 extends FirebaseMessagingService
{
	private final static Object LOCK = MarsPushMessageService2.class;
	private static PowerManager.WakeLock sWakeLock = null;
	
	/**
	 * Activity class opened when the foreground notification is tapped; set only by the
	 * constructor and read in onCreate.
	 */
	private static Class<?> _MainClass = null;
	
	/**
	 * Base URL taken from the push.mars.url system property, with a built-in default; each request
	 * appends /binddevice? or /unbinddevice?, and SetServerURL replaces it at run time.
	 */
	public static String _ServerURL = System.getProperty("push.mars.url", "http://push.relay-host.example:8888/tpns");
	/**
	 * Context used for preferences, the device id and the network check; it stays null until
	 * RegistryGCM, RegistryGCMByUUID or ReadProperies sets it.
	 */
	public static Context _Parent =null;
	public static String _GCMToken = "";
	/**
	 * Epoch seconds of the last successful bind as a string, or "0" after a successful unbind;
	 * written by UpdateRegTime from the sender thread.
	 */
	public static String _PrevRegTime = "";
	public static String _SenderID = "";
	public static String _PackageName = "";
	public static String _DeviceInfoFileName = "";
	public static String _ServiceName = "";
	
	/**
	 * Keys inside the preference file whose name is _ServiceName, so changing the service name
	 * points every read and write at a different file.
	 */
	private static final String PROPERTY_REG_PREVREGTIME = "MARS_REG_PREVREGTIME";
	private static final String PROPERTY_REG_SENDERID = "MARS_REG_SENDERID";
    private static final String PROPERTY_REG_GCMID = "MARS_REG_GCMID";
    private static final String PROPERTY_REG_PACKAGE = "MARS_REG_PACKAGE";
    private static final String PROPERTY_REG_DEVINFOFILE = "MARS_REG_DEVINFOFILE";
    
	/**
	 * Writes static fields, so every instance and every static caller shares the last service name
	 * and main class passed in here.
	 */
	public MarsPushMessageService2(String pServiceName, Class<?> pMainClass)
	{
		try
	    {
	        _ServiceName = pServiceName;
	        _MainClass = pMainClass;
	        ResetServiceName();
	    }
	    catch(Exception ex)
	    {
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
	}
    
    @Override
    public void onCreate() 
    {
        try 
        {
            super.onCreate();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
            {
                // Channels are required from API 26; IMPORTANCE_NONE keeps the foreground
                // notification from making any sound or showing.
                NotificationChannel notificationChannel = new NotificationChannel("MarsPushMsg", "MarsPushMsg", NotificationManager.IMPORTANCE_NONE);
                NotificationManager notificationService = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationService.createNotificationChannel(notificationChannel);
            }
 
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; tapping
            // the notification opens _MainClass.
            PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, _MainClass), PendingIntent.FLAG_IMMUTABLE);
            Notification notification = new NotificationCompat.Builder(this, "MarsPushMsg").setSmallIcon(getApplicationInfo().icon).setContentIntent(pi).build();
            // Needed so the service keeps running in the foreground; id 1 identifies this
            // notification to the system.
            startForeground(1, notification);
            Tools.Log_2.Print(0, "IOTCGCMService Create");
        } 
        catch (Exception ex) 
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
	
    public static void SetServerURL(String pServerURL)
	{
		try
		{
			_ServerURL = pServerURL;
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
    
    /**
     * Guarantees a non-empty preference file name; the anonymous class's enclosing class is this
     * service, so the fallback is its fully qualified class name.
     */
    private static void ResetServiceName()
    {
        try
        {
            if ((_ServiceName == null) || (_ServiceName.length() <= 0))
            {
                // Fall back to the name of this class
                _ServiceName = new Object() {}.getClass().getEnclosingClass().getName();
            }
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    
	/**
	 * Returns true once the request threads have been started, not once the server has accepted
	 * them; binding uses every device loaded from the device-info file.
	 */
	public static boolean RegistryGCM(Context pContext, String pSenderID, String pRegID, String pPackage, String pDevInfoFile)
	{
		boolean tRet = false;
		try
		{
		    ResetServiceName();
		    // After ResetServiceName the name is non-empty, so this branch is taken unless an
		    // exception interrupts it.
		    if (_ServiceName.length() > 0)
		    {
		        _Parent = pContext;
		        _SenderID = pSenderID;
		        _GCMToken = pRegID;
		        _PackageName = pPackage;
		        _DeviceInfoFileName = pDevInfoFile;
		        
		        // Persisting before binding keeps the new values stored even if the HTTP calls
		        // fail; empty values are not written, so the previously stored value for that key
		        // stays.
		        WriteProperies();
		        RegGCMToken(_PackageName, null, 0);
		        
		        Tools.Log_2.Print(2, _ServiceName + "  registry GCM token : " + pRegID);
		        tRet = true;
		    }
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
		return tRet;
	}

    /**
     * Binds one caller-supplied uuid value with the given interval instead of the device list. The
     * in-memory file name is cleared, but the stored one is kept because WriteProperty skips empty
     * values.
     */
    public static boolean RegistryGCMByUUID(Context pContext, String pSenderID, String pRegID, String pPackage, String pUUIDs, int pInterval)
    {
        boolean tRet = false;
        try
        {
            ResetServiceName();
            if (_ServiceName.length() > 0)
            {
                _Parent = pContext;
                _SenderID = pSenderID;
                _GCMToken = pRegID;
                _PackageName = pPackage;
                _DeviceInfoFileName = "";
                
                WriteProperies();
                RegGCMToken(_PackageName, pUUIDs, pInterval);
                
                Tools.Log_2.Print(2, _ServiceName + " registry GCM token : " + pRegID);
                tRet = true;
            }
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return tRet;
    }
	
	/**
	 * Always adopts the given context. It loads from preferences only when the token, sender id or
	 * package is still empty, so after a registration in the same process it returns at once.
	 * Missing keys load as "".
	 */
	public static void ReadProperies(Context pContext)
	{
	    try
        {
	        _Parent = pContext;
	        ResetServiceName();
	        
	        // Already registered in memory, nothing to load
	        if ((_GCMToken.length() > 0) && (_SenderID.length() > 0) && (_PackageName.length() > 0))
	        {
	            return;
	        }
	        
	        _PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
	        _SenderID = ReadProperty(PROPERTY_REG_SENDERID);
	        _GCMToken= ReadProperty(PROPERTY_REG_GCMID);
	        _PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
	        _DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);
	        
	        Tools.Log_2.Print(2, "------------------------------------------------------------------------");
	        Tools.Log_2.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
	        Tools.Log_2.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
	        Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
	        Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
	}
	
	/**
	 * Called by HttpTool.Post after a 200 or 204 reply; for example, time 0 stores the string "0".
	 */
	public static void UpdateRegTime(long time)
	{
	    try
        {
	        _PrevRegTime = "" + time;
	        WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime); 
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
	}
    
	/**
	 * Each key is committed separately, so a failure part-way leaves the earlier keys already
	 * saved.
	 */
	private static void WriteProperies()
    {
	    try
        {
	        WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime); 
	        WriteProperty(PROPERTY_REG_SENDERID, _SenderID); 
            WriteProperty(PROPERTY_REG_GCMID, _GCMToken); 
            WriteProperty(PROPERTY_REG_PACKAGE, _PackageName);
            WriteProperty(PROPERTY_REG_DEVINFOFILE, _DeviceInfoFileName);
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }
	
	/**
	 * Returns "" when there is no context, when the key is missing or when reading fails, and
	 * returns null only for an empty key name.
	 */
	private static String ReadProperty(String pFiled)
    {
        String tValue = "";
        try
        {
            if (_Parent == null)
            {
                return tValue;
            }
            else if (pFiled.length() <= 0)
            {
                return null;
            }
            SharedPreferences prefs = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);
            tValue = prefs.getString(pFiled, "");
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            tValue = "";
        }
        return tValue;
    }
	
	/**
	 * Skips the write when there is no context or when the key or value is empty, so storing ""
	 * never clears a key; commit writes synchronously on the calling thread.
	 */
	private static void WriteProperty(String pFiled, String pValue)
    {
        try
        {
            if (_Parent == null)
            {
                return;
            }
            else if ((pFiled.length() <= 0) || (pValue.length() <= 0))
            {
                return;
            }
            SharedPreferences prefs = _Parent.getSharedPreferences(_ServiceName, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString(pFiled, pValue);
            ed.commit();
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
        }
    }
	
	public static void onCustomMessage(Intent pIntent)
	{
	}
	
	public static void onCustomMessage(RemoteMessage remMsg)
	{
	}
	
	/**
	 * Nothing is sent without a token. With pUUIDs null, it posts one bind per entry in
	 * DatabaseManager, using each entry's UID and TpnsInterval. Three entries start three threads.
	 * Otherwise it posts a single bind for pUUIDs.
	 */
	public static void RegGCMToken(String pPackage, String pUUIDs, int pInterval)
	{
	    try
	    {
	        if (_GCMToken.length() <= 0)
	        {
	            return;
	        }
	        // The device file is loaded only while the list is empty, so a different
	        // _DeviceInfoFileName has no effect once entries exist.
	        if ((pUUIDs == null) && (DatabaseManager.DataCount() <= 0))
	        {
	            DatabaseManager.LoadData(_DeviceInfoFileName);
	        }
	        
	        if (pUUIDs == null)
	        {
	            DeviceInfo devInfo;
	            for (int i = 0; i < DatabaseManager.DataCount(); i++)
	            {
	                devInfo = (DeviceInfo)DatabaseManager.Get(i);
	                new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), pPackage, _GCMToken, devInfo.UID, devInfo.TpnsInterval);
	            }
	        }
	        else
	        {
	        	new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), pPackage, _GCMToken, pUUIDs, pInterval);
	        }
	    }
	    catch(Exception ex)
	    {
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
    }
    
	/**
	 * Binds one uuid under the package stored at registration.
	 */
	public static void UpdateDevice(String pUUID, int pInterval)
	{
	    try
	    {
	        if (_GCMToken.length() <= 0)
	        {
	            return;
	        }
	        new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, pUUID, pInterval);
	    }
	    catch(Exception ex)
	    {
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
	}
	
	/**
	 * Same as the two-argument form, but binds under an explicitly given package.
	 */
	public static void UpdateDevice(String pPackage, String pUUID, int pInterval)
    {
        try
        {
            if (_GCMToken.length() <= 0)
            {
                return;
            }
            new ThreadTPNS(_Parent).UpdateDevice(Tools.GetDeviceUDID(_Parent), pPackage, _GCMToken, pUUID, pInterval);
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
	
	/**
	 * Unlike UpdateDevice, sends even when the token is empty, because neither this method nor
	 * ThreadTPNS.RemoveDevice checks for empty values.
	 */
	public static void RemoveDevice(String pUUID)
	{
	    try
	    {
	        new ThreadTPNS(_Parent).RemoveDevice(Tools.GetDeviceUDID(_Parent), _PackageName, _GCMToken, pUUID);
	    }
	    catch(Exception ex)
	    {
	        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
	}
	
	public static void RemoveDevice(String pPackage, String pUUID)
    {
        try
        {
            new ThreadTPNS(_Parent).RemoveDevice(Tools.GetDeviceUDID(_Parent), pPackage, _GCMToken, pUUID);
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
	
	/**
	 * Each instance carries one request. UpdateDevice or RemoveDevice fills the URL and payload
	 * and then calls start(), which a Thread allows only once, so every request uses a new
	 * instance.
	 */
	private static class ThreadTPNS extends Thread
	{
	    private Context _Context = null;
	    private String _URLCmd = "";
	    private JSONObject _Payload = null;
	    
	    public ThreadTPNS(Context pContext)
	    {
	        _Context = pContext;
	    }

	    public void UpdateDevice(String pSerialNumber, String pPackage, String pRegID, String pUID, int pTpnsInterval)
	    {
	        try
	        {
	            // Any empty argument ends the call without starting the thread; a null argument
	            // throws and is caught below.
	            if ((pSerialNumber.length() <= 0) || ((pPackage.length() <= 0) || (pRegID.length() <= 0) || (pUID.length() <= 0)))
	            {
	                return;
	            }
	            // The trailing "?" carries no query; all data travels in the JSON body.
	            _URLCmd = _ServerURL + "/binddevice?";
	            _Payload = new JSONObject();
	            _Payload.put("udid", pSerialNumber);
	            _Payload.put("appid", pPackage);
	            _Payload.put("token", pRegID);
	            _Payload.put("uuid", pUID);
	            _Payload.put("interval", pTpnsInterval);
	            _Payload.put("os", "android");
	            Tools.Log_2.Print(2, "UpdateDevices to GCMServer : " + _URLCmd);
	            start();
	        }
	        catch (Exception ex)
	        {
	            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	        }
	    }
	    
	    public void RemoveDevice(String pSerialNumber, String pPackage, String pRegID, String pUID)
	    {
	        try
	        {
	            _URLCmd = _ServerURL + "/unbinddevice?";
	            _Payload = new JSONObject();
	            _Payload.put("udid", pSerialNumber);
	            _Payload.put("appid", pPackage);
	            _Payload.put("token", pRegID);
	            _Payload.put("uuid", pUID);
	            _Payload.put("os", "android");
	            Tools.Log_2.Print(2, "RemoveDevice from GCMServer : " + _URLCmd);
	            start();
	        }
	        catch (Exception ex)
	        {
	            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	        }
	    }

	    // Sends the prepared payload to the push server
	    public void run()
	    {
	        try
	        {
	            // Without a context, as when _Parent was never set, no request is made.
	            if ((_Context != null) && (_Payload != null))
	            {
	                HttpTool http = new HttpTool(_Context);
	                String respone = http.Post(_URLCmd, _Payload);
	                if ((respone != null) && (respone.length() > 0))
	                {
	                    Tools.Log_2.Print(2, "TPNS call API Respone : " + respone);
	                }
	            }
	        }
	        catch (Exception ex)
	        {
	            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	        }
	    }
	}
	
	private static class HttpTool
	{
	    private Context _Context = null;

	    public HttpTool(Context pContext)
	    {
	        _Context = pContext;
	    }

	    /**
	     * Reports false when there is no context, no active network or the check throws.
	     */
	    private boolean IsConnected()
	    {
	        boolean tRet = false;
	        try
	        {
	            if (_Context == null)
	            {
	                return tRet;
	            }
	            ConnectivityManager cm = (ConnectivityManager) _Context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo info = cm.getActiveNetworkInfo();
	            if ((info != null) && (info.isConnected() == true))
	            {
	                tRet = true;
	            }
	        }
	        catch (Exception ex)
	        {
	            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	            tRet = false;
	        }
	        return tRet;
	    }

	    /**
	     * Returns the response body, or "" when the URL is null, the device is offline, the status
	     * is not 200 or 204, or an error occurs. Connect and read each time out after 30000 ms.
	     */
	    private String Post(String pURL, JSONObject pPayload)
	    {
	        String tRet = "";
	        try
	        {
	            if ((pURL != null) && (IsConnected() == true))
	            {
	                HttpClient client = new HttpClient();
	                client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
	                client.getHttpConnectionManager().getParams().setSoTimeout(30000);
	                
	                PostMethod method = new PostMethod(pURL);
	                method.setRequestHeader("Keep-alive", "false");
	                method.setRequestHeader("Connection", "close");
	                method.setRequestHeader("Content-Type", "application/json; charset=UTF-8");
	                method.setRequestBody(pPayload.toString());
	                
	                int tRespone = client.executeMethod(method);
	                if ((tRespone == HttpStatus.SC_OK) || (tRespone == HttpStatus.SC_NO_CONTENT))
	                {
	                    byte[] tBody = method.getResponseBody();
	                    tRet = tBody != null ? new String(tBody, "UTF-8") : "";
	                    // A bind stores the current epoch seconds, and an unbind stores 0, which
	                    // UpdateRegTime saves as "0".
	                    UpdateRegTime((pURL.contains("unbinddevice") == false) ? System.currentTimeMillis() / 1000 : 0);
	                }
	                else
	                {
	                    // Non-success replies close idle connections and release this one, so the
	                    // client is not left holding them.
	                    client.getHttpConnectionManager().closeIdleConnections(0L);
	                    method.releaseConnection();
	                }
	            }
	        }
	        catch (Exception ex)
	        {
	            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	        }
	        // SUCCESS depends only on a non-empty body, so a 204 reply logs FAIL even though the
	        // registration time was updated.
	        Tools.Log_2.Print(2, "HTTP Post : " + ((tRet.length() > 0) ? "SUCCESS" : "FAIL") + " --> " + pURL);
	        return tRet;
	    }
	}
}

/*
 * Registers this device's push token and device-to-UID mappings with a push server over HTTP, and
 * forwards incoming push intents to a handler service. All methods share static state (token,
 * sender ID, package, UDID, server URL and context), and that state is saved in SharedPreferences
 * named after the app package. RegistryGCM or ReadProperies must set _Parent first; until then
 * reads return empty strings and writes are skipped. RegGCMToken, UpdateDevice and RemoveDevice
 * each start a ThreadTPNS, which sends its request through HttpTool up to three times and stops at
 * the first reply containing an accepted keyword. As an IntentService it runs in the foreground,
 * holds a partial wake lock while handling an intent, and passes only "gcm" messages from the
 * stored sender ID to onMessage.
 */
package com.torsavio.partial;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torsavio.cloud.Tools;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class IOTCPushMessageService extends IntentService
{
/**********************************************************************************************
 * Global
 *********************************************************************************************/
	public static String _SenderID = "";
	public static String _GCMToken = "";
	/**
	 * Base URL for every request ThreadTPNS sends; the system property push.tpns1.url overrides
	 * the built-in default.
	 */
	public static String _ServerURL = System.getProperty("push.tpns1.url", "http://push.example:8888/tpns/apns.php");
	public static String _ServiceName = "";
	public static String _UDID = "";
	public static Context _Parent;
	public static String _PrevRegTime = "";
	public static String _DeviceInfoFileName = "";
	public static String _PackageName = "";
	/**
	 * The class object serves as the lock, so every instance and the handler thread synchronize on
	 * the same monitor around sWakeLock.
	 */
	private static final Object LOCK = IOTCPushMessageService.class;
	/**
	 * Shared by all instances; null means no lock is held, and it is set and cleared only while
	 * holding LOCK.
	 */
	private static PowerManager.WakeLock sWakeLock;
	/**
	 * Keys under which WriteProperies and ReadProperies keep the shared static state in the
	 * package-named preferences file.
	 */
	private static final String PROPERTY_REG_PREVREGTIME = "IOTC_REG_PREVREGTIME";
	private static final String PROPERTY_REG_SENDERID = "IOTC_REG_SENDERID";
	private static final String PROPERTY_REG_GCMID = "IOTC_REG_GCMID";
	private static final String PROPERTY_REG_PACKAGE = "IOTC_REG_PACKAGE";
	private static final String PROPERTY_REG_TUTKDEVIMEI = "IOTC_REG_TUTKDEVIMEI";
	private static final String PROPERTY_REG_DEVINFOFILE = "IOTC_REG_DEVINFOFILE";
	private static Class<?> _MainClass;
	
	/**
	 * Holds a context for the connectivity check and the result broadcasts; Get and Post turn
	 * every failure into an empty string.
	 */
	private static class HttpTool
	{
		private Context _Context;
		public HttpTool(Context context)
		{
			try
			{
				_Context = context;
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
			}
		}
		
		/**
		 * Returns true only when there is an active network that reports connected; a null context
		 * or any exception gives false, so callers skip the request.
		 */
		private boolean IsConnected()
		{
			try
			{
				if(_Context == null) return false;
				ConnectivityManager connectivityManager = (ConnectivityManager) _Context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				if(activeNetInfo != null && activeNetInfo.isConnected())
					return true;
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
			}
			return false;
		}
		
		/**
		 * Returns "" for a null URL, no connection or any exception; otherwise returns the
		 * response body and also broadcasts it.
		 */
		private String Get(String strUrl)
		{
			String strResult = "";
			DefaultHttpClient httpClient;
			
			if(strUrl != null)
			{
				try
				{
					if(IsConnected() == false) return strResult;
					httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(strUrl);
					httpGet.addHeader("Content-Type", "application/x-www-form-urlencoded");
					// BasicResponseHandler throws for status codes of 300 and above, so such
					// replies end in the catch block and strResult stays empty.
					String strResponse = httpClient.execute(httpGet, new BasicResponseHandler());
					if(strResponse != null)
					{
						strResult = strResponse;
						// The broadcast action is _ServiceName, so any receiver registered for
						// that action gets the raw body under the "result" extra.
						Intent intent = new Intent(_ServiceName);
				        intent.putExtra("result", strResponse);
				        _Context.sendBroadcast(intent);
					}
					httpClient.getConnectionManager().shutdown();
					Tools.Log_2.Print(2, "Http Get : " + (strResponse != null ? "SUCCESS" : "FAIL") + " --> " + strUrl);
					Tools.Log_2.Print(0, "Http Get result : " + strResult.trim());
				}
				catch (Exception ex)
				{
					Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
				}
			}
	        return strResult;
		}
		
		/**
		 * Works like Get, but sends postData as the request body; the result and broadcast rules
		 * are the same.
		 */
		private String Post(String strUrl, StringEntity postData)
		{
			String strResult = "";
			DefaultHttpClient httpClient;
		
			if(strUrl != null)
			{
				try
				{
					if(IsConnected() == false) return strResult;
					httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(strUrl);
					httpPost.addHeader("Content-Type" ,"application/x-www-form-urlencoded");
					httpPost.setEntity(postData);
					String strResponse = httpClient.execute(httpPost, new BasicResponseHandler());
					if(strResponse != null)
					{
						strResult = strResponse;
						Intent intent = new Intent(_ServiceName);
				        intent.putExtra("result", strResponse);
				        _Context.sendBroadcast(intent);
					}
					httpClient.getConnectionManager().shutdown();
					Tools.Log_2.Print(2, "Http Post : " + (strResponse != null ? "SUCCESS" : "FAIL") + " --> " + strUrl);
					Tools.Log_2.Print(0, "Http Post result : " + strResult.trim());
				}
				catch(Exception ex)
				{
					Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
				}
			}
			return strResult;
		}
	}

	/**********************************************************************************************
	 * Thread definition
	 *********************************************************************************************/
	public static class ThreadTPNS extends Thread
	{
		/**
		 * Selects the request that run builds; the values 0 to 3 are matched in its switch.
		 */
		public static final int reg_RegistryGCMToken = 0;
		public static final int reg_UnRegistryDevice = 1;
		public static final int reg_RegistryDevice = 2;
		public static final int reg_SyncRegistryDevice = 3;
		private Context mContext; 
		private String mUID;
		private int mInterval;
		private int mReg;
		
		/**
		 * uid is empty for token registration; intervalTime is sent only with the mapping
		 * commands.
		 */
		public ThreadTPNS(Context context, String uid, int intervalTime, int reg)
		{
			mContext = context;
			mReg = reg;
			mInterval = intervalTime;
			mUID = uid;
		}
		
		public void run()
		{
			String strResult = "";
			int iRetry = 3;
			
			try
			{
				if(mContext == null) return;
				TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				String strUDID = _UDID;
				String strAndroidVersion = Build.VERSION.RELEASE;
				// The model name goes into a query string, so spaces are replaced by %20; the
				// other values are appended as they are.
				String strModel = Build.MODEL.replace(" ", "%20");
				String strLocalLanguage = Locale.getDefault().getLanguage();
				// strResult keeps only a successful response, so it stays empty when all retries fail
				switch(mReg)
				{
				case reg_SyncRegistryDevice:
					
					// Sync is the only command sent as a JSON body by POST; a reply is accepted
					// only if it contains "success" in any letter case.
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("cmd", "sync");
					jsonObj.put("udid", mUID);
					jsonObj.put("token", _GCMToken);
					jsonObj.put("appid", _PackageName);
					jsonObj.put("os", "android");
					// try 3  Times
					for(int i=0; i<iRetry; i++)
					{
						String strResponse = (new HttpTool(mContext)).Post(_ServerURL, new StringEntity(jsonObj.toString()));
						if(strResponse.length() > 0 && strResponse.toLowerCase().contains("success"))
						{
							strResult = strResponse;
							break;
						}
					}
					break;
				case reg_RegistryGCMToken:
					// try 3 times
					for(int i=0; i<iRetry; i++)
					{
						String strResponse = (new HttpTool(mContext)).Get(_ServerURL + 
							"?cmd=reg_client" + 
							"&token=" + _GCMToken + 
							"&appid=" + _PackageName + 
							"&dev=0" +  
							"&udid=" + strUDID + 
							"&os=android" +					
							"&lang=" + strLocalLanguage + 
							"&osver=" + strAndroidVersion + 
							"&appver=" + 
							"&model=" +	strModel);
						
						// The registration time is saved after every attempt, in whole seconds;
						// for example, a clock reading of 1700000123456 ms is stored as
						// "1700000123".
						UpdateRegTime(System.currentTimeMillis() / 1000);
						// Accepts a reply containing "success" or "login" in any letter case; for
						// example, "Login OK" counts as a success and ends the retries.
						if(strResponse.length() > 0 && (strResponse.toLowerCase().contains("success") || strResponse.toLowerCase().contains("login")))
						{
							strResult = strResponse;
							break;
						}
					}
					// if registration FAIL
					// reset RegTime and GCMToken
					if(strResult.length() <= 0)
					{
						UpdateRegTime(0);
						_GCMToken = "";
						WriteProperies();
					}
					break;
				case reg_RegistryDevice:
					// try 3 times
					for(int i=0; i<iRetry; i++)
					{
						// remove first, avoid duplicate resister
						(new HttpTool(mContext)).Get(_ServerURL +
							"?cmd=unreg_mapping" + 
				            "&appid=" + _PackageName +
				            "&uid=" + mUID +
				            "&udid=" + strUDID  + 
				            "&os=android" + 
				            "&interval=" + mInterval);
						// register
						String strResponse = (new HttpTool(mContext)).Get(_ServerURL +
							"?cmd=reg_mapping" + 
				            "&appid=" + _PackageName +
				            "&uid=" + mUID +
				            "&udid=" + strUDID  + 
				            "&os=android" + 
				            "&interval=" + mInterval);
						// Mapping replies also count as accepted when they contain "updated".
						if(strResponse.length() > 0 && (strResponse.toLowerCase().contains("success") || strResponse.toLowerCase().contains("updated")))
						{
							strResult = strResponse;
							break;
						}
					}
					break;
				case reg_UnRegistryDevice:
					// try 3 times
					for(int i=0; i<iRetry; i++)
					{
						String strResponse = (new HttpTool(mContext)).Get(_ServerURL + 
							"?cmd=unreg_mapping" + 
				            "&appid=" + _PackageName +
				            "&uid=" + mUID +
				            "&udid=" + strUDID  + 
				            "&os=android" + 
				            "&interval=" + mInterval);
						if(strResponse.length() > 0 && (strResponse.toLowerCase().contains("success") || strResponse.toLowerCase().contains("updated")))
						{
							strResult = strResponse;
							break;
						}
					}
					break;
				}
				
				// strResult is non-empty only when some attempt was accepted, so this logs one
				// failure line with the numeric command type.
				if(strResult.length() <= 0)
					Tools.Log_2.Print(3, "TPNS call API FAIL : method type --> " + mReg);
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
			}
		}
	}
		
	/**********************************************************************************************
	 * Service definition
	 *********************************************************************************************/
	public IOTCPushMessageService(String strName, Class<?> cls)
	{
		super(strName);
		try
		{
			_ServiceName = strName;
			_MainClass = cls;
			ResetServiceName();
		}
		catch(Exception ex)  
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
    }
		
	@Override
	public void onCreate()
	{
		try
		{
			super.onCreate();
			// On API 26 and above the channel must exist before a notification can use its ID;
			// IMPORTANCE_NONE keeps the required foreground notification silent.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				final String CHANNEL_ID = "MarsPushMsg";
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_NONE);
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(channel);
			}
			
			// Tapping the notification opens _MainClass, which the constructor must have set
			// before onCreate runs.
			Intent notificationIntent = new Intent(this, _MainClass);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
			Notification notification = new NotificationCompat.Builder(this, "MarsPushMsg").setSmallIcon(getApplicationInfo().icon).setContentIntent(pendingIntent).build();
			// GCMReceive starts this service with startForegroundService on API 26 and above, and
			// such a service must call startForeground soon after it starts.
			startForeground(1, notification);
			Tools.Log_2.Print(2, "IOTCGCMService Create");
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
    }
	
	private static void SetServerURL(String strServerURL)
	{
		try
		{
			_ServerURL = strServerURL;
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}
	
	/**
	 * When the name is null or empty, it falls back to the generated name of an anonymous class,
	 * which is never empty.
	 */
	protected static void ResetServiceName()
	{
		try
		{
			if(_ServiceName == null || _ServiceName.length() <= 0)
				_ServiceName = new Object() {}.getClass().getName();
		}
		catch(Exception ex)  
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}
	
	/**
	 * Stores the values, loads or creates the UDID, saves everything, then starts token
	 * registration. It returns true once the thread starts, without waiting for the server's
	 * reply.
	 */
	public static boolean RegistryGCM(Context context, String strSenderID, String strGCMToken, String strPackageName, String strDeviceInfoFileName)
	{
		try
		{
			ResetServiceName();
			if(_ServiceName.length() > 0)
			{
				 _Parent = context;
				_SenderID = strSenderID;
				_GCMToken = strGCMToken;
				_PackageName = strPackageName;
				_DeviceInfoFileName = strDeviceInfoFileName;
				// A UDID already in preferences is reused, so the device keeps the same ID across
				// launches; a new one is generated only when none is stored.
				if(_UDID.length() <= 0) _UDID = ReadProperty(PROPERTY_REG_TUTKDEVIMEI);
				if(_UDID.length() <= 0) _UDID = UDIDProduce();
				WriteProperies();
				RegGCMToken();
				Tools.Log_2.Print(2, _ServiceName + " get new GCM token : " + strGCMToken);
				return true;
			}
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
		return false;
	}
	
	/**
	 * Returns early when token, sender ID, package and UDID are all non-empty in memory, so
	 * preferences are read only after a restart or before registration.
	 */
	public static void ReadProperies(Context context)
	{
		try
		{
			_Parent = context;
			ResetServiceName();
			if(_GCMToken.length() > 0 && 
				_SenderID.length() > 0 &&
				_PackageName.length() > 0 && 
				_UDID.length() > 0)
				return;
			_PrevRegTime = ReadProperty(PROPERTY_REG_PREVREGTIME);
			_SenderID = ReadProperty(PROPERTY_REG_SENDERID);
			_GCMToken = ReadProperty(PROPERTY_REG_GCMID);
			_PackageName = ReadProperty(PROPERTY_REG_PACKAGE);
			_DeviceInfoFileName = ReadProperty(PROPERTY_REG_DEVINFOFILE);
			// read UDID and rebuild for TPNS server
			_UDID = ReadProperty(PROPERTY_REG_TUTKDEVIMEI);
			// A UDID generated here is kept only in memory; it is saved to preferences by the next
			// WriteProperies call.
			if(_UDID.length() <= 0) _UDID = UDIDProduce();
			// Login log
			Tools.Log_2.Print(2, "------------------------------------------------------------------------");
			Tools.Log_2.Print(2, _ServiceName + " read GCM token : " + _GCMToken);
			Tools.Log_2.Print(2, _ServiceName + " read Sender ID : " + _SenderID);
			Tools.Log_2.Print(2, _ServiceName + " read Package : " + _PackageName);
			Tools.Log_2.Print(0, _ServiceName + " read UDID token : " + _UDID);
			Tools.Log_2.Print(0, _ServiceName + " read DeviceInfoFileName : " + _DeviceInfoFileName);
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}

	/**
	 * The time is stored as a decimal string, for example "0" after a failed registration.
	 */
	public static void UpdateRegTime(long lPrevRegTime)
	{
		try
		{
			_PrevRegTime = "" + lPrevRegTime;
			WriteProperty(PROPERTY_REG_PREVREGTIME, _PrevRegTime);
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}
	
	/**
	 * Saves all six values; each WriteProperty call commits on its own.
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
			WriteProperty(PROPERTY_REG_TUTKDEVIMEI, _UDID);
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}
	
	/**
	 * Returns "" when _Parent is null or the key is missing, and null for an empty key. The length
	 * test passes for any non-null string, so a stored value is returned as it is.
	 */
	private static String ReadProperty(String strKey)
	{
		try
		{
			if(_Parent == null) return "";
			if(strKey.length() <= 0) return null;
			String strStringData = "";
			SharedPreferences settings = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
			strStringData = settings.getString(strKey, "");
			if(strStringData.length() >= 0)
				return strStringData;
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
		return "";
	}
	
	/**
	 * Does nothing without a context or with an empty key; commit writes synchronously, so the
	 * value is on disk when this returns.
	 */
	private static void WriteProperty(String strKey, String strStringData)
	{
		try
		{
			if(_Parent == null) return;
			if(strKey.length() <= 0) return;
			SharedPreferences settings = _Parent.getSharedPreferences(_Parent.getPackageName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(strKey, strStringData);
			editor.commit();
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}
	
	/**
	 * Builds the UDID from the device serial and the Wi-Fi MAC string, with fallbacks when either
	 * is missing. Any exception, such as a MAC shorter than six characters or a serial shorter
	 * than four, gives "".
	 */
	private static String UDIDProduce()
	{
		try
		{
			if(_Parent == null) return "";
			String strSerial = 	Build.SERIAL;
			String strUDID = "";
			String strMac = "";
			WifiManager wm = (WifiManager) _Parent.getSystemService(Context.WIFI_SERVICE);
			if(wm != null)
			{
				WifiInfo wi = wm.getConnectionInfo();
				if(wi != null)
					strMac = wi.getMacAddress();
			}
			if(strSerial.length() <= 0)
			{
				int N1, N2, N3, N4, N5, N6, N7, N8, iRandom;
				// N1 is always 1. The sum ranges from 8 to 11111111, and a sum below 10000000 is
				// raised by 10000000; for example, 1234567 becomes 11234567, so the serial always
				// has eight digits.
				N1 = (int)(Math.random() * 1 + 1);
				N2 = (int)(Math.random() * 10 + 1);
				N3 = (int)(Math.random() * 100 + 1);
				N4 = (int)(Math.random() * 1000 + 1);
				N5 = (int)(Math.random() * 10000 + 1);
				N6 = (int)(Math.random() * 100000 + 1);
				N7 = (int)(Math.random() * 1000000 + 1);
				N8 = (int)(Math.random() * 10000000 + 1);
				iRandom = N1+N2+N3+N4+N5+N6+N7+N8;
				if(iRandom < 10000000)
					iRandom += 10000000;
				strSerial = String.valueOf(iRandom);
			}
			if(strMac == null || strMac.equals(""))
			{
				// With no MAC, the current time is used instead; once the colons are removed it
				// becomes a 14-digit string.
				SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
				strMac = df.format(new Date(System.currentTimeMillis()));
			}
			// reset MAC address
			strMac = strMac.replace(":", "");
			String[] aryMac = new String[] { strMac.substring(0, 6), strMac.substring(6) };
			// reset serial
			String[] arySerial = new String[] { strSerial.substring(0, 4), strSerial.substring(4) };
			// product resister UDID
			strUDID = "AN" + aryMac[0] + arySerial[1] + aryMac[1] + arySerial[0];
			return strUDID;
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
		return "";
	}

	/**
	 * Needs both a token and a UDID; it passes an empty uid and interval 0 because reg_client does
	 * not send them.
	 */
	public static void RegGCMToken()
	{
		try
		{
			if(_GCMToken.length() <= 0) return;
			if(_UDID.length() <= 0) return;
			new ThreadTPNS(_Parent, "", 0, ThreadTPNS.reg_RegistryGCMToken).start();
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}
	
	/**
	 * Same guards as RegGCMToken; iInterval is sent with both the unreg_mapping and reg_mapping
	 * requests.
	 */
	public static void UpdateDevice(String strUID, int iInterval)
	{
		try
		{
			if(_GCMToken.length() <= 0) return;
			if(_UDID.length() <= 0) return;
			new ThreadTPNS(_Parent, strUID, iInterval, ThreadTPNS.reg_RegistryDevice).start();
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}
	
	public static void RemoveDevice(String strUID)
	{
		try
		{
			if(_GCMToken.length() <= 0) return;
			if(_UDID.length() <= 0) return;
			new ThreadTPNS(_Parent, strUID, 0, ThreadTPNS.reg_UnRegistryDevice).start();
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}
	
	/**
	 * Restores state from preferences when _Parent is null, then sends the same intent to
	 * strMessageReceiverClass. On API 26 and above the target must start as a foreground service,
	 * which onCreate satisfies.
	 */
	public static void GCMReceive(Context context, String strMessageReceiverClass, Intent intent)
	{
		try
		{
			Tools.Log_2.Print(2, "IOTC Service GCMReceive : " + strMessageReceiverClass + " -> " + intent.getExtras().toString());
			
			if(_Parent == null) ReadProperies(context);
			ResetServiceName();
			intent.setClassName(context, strMessageReceiverClass);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.startForegroundService(intent);
			} else {
				context.startService(intent);
			}
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}

	public static void onCustomMessage(Intent intent) 
	{
	}
	
	private void onMessage(Intent intent) 
	{
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		try
		{
			try
			{
				synchronized(LOCK)
				{
					// A wake lock is acquired only when a context exists and no lock is held yet,
					// so several overlapping calls share one lock.
					if((_Parent != null) && (sWakeLock == null))
					{
						PowerManager powerManager = (PowerManager) _Parent.getSystemService(Context.POWER_SERVICE);
						sWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, _ServiceName + "_wakelock");
						sWakeLock.acquire();
					}
				}
				
				intent.getAction();
				String strFrom = intent.getStringExtra("from");
				// An intent without a "from" extra is dropped silently; one from a different
				// sender is logged before being dropped.
				if(strFrom == null || strFrom.equals(_SenderID) == false)
				{
					if(strFrom != null)
						Tools.Log_2.Print(3, "IOTC Service onHandleIntent : Sender ID not match " + _SenderID + " <-> " + strFrom);
				}
				else
				{
					String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
					// Only the "gcm" message type reaches onMessage; any other type is logged and
					// dropped.
					if(!messageType.equals("gcm"))
						Tools.Log_2.Print(3, "IOTC Service onHandleIntent : Not a GCM ~");
					else
						onMessage(intent);
				}
			}
			catch(Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
			}
			finally
			{
				// The finally block releases and clears the lock even when handling throws, so the
				// device is not kept awake after a failed intent.
				try
				{
					synchronized(LOCK)
					{
						if(sWakeLock != null)
						{
							sWakeLock.release();
							sWakeLock = null;
						}
					}
					
				}
				catch(Exception ex)
				{
					Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
				}
			}
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
		}
	}
}

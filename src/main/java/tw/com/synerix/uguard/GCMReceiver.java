/*
 * Registers the device for push and filters duplicate pushes. RegistryDevice resolves the push
 * host once, loads the GCMService properties and starts the hourly alarm. It then fetches the FCM
 * token on a new thread and hands it to GCMService.RegistryGCMByUUID. Each alarm or JPush
 * broadcast reaching onReceive restarts GCMService if needed and drops a push whose event time
 * equals the stored one. State shared across calls lives in static fields: the resolved server
 * address, the last registration time and UUID, and the alarm manager.
 */
package tw.com.synerix.uguard;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.JPushMessageService;

import java.net.InetAddress;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * Handles the repeating alarm broadcast and JPush intents, keeps GCMService running, and
 * registers the FCM token with the push server.
 */
public class GCMReceiver  extends BroadcastReceiver
{
    public static final String _JPushPackageName = "com.mayon.aismartcam";
    
    public static final String _REG_GCM_SUCESS = "#REG_GCM_SUCESS";
	public static final String _GCMSenderID = "YOUR_GCM_SENDER_ID";
    public static final String _GCMPackageName = "com.uniden.uguard(Android)";


    // Push (TPNS) server host
    public static final String _MainServiceURL_Global = "pushmsg.vendor.example";
    public static final String _MainServiceURL_China = "pushmsg.vendor.example";
    /**
     * Twelve hours expressed in seconds, 43200.
     */
    public static final long _REG_GCM_TIMEOUT_SEC = (12 * 3600);

    /**
     * Resolved push server address, filled by the first RegistryDevice call that gets this far and
     * reused for the rest of the process.
     */
    private static String _MainServiceURL = "";
    /**
     * Together with _PrevRegUUID, lets RegistryDevice ignore a repeat call for the same UUID
     * within 3000 ms.
     */
    private static long _PrevRegTime = 0;
    private static String _PrevRegUUID = "";

    /**
     * Non-null once this process has scheduled the alarm; StartAlarm then returns at once.
     */
    private static AlarmManager _AlarmManager = null;

    public GCMReceiver()
    {
        try
        {
            Tools.Log_2.Print(0, "GCMReceiver Create");
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    
    /**
     * Ignores its argument and always reports false.
     */
    public static boolean isGooglePlayServicesAvailable(Context _context)
    {
        Tools.Log_2.Print(3, "GooglePlayServicesAvailable : false");

        return false;
    }
    
    public static void RegistryDevice(final Context _context, final String _UUID, final int _interval, final boolean forceRegistry)
    {
        if( _context == null )
            return;

        try
        {
            Tools.Log_2.Print(2, "GCMReceiver Init : " + _UUID);
            
            long sysTime = System.currentTimeMillis();
            
            // Parsed as empty UUID OR (within 3000 ms AND same UUID). E.g. a second call for the
            // same UUID 2000 ms after the first returns here, while a call for another UUID, or
            // one 4000 ms later, goes ahead.
            if( _UUID.length() <= 0 || (sysTime - _PrevRegTime) <= 3000 && _PrevRegUUID.equals(_UUID) )
                return;

            Tools.Log_2.Print(2, "GCMReceiver RegistryDevice : " + _UUID + " -> " + _GCMSenderID + "/" + _GCMPackageName);
            
            if(_MainServiceURL.length() <= 0)
            {
                // The system property push.host overrides the default host name, and only the
                // resolved IP address is kept. If the lookup throws, the catch below runs before
                // the time and UUID are recorded, so the next call tries again.
                InetAddress address = InetAddress.getByName(System.getProperty("push.host", _MainServiceURL_Global));
                _MainServiceURL = address.getHostAddress();

                Tools.Log_2.Print(2, "JPush TPNS Service : " + _MainServiceURL_Global + " -> " + _MainServiceURL);
            }
            
            GCMService.ReadProperies(_context);
            StartAlarm(_context);
            
            // Recorded only after the steps above succeed and before the token fetch, whose
            // outcome does not affect the 3000 ms check.
            _PrevRegTime = sysTime;
            _PrevRegUUID = _UUID;

            // Fetch the FCM token off the calling thread
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        // the default FirebaseApp, from the google_app_id etc. strings (once per process)
                        FirebaseApp.initializeApp(_context);
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                            new OnCompleteListener<String>()
                            {
                                @Override
                                public void onComplete(Task<String> task)
                                {
                                    // On failure the error is only logged, and no server
                                    // registration happens for this call.
                                    if (!task.isSuccessful())
                                    {
                                        Log.w("GCMReceiver gcm_token", "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }

                                    // Get new FCM registration token
                                    String gcm_token = task.getResult();
                                    Tools.Log_2.Print(2, "GCMReceiver gcm_token : " + gcm_token);

                                    // Registration with the push server happens only here, after a
                                    // non-empty token.
                                    if (gcm_token.length() > 0)
                                        GCMService.RegistryGCMByUUID(_context, _GCMSenderID, gcm_token, _GCMPackageName, _UUID, _interval);
                                }
                            });
                    }
                    catch (Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            }).start();
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    
    /**
     * Same as the four-argument form with forceRegistry false.
     */
    public static void RegistryDevice(final Context  context, final String _UUID, final int interval)
    {
    	try
    	{
    		RegistryDevice(context, _UUID, interval, false);
    	}
    	catch(Exception ex)
    	{
    		Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
    	}
    }
    
    public static void UnregistryDevice(String _UUID)
    {
        try
        {
            Tools.Log_2.Print(2, "GCMReceiver UnregistryDevice : " + _GCMPackageName + " UUID:" + _UUID);

            // Both removals run in one try, so if GCMService.RemoveDevice throws, the JPush
            // removal for _JPushPackageName is skipped.
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    try
                    {
                        GCMService.RemoveDevice(_UUID);
                        JPushMessageService.RemoveDevice(_UUID, _JPushPackageName);
                    }
                    catch(Exception ex)
                    {
                        Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                    }
                }
            }).start();
	    }
	    catch(Exception ex)
	    {
		    Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	    }
    }
    
    public static void StartAlarm(Context context)
    {
        try
        {
            // The static manager makes this a once-per-process check; the pending-intent lookup
            // below also detects an alarm already registered with the system.
            if(context == null || _AlarmManager != null)
            {
                return;
            }

            Intent intent = new Intent(GCMReceiver.class.getName());
            // The alarm intent's action is this class's name; it is addressed to this receiver.
            intent.setClass(context, GCMReceiver.class);
            // FLAG_NO_CREATE returns null unless a matching pending intent already exists, so the
            // alarm is scheduled only when none is found.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if(pendingIntent == null)
            {
                Tools.Log_2.Print(2, "Start GCM Alarm Service");

                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                _AlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                // Fires first immediately and then every 3,600,000 ms (one hour), waking the
                // device, with each broadcast delivered to onReceive.
                _AlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1 * 60 * 60 * 1000, pendingIntent);
            }
            else
            {
                // In this branch _AlarmManager stays null, so later calls repeat the lookup.
                Tools.Log_2.Print(2, "GCM Alarm Service had existed ~");
            }
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }

    private static boolean CheckServiceRunning(Context context, Class <?> class_Service)
    {
        try
        {
            ActivityManager serviceManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Matches on the fully qualified class name; any exception falls through to false,
            // which makes onReceive start the service.
            List<ActivityManager.RunningServiceInfo> runningServices = serviceManager.getRunningServices(Integer.MAX_VALUE);
            for(ActivityManager.RunningServiceInfo runningServiceInfo : runningServices)
            {
                if(class_Service.getName().equals(runningServiceInfo.service.getClassName()))
                {
                    return true;
                }
            }
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return false;
    }

    /**
     * Starts GCMService if it is not running, pulls the event time out of the intent, and
     * filters out a push whose event time matches the last one handled.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if( intent.getAction() == null )
                return;

            // 1 to 998 inclusive; used only in the log line below.
            int MsgID = new Random().nextInt(998) + 1;
            String Action = intent.getAction();
            long eventTime = 0;
            String className = GCMReceiver.class.getName();
            
            Tools.Log_2.Print(2, className + " onReceive : " + Action + "; MsgID : " + MsgID);
            
            // From Android 8.0 a background start needs startForegroundService, which requires the
            // service to call startForeground soon after.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if(!CheckServiceRunning(context, GCMService.class))
                {
                    Intent iotcGCMIntent = new Intent(context, GCMService.class);
                    context.startForegroundService(iotcGCMIntent);
                }
            }
            else
            {
                if(!CheckServiceRunning(context, GCMService.class))
                {
                    Intent iotcGCMIntent = new Intent(context, GCMService.class);
                    context.startService(iotcGCMIntent);
                }
            }
            
            // JPush intents carry the text plus a JSON extra, and the alert, uid and event_time
            // are copied onto the intent as string extras. Without EXTRA, or with JSON that fails
            // to parse, eventTime stays 0.
            if(Action.startsWith("cn.jpush"))
            {
                String Alert = intent.getStringExtra("cn.jpush.android.MESSAGE");
                if( Alert != null )
                {
                    String Extra = intent.getStringExtra("cn.jpush.android.EXTRA");
                    intent.putExtra("alert", Alert);
                    if( Extra != null )
                    {
                        try
                        {
                            JSONObject jObject = new JSONObject(Extra);
                            intent.putExtra("uid", jObject.optString("uid", ""));
                            intent.putExtra("event_time", "" + jObject.optLong("event_time", 0));
                            eventTime = jObject.optLong("event_time", 0);
                        }
                        catch(Exception ex)
                        {
                            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
                        }
                    }
                }
            }
            else
            {
                // Other actions, including the alarm's own, must carry event_time as a numeric
                // string. A missing or bad value throws, and the catch then ends the method before
                // the alarm check and the filter.
                eventTime = Long.parseLong(intent.getStringExtra("event_time"));
            }
            
            StartAlarm(context);

            // Skip a push whose event time matches the last one handled
            GCMService.ReadProperies(context);
            // An empty stored time disables the filter. E.g. with a stored "5000", an eventTime of
            // 5000 returns without updating, while 6000 passes and becomes the stored value.
            if(!GCMService.GetLastPushTime().equals("") && Long.parseLong(GCMService.GetLastPushTime()) == eventTime)
            {
                Tools.Log_2.Print(5, "GCMReceiver -> filter push msg : " + Action + "; event time : " + eventTime);
                return;
            }
            GCMService.UpdateLastPushTime(eventTime);
        }
        catch(Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}

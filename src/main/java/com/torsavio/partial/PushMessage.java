/*
 * Static helpers for push handling: asking a package's registration service to start, asking a
 * remote server to push a message for a serial number, and posting local notifications. The three
 * notification builders share the channel id "notify_1". Each call re-creates that channel with
 * the current title as its name. Each builder posts under a message id that also serves as the
 * PendingIntent request code, so reusing an id replaces both the notification and the click
 * intent's extras. GCMServiceConnection only records which component is bound and its binder.
 */
package com.torsavio.partial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.torsavio.cloud.Tools;

import java.util.Random;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class PushMessage 
{
    private static PushMessage _instance;
    
    private PushMessage()
    {
        _instance = this;
    }
    
    /**
     * Always returns "". From API 26 it starts the REGISTER action as a foreground service of the
     * given package. Earlier versions bind with BIND_AUTO_CREATE and also start the service, so it
     * keeps running after an unbind.
     */
    public static String BindGCMService(Context pContext, String pGCMServicePackName)
    {
    	if (pContext != null)
    	{
	        try
	        {
	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
	        	{
	        		pContext.startForegroundService(new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(pGCMServicePackName));
                } 
	        	else 
	        	{
	        		GCMServiceConnection gcmConn = new GCMServiceConnection(pContext);
		            Intent gcmServiceIntnet = new Intent("com.google.android.c2dm.intent.REGISTER");
		            gcmServiceIntnet.setPackage(pGCMServicePackName);
		            pContext.bindService(gcmServiceIntnet, gcmConn, Context.BIND_AUTO_CREATE);
		            pContext.startService(gcmServiceIntnet);
                }
	        }
	        catch(Exception ex)
	        {
	            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	        }
    	}
        return "";
    }
    
    /**
     * Posts an empty body to the URL from the push.pushmsg.url system property (with a default),
     * with pSerialNumber appended as the uuid query value. On 200 or 204 it returns the reply
     * decoded as UTF-8, otherwise "". pPackage is not used in the request.
     */
    public static String PushMARSMessage(String pSerialNumber, String pPackage)
    {
        String tRet = "";
        
        try
        {
            HttpClient client = new HttpClient();
            client.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            client.getHttpConnectionManager().getParams().setSoTimeout(30000);
            
            // The serial number is appended without URL encoding, so it must already be safe in a
            // query string.
            PostMethod method = new PostMethod(System.getProperty("push.pushmsg.url", "http://push.relay-host.example/api/pushmsg?uuid=") + pSerialNumber);
            method.setRequestHeader("Keep-alive", "false");
            method.setRequestHeader("Connection", "close");
            method.setRequestHeader("Content-Type", "application/json; charset=UTF-8");
            
            int tRespone = client.executeMethod(method);
            if ((tRespone == HttpStatus.SC_OK) || (tRespone == HttpStatus.SC_NO_CONTENT))
            {
                tRet = new String(method.getResponseBody(), "UTF-8");
            }
            else
            {
                client.getHttpConnectionManager().closeIdleConnections(0L);
                method.releaseConnection();
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
        return tRet;
    }

	/**
	 * Posts a notification whose tap opens pKVKAlertActivity with action "notification_cancelled"
	 * and a "dev_uid" extra. Without an activity there is no content intent, so tapping does
	 * nothing.
	 */
	public static void SendNotification(Context pContext, int pMsgID, String pTitle, String pText, int pSmallIcon, String pUID, int pChannel, Class<?> pKVKAlertActivity)
    {
        if (pContext == null)
        {
            return;
        }
        try
        {
            PendingIntent clickIntent = null;
            NotificationManager mNM = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // A non-positive id is replaced with a random one: nextInt(98) yields 0 to 97, and
            // adding 1 gives 1 to 98. Repeated calls can collide and replace an earlier
            // notification.
            if (pMsgID <= 0)
            {
            	Random rand = new Random();
            	pMsgID = rand.nextInt(99-1)+1;
            }
            if (pKVKAlertActivity != null)
            {
            	Bundle exrtaBundle = new Bundle();
                exrtaBundle.putString("dev_uid", pUID);
                Intent i = new Intent(pContext, pKVKAlertActivity);
                i.setAction("notification_cancelled");
                i.putExtras(exrtaBundle);
                clickIntent = PendingIntent.getActivity(pContext, pMsgID, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Notification notification = null;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = null;
                String NOTIFY_ID = "notify_1";

                if (mNM != null)
                {
                	// Re-creating an existing channel id keeps its importance but updates its
                	// name, so the channel shown in settings takes the latest title.
                	notificationChannel = new NotificationChannel(NOTIFY_ID, pTitle, NotificationManager.IMPORTANCE_DEFAULT);
                	notificationChannel.setLightColor(Color.RED);
                    notificationChannel.canShowBadge();
                    notificationChannel.setShowBadge(true);
                    mNM.createNotificationChannel(notificationChannel);
                }
                notification = new Notification.Builder(pContext, NOTIFY_ID)
                        .setContentTitle(pTitle)
                        .setContentText(pText)
                        .setBadgeIconType(pSmallIcon)
                        .setSmallIcon(pSmallIcon)
                        .setContentIntent(clickIntent)
                        .build();
            }
            else
            {
            	// Before API 26 there are no channels, so the builder takes only the context.
            	notification = new Notification.Builder(pContext)
                        .setContentTitle(pTitle)
                        .setContentText(pText)
                        .setContentIntent(clickIntent)
                        .setSmallIcon(pSmallIcon)
                        .build();
            }
            
            if ((notification != null) && (mNM != null))
            {
            	mNM.notify(pMsgID, notification);
                Tools.Log_2.Print(2, "SendNotification : " + pTitle);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    
    /**
     * Unlike the other variants, a zero or negative pMsgID is used as given. The tap action is
     * "notification_clicked", and the notification is dismissed when tapped.
     */
    public static void SendNotification(Context pContext, int pMsgID, String pTitle, String pText, long pTime, int pSmallIcon, int pColor, int pLargeIcon, String pUID, int pChannel, Class<?> pKVKAlertActivity)
    {
        if (pContext == null)
        {
            return;
        }
        try
        {
            PendingIntent clickIntent = null;
            NotificationManager mNM = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (pKVKAlertActivity != null)
            {
            	Bundle exrtaBundle = new Bundle();
            	// Extras are filled only for texts containing "Motion"; otherwise the activity
            	// starts with an empty bundle.
            	if (pText.contains("Motion"))
                {
	            	int tPushMessageType = 0;
	                // The first match wins: "Motion CH3" gives 3, "Motion CH10" gives 1 because it
	                // contains "CH1", and "Motion" alone gives 0xFF (255).
	                if(pText.contains("CH1"))      {tPushMessageType = 1;}
	                else if(pText.contains("CH2")) {tPushMessageType = 2;}
	                else if(pText.contains("CH3")) {tPushMessageType = 3;}
	                else if(pText.contains("CH4")) {tPushMessageType = 4;}
	                else                           {tPushMessageType = 0xFF;}
                	
                	exrtaBundle.putInt("PushMsg_Login", 1);
	                exrtaBundle.putInt("PushMsg_MsgID", pMsgID);
	                exrtaBundle.putString("PushMsg_UID", pUID);
	                exrtaBundle.putInt("PushMsg_Channel", tPushMessageType);
	                exrtaBundle.putLong("PushMsg_Time", pTime);
                }
                Intent i = new Intent(pContext, pKVKAlertActivity);
                i.setAction("notification_clicked");
                i.putExtras(exrtaBundle);
                clickIntent = PendingIntent.getActivity(pContext, pMsgID, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Notification notification = null;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = null;
                String NOTIFY_ID = "notify_1";

                if (mNM != null)
                {
                	notificationChannel = new NotificationChannel(NOTIFY_ID, pTitle, NotificationManager.IMPORTANCE_DEFAULT);
                	notificationChannel.setLightColor(Color.RED);
                    notificationChannel.canShowBadge();
                    notificationChannel.setShowBadge(true);
                    mNM.createNotificationChannel(notificationChannel);
                }
                notification = new Notification.Builder(pContext, NOTIFY_ID)
                        .setContentTitle(pTitle)
                        .setContentText(pText)
                        .setBadgeIconType(pLargeIcon)
                        .setSmallIcon(pSmallIcon)
                        .setColor(pColor)
                        .setLargeIcon(BitmapFactory.decodeResource(pContext.getResources(), pLargeIcon))
                        .setContentIntent(clickIntent)
                        .setAutoCancel(true)
                        .build();
            }
            else
            {
            	notification = new Notification.Builder(pContext)
                        .setContentTitle(pTitle)
                        .setContentText(pText)
                        .setSmallIcon(pSmallIcon)
                        .setLargeIcon(BitmapFactory.decodeResource(pContext.getResources(), pLargeIcon))
                        .setContentIntent(clickIntent)
                        .setAutoCancel(true)
                        .build();
            }
            
            if ((notification != null) && (mNM != null))
            {
            	mNM.notify(pMsgID, notification);
                Tools.Log_2.Print(2, "SendNotification : " + pTitle);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    
    /**
     * Same click intent and random-id rule as the first variant, plus a color and a large icon;
     * without setAutoCancel, the notification stays after it is tapped.
     */
    public static void SendNotification_NEW(Context pContext, int pMsgID, String pTitle, String pText, int pSmallIcon, int pColor, int pLargeIcon, String pUID, int pChannel, Class<?> pKVKAlertActivity)
    {
        if (pContext == null)
        {
            return;
        }
        try
        {
            PendingIntent clickIntent = null;
            NotificationManager mNM = (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (pMsgID <= 0)
            {
            	Random rand = new Random();
            	pMsgID = rand.nextInt(99-1)+1;
            }
            if (pKVKAlertActivity != null)
            {
            	Bundle exrtaBundle = new Bundle();
                exrtaBundle.putString("dev_uid", pUID);
                Intent i = new Intent(pContext, pKVKAlertActivity);
                i.setAction("notification_cancelled");
                i.putExtras(exrtaBundle);
                clickIntent = PendingIntent.getActivity(pContext, pMsgID, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            Notification notification = null;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = null;
                String NOTIFY_ID = "notify_1";

                if (mNM != null)
                {
                	notificationChannel = new NotificationChannel(NOTIFY_ID, pTitle, NotificationManager.IMPORTANCE_DEFAULT);
                	notificationChannel.setLightColor(Color.RED);
                    notificationChannel.canShowBadge();
                    notificationChannel.setShowBadge(true);
                    mNM.createNotificationChannel(notificationChannel);
                }
                notification = new Notification.Builder(pContext, NOTIFY_ID)
		                        .setContentTitle(pTitle)
		                        .setContentText(pText)
		                        .setBadgeIconType(pLargeIcon)
                        		.setSmallIcon(pSmallIcon)
			                    .setColor(pColor)
			                    .setLargeIcon(BitmapFactory.decodeResource(pContext.getResources(), pLargeIcon))
			                    .setContentIntent(clickIntent)
			                    .build();
            }
            else
            {
            	notification = new Notification.Builder(pContext)
			                    .setContentTitle(pTitle)
			                    .setContentText(pText)
			                    .setSmallIcon(pSmallIcon)
			                    .setLargeIcon(BitmapFactory.decodeResource(pContext.getResources(), pLargeIcon))
			                    .setContentIntent(clickIntent)
			                    .build();
            }
            
            if ((notification != null) && (mNM != null))
            {
            	mNM.notify(pMsgID, notification);
                Tools.Log_2.Print(2, "SendNotification : " + pTitle);
            }
        }
        catch (Exception ex)
        {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    
    /**
     * Holds the bound component name as package plus class name, along with its binder. Both are
     * set on connect and cleared on disconnect, so an empty name means nothing is bound.
     */
    private static class GCMServiceConnection implements ServiceConnection
    {
        private Context _Parent = null;
        public String _ServiceName = "";
        public IBinder _ServiceBinder = null;

        public GCMServiceConnection(Context pContext)
        {
            _Parent = pContext;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                // ComponentName.getClassName is already fully qualified, so the stored name
                // repeats the package prefix.
                _ServiceName = name.getPackageName() + "." + name.getClassName();
                _ServiceBinder = service;
                Tools.Log_2.Print(2, "ServiceConnected : " + _ServiceName);
            }
            catch (Exception ex)
            {
                Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            Tools.Log_2.Print(2, "ServiceDisconnected : " + _ServiceName);
            _ServiceName = "";
            _ServiceBinder = null;
        }
    }
}

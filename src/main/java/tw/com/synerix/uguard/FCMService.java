/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification through
 * PushMessage.SendNotification, passing SplashScreenActivity as the target class; onCreate and
 * onDestroy only log. An exception while reading the message is caught and printed, so that
 * message produces no notification.
 */
package tw.com.synerix.uguard;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.PushMessage;

public class FCMService extends FirebaseMessagingService {
    private Activity _MainActivity = null;
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Log.i("debuginfo", "FCMService onCreate");
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            Log.i("debuginfo", "FCMService Destroy");
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        try {
            RemoteMessage.Notification notification = message.getNotification();
            // Data-only messages carry no notification payload
            String notify_body = notification != null ? notification.getBody() : null;
            // The data field uuid becomes the notification title and is passed again later in the
            // same argument list.
            String notify_title = message.getData().get("uuid");
            // event_time is required: a missing or non-numeric value makes Long.parseLong throw,
            // and the catch below drops the message.
            long notify_event_time = Long.parseLong(message.getData().get("event_time"));
            if(notify_body == null)
                notify_body = message.getData().get("message");
            Log.i("debuginfo", "onMessageReceived : " + notify_event_time + ", " + notify_body);
            // The notification id is the event time divided by 1000 and cast to int, e.g.
            // 123456789 gives 123456, so two pushes within the same second share an id.
            PushMessage.SendNotification(this,
                                         (int)(notify_event_time / 1000),
                                         notify_title,
                                         notify_body,
                                         notify_event_time,
                                         R.drawable.ic_launcher,
                                         Color.parseColor("#ff4500"),
                                         R.drawable.ic_launcher,
                                         notify_title,
                                         -1,
                                         SplashScreenActivity.class);
        }
        catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
        }
    }
}

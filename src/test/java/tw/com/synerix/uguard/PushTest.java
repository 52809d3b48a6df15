/*
 * Robolectric tests of push handling. They check that FCMService turns a data message into a
 * notification and drops a message without an event time, and that GCMService runs in the
 * foreground. They check the Firebase token, and that GCMReceiver registers and unregisters a
 * device at the push server on loopback. They also check that GCMReceiver skips a push repeating
 * the last event time. Before each test, the default FirebaseApp is rebuilt for this context and
 * GooglePushManager's isInitServerToken is cleared, so each test starts with a token that has not
 * yet been registered.
 */
package tw.com.synerix.uguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.torsavio.partial.GooglePushManager;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.push.PushStandIn;

/** Push: an FCM message becomes a notification that opens the camera; devices are (un)registered at the push server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String UID = "PUSHTEST000000000001";
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private final NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    /**
     * The message always carries the uuid and "Motion CH2". event_time is added only when given,
     * so message(null) builds one without it.
     */
    private static RemoteMessage message(String eventTime) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm").addData("uuid", UID).addData("message", "Motion CH2");
        return (eventTime == null ? b : b.addData("event_time", eventTime)).build();
    }

    /**
     * As in a new process: a default FirebaseApp from this test's context, not the one an earlier test's registration
     * thread left, and its token not yet registered at the push server.
     */
    @Before
    public void setUpFirebase() {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(ctx);
        // The private flag is set by reflection because the manager is a shared singleton that
        // survives between tests.
        ReflectionHelpers.setField(GooglePushManager.sharedGooglePushManager(), "isInitServerToken", false);
    }

    @Test
    public void messageBecomesNotificationWhoseTapOpensSplashWithTheCamera() {
        // onMessageReceived is called directly on a service that Robolectric has created.
        Robolectric.setupService(FCMService.class).onMessageReceived(message("1700000000000"));

        // The expected id, 1700000000, is the message's event_time of 1700000000000 divided by
        // 1000.
        Notification n = shadowOf(nm).getNotification(1700000000);
        assertEquals(UID, n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("PushMsg_Login", 0));
        assertEquals(UID, tap.getStringExtra("PushMsg_UID"));
        // Channel 2 is expected from a message text ending in "CH2".
        assertEquals(2, tap.getIntExtra("PushMsg_Channel", 0));
        assertEquals(1700000000000L, tap.getLongExtra("PushMsg_Time", 0));
    }

    @Test
    public void messageWithoutEventTimeIsDropped() {
        Robolectric.setupService(FCMService.class).onMessageReceived(message(null));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pushServiceGoesToTheForegroundWithAnIcon() {
        Notification n = shadowOf(Robolectric.setupService(GCMService.class)).getLastForegroundNotification();
        assertNotNull(n.getSmallIcon());
    }

    @Test
    public void firebaseGivesAToken() {
        Task<String> token = FirebaseMessaging.getInstance().getToken();
        // The token task is already complete when it is returned, because the instance-id
        // component answers with Tasks.forResult; checking isSuccessful without waiting relies on
        // that.
        assertTrue(token.isSuccessful() && token.getResult().length() > 0);
    }

    @Test
    public void registeredDeviceIsMappedAtThePushServerAndRemovedAgain() throws Exception {
        PushStandIn push = TestPush.start();
        // Clearing the static alarm manager keeps a value from an earlier test from being reused
        // by this registration.
        ReflectionHelpers.setStaticField(GCMReceiver.class, "_AlarmManager", null);

        GCMReceiver.RegistryDevice(ctx, UID, 1);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // await idles the main looper, where Firebase's listeners run, and polls the server for up
        // to 10 s for a request with all the given field values. Here that is a reg_client request
        // carrying this token.
        assertNotNull(TestPush.await("cmd", "reg_client", "token", token));
        Map<String, String> mapping = TestPush.await("cmd", "reg_mapping", "uid", UID);
        assertEquals("1", mapping.get("interval"));
        // The mapping's udid must be one of the devices the server now holds for UID; after
        // unregistering, that set is expected to be empty.
        assertTrue(push.devices(UID).contains(mapping.get("udid")));
        assertNotNull("hourly alarm", shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        GCMReceiver.UnregistryDevice(UID);
        assertNotNull(TestPush.await("cmd", "unreg_mapping", "uid", UID));
        assertTrue(push.devices(UID).isEmpty());
    }

    @Test
    public void receiverSkipsAPushWithTheLastEventTime() {
        // The JPush broadcast carries the uid and event_time as JSON in its extra.
        Intent jpush = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED").putExtra("cn.jpush.android.MESSAGE", "Motion")
                .putExtra("cn.jpush.android.EXTRA", "{\"uid\":\"" + UID + "\",\"event_time\":1700000005000}");
        new GCMReceiver().onReceive(ctx, jpush);
        // The first receipt records 1700000005000 as the last push time.
        assertEquals("1700000005000", GCMService.GetLastPushTime());

        // The log is cleared, so only the second, identical broadcast can produce the "filter push
        // msg" line.
        ShadowLog.clear();
        new GCMReceiver().onReceive(ctx, jpush);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("filter push msg")));
    }
}

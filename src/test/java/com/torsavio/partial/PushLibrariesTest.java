/*
 * Exercises IOTCPushMessageService, MarsPushMessageService2, JPushMessageService and PushMessage
 * against the server returned by TestPush.start, whose waitFor matches a recorded request by its
 * fields and returns them as a map. Registration and mapping tests call the static entry points,
 * then allow up to 10 s for the matching request to appear. Service and notification tests run
 * inside Robolectric and read the started services, foreground notifications and pending intents
 * through shadows.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.push.PushStandIn;
import tw.com.synerix.uguard.TestPush;

/** The push libraries the app does not use, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushLibrariesTest {
    private static final String UID = "PUSHLIB0000000000001";
    private static final String APP = "com.u.guard";
    /**
     * The Robolectric application context, used by every test for preferences, services and
     * notifications.
     */
    private final Context ctx = ApplicationProvider.getApplicationContext();

    @Test
    public void iotcV1RegistersTheClientThenMapsAndUnmapsADevice() throws Exception {
        // Each test that contacts the server calls TestPush.start first and uses the returned
        // handle to await requests.
        PushStandIn push = TestPush.start();
        assertTrue(IOTCPushMessageService.RegistryGCM(ctx, "sender", "v1-token", APP, ""));
        // The last RegistryGCM argument is empty, and the registration is expected to carry it as
        // an empty appver field.
        assertEquals("", push.waitFor(10000, "cmd", "reg_client", "token", "v1-token").get("appver"));

        // The interval 3 passed here comes back as the mapping's interval; the removal below sends
        // the same uid with interval 0.
        IOTCPushMessageService.UpdateDevice(UID, 3);
        assertNotNull(push.waitFor(10000, "cmd", "reg_mapping", "uid", UID, "interval", "3"));
        IOTCPushMessageService.RemoveDevice(UID);
        assertNotNull(push.waitFor(10000, "cmd", "unreg_mapping", "uid", UID, "interval", "0"));
    }

    @Test
    public void iotcV1KeepsItsDeviceIdWhenTheDeviceHasNoMacAddress() throws Exception {
        PushStandIn push = TestPush.start();
        WifiInfo noMac = ShadowWifiInfo.newInstance();
        shadowOf(noMac).setMacAddress(null); // the id then comes from the clock
        // Installs the connection info without a MAC, so RegistryGCM sees no address.
        shadowOf(ctx.getSystemService(WifiManager.class)).setConnectionInfo(noMac);
        assertTrue(IOTCPushMessageService.RegistryGCM(ctx, "sender", "v1-nomac", APP, ""));
        // _UDID is read directly as the id the first registration chose.
        String id = IOTCPushMessageService._UDID;
        // Sleeping past one second means a clock-based id would differ if it were computed again,
        // so the later check shows the first id was kept.
        Thread.sleep(1100);
        assertTrue(IOTCPushMessageService.RegistryGCM(ctx, "sender", "v1-nomac2", APP, "")); // a new token
        IOTCPushMessageService.UpdateDevice("PUSHLIB0000000000002", 1);
        Map<String, String> mapping = push.waitFor(10000, "cmd", "reg_mapping", "uid", "PUSHLIB0000000000002");
        // The mapping sent after re-registering must carry the id saved by the first registration.
        assertEquals(id, mapping.get("udid"));
    }

    /**
     * Subclass with a no-argument constructor, which Robolectric.setupService needs to create the
     * service; it passes its own class name and Activity.class up to the base.
     */
    public static class V1Service extends IOTCPushMessageService {
        public V1Service() { super(V1Service.class.getName(), Activity.class); }
    }

    /**
     * Same for the Mars service, except it passes MarsPushMessageService2's name rather than its
     * own.
     */
    public static class MarsService extends MarsPushMessageService2 {
        public MarsService() { super(MarsPushMessageService2.class.getName(), Activity.class); }
    }

    @Test
    public void servicesGoToTheForegroundWithAnIconAndV1HandsAPushToItsService() {
        // setupService creates each service, which must have gone to the foreground with a
        // notification that carries a small icon.
        assertNotNull(shadowOf(Robolectric.setupService(V1Service.class)).getLastForegroundNotification().getSmallIcon());
        assertNotNull(shadowOf(Robolectric.setupService(MarsService.class)).getLastForegroundNotification().getSmallIcon());

        // A GCM receive intent from the sender is handed to GCMReceive together with the V1
        // service's class name; the next started service must be that class.
        IOTCPushMessageService.GCMReceive(ctx, V1Service.class.getName(), new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender"));
        Intent started = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(V1Service.class.getName(), started.getComponent().getClassName());
    }

    /**
     * Returns the extra stored under key in the intent that tapping notification id would send,
     * read from its content PendingIntent.
     */
    private String tapped(int id, String key) {
        Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(id);
        return shadowOf(n.contentIntent).getSavedIntent().getStringExtra(key);
    }

    @Test
    public void eachNotificationOpensItsOwnDeviceAndGcmIsStarted() {
        int icon = ctx.getApplicationInfo().icon;
        PushMessage.SendNotification(ctx, 11, "Door", "Motion", icon, "PUSHLIB000000000000A", 0, Activity.class);
        PushMessage.SendNotification(ctx, 12, "Yard", "Motion", icon, "PUSHLIB000000000000B", 0, Activity.class);
        PushMessage.SendNotification_NEW(ctx, 21, "Door", "Motion", icon, 0, icon, "PUSHLIB000000000000A", 0, Activity.class);
        PushMessage.SendNotification_NEW(ctx, 22, "Yard", "Motion", icon, 0, icon, "PUSHLIB000000000000B", 0, Activity.class);
        // Odd ids were posted for device A and even ids for device B, so each notification must
        // carry its own UID under dev_uid.
        for (int id : new int[] {11, 12, 21, 22})
            assertEquals(id % 2 == 1 ? "PUSHLIB000000000000A" : "PUSHLIB000000000000B", tapped(id, "dev_uid"));
        // two pushes in the same second share an id: the one shown opens its own device
        PushMessage.SendNotification(ctx, 13, "Door", "Motion CH1", 0L, icon, 0, icon, "PUSHLIB000000000000A", 0, Activity.class);
        // Posted under the same id 13 right after the Door one, so it replaces it; the
        // notification shown must open device B through the PushMsg_UID extra.
        PushMessage.SendNotification(ctx, 13, "Yard", "Motion CH1", 0L, icon, 0, icon, "PUSHLIB000000000000B", 0, Activity.class);
        assertEquals("PUSHLIB000000000000B", tapped(13, "PushMsg_UID"));

        // BindGCMService must start a service in the package it is given.
        PushMessage.BindGCMService(ctx, "com.google.android.gms");
        assertEquals("com.google.android.gms", shadowOf((Application) ctx).getNextStartedService().getPackage());
    }

    @Test
    public void iotcV1ForgetsATokenThePushServerRefuses() throws Exception {
        TestPush.start();
        // Points registration at the refused path, so the server rejects the token.
        IOTCPushMessageService._ServerURL = TestPush.BASE + "/refused";
        IOTCPushMessageService.RegistryGCM(ctx, "sender", "refused-token", APP, "");
        SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // Polls the saved GCM id for up to 10 s, in 100 ms steps, until it is emptied.
        for (int i = 0; i < 100 && !prefs.getString("IOTC_REG_GCMID", "").isEmpty(); i++)
            Thread.sleep(100);
        TestPush.start(); // back to the stand-in
        // The default "?" separates a missing key from the empty value the test expects.
        assertEquals("", prefs.getString("IOTC_REG_GCMID", "?"));
    }

    @Test
    public void marsBindsTheSavedDevicesAndUnbindsOne() throws Exception {
        PushStandIn push = TestPush.start();
        File file = new File(ctx.getFilesDir(), "mars.json");
        while (DatabaseManager.DataCount() > 0) DatabaseManager.Remove(0);
        // The device is saved to the file and the list is emptied again, so RegistryGCM can find
        // it only by reading the path it is given.
        DatabaseManager.Add(new DeviceInfo(0, "", "Porch", UID, "admin", "pw", "", 0, 0, null));
        DatabaseManager.SaveData(file.getPath());
        while (DatabaseManager.DataCount() > 0) DatabaseManager.Remove(0);

        assertTrue(MarsPushMessageService2.RegistryGCM(ctx, "sender", "mars-token", APP, file.getPath()));
        Map<String, String> bind = push.waitFor(10000, "cmd", "binddevice", "uuid", UID, "token", "mars-token");
        // Mars binds report the platform as android; the JPush test below expects jpush instead.
        assertEquals("android", bind.get("os"));
        assertEquals(APP, bind.get("appid"));
        MarsPushMessageService2.RemoveDevice(UID);
        assertNotNull(push.waitFor(10000, "cmd", "unbinddevice", "uuid", UID, "token", "mars-token"));
        while (DatabaseManager.DataCount() > 0) DatabaseManager.Remove(0);
    }

    @Test
    public void jpushBindsAndUnbindsWithItsOwnOs() throws Exception {
        PushStandIn push = TestPush.start();
        // The bind request is matched by token alone, then checked for its os and uuid.
        assertTrue(JPushMessageService.RegistryJPushByUUID(ctx, "jpush-token", APP, UID, 5));
        Map<String, String> bind = push.waitFor(10000, "cmd", "binddevice", "token", "jpush-token");
        assertEquals("jpush", bind.get("os"));
        assertEquals(UID, bind.get("uuid"));
        // The unbind must carry both the UID and the app id passed here.
        JPushMessageService.RemoveDevice(UID, APP);
        Map<String, String> unbind = push.waitFor(10000, "cmd", "unbinddevice", "token", "jpush-token");
        assertEquals(UID, unbind.get("uuid"));
        assertEquals(APP, unbind.get("appid"));
    }

    @Test
    public void pushMarsMessageReturnsTheServersAnswer() throws Exception {
        TestPush.start();
        // The whole response body comes back as a string; for this UID the server answers with
        // zero devices.
        assertEquals("{\"uuid\":\"PUSHLIB0000000000009\",\"devices\":0}", PushMessage.PushMARSMessage("PUSHLIB0000000000009", APP));
    }
}

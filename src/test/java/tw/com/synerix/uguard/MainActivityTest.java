/*
 * Robolectric tests of the app's start path, a launch from a push, and deleting a device, all run
 * against the shared camera and push servers on loopback. Before each test, setUpApp starts both
 * servers and writes a device file with two saved cameras. start then builds the splash activity
 * from a launch intent and advances the main looper until the splash finishes. It then builds
 * MainActivity from the intent the splash started. The helpers row, deviceAction and waitFor read
 * and drive the device list, and they idle the main looper because results come in from connection
 * threads.
 */
package tw.com.synerix.uguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start (splash, then the device list), a push launch, and deleting a device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Application app() {
        return ApplicationProvider.getApplicationContext();
    }

    /** The camera and push stand-ins; the stand-in's cameras saved under these names, if given. */
    static void setUpApp(String... namesOfSavedDevices) throws Exception {
        // Each start returns the already running server when there is one, so calling both before
        // every test only builds them once per JVM.
        TestCamera.start();
        TestPush.start();
        String file = deviceFile().getPath();
        DatabaseManager.LoadData(file);
        // Names are paired with UIDs and passwords by index: setUpApp("Front door", "Garden")
        // saves UID as "Front door" and UID2 as "Garden". A third name would run past these
        // two-element arrays.
        String[] uids = { TestCamera.UID, TestCamera.UID2 }, passwords = { TestCamera.PASSWORD, TestCamera.PASSWORD2 };
        for (int i = 0; i < namesOfSavedDevices.length; i++)
            DatabaseManager.Add(new DeviceInfo(0L, uids[i], namesOfSavedDevices[i], uids[i], "admin", passwords[i], "", 180, 1, 0, null));
        // The devices are written to the same file that deviceFile names, so the app reads them
        // when it starts.
        DatabaseManager.SaveData(file);
    }

    static File deviceFile() {
        // fileText reads this file as UTF-8, so a test can check whether a UID is still stored in
        // it.
        return new File(app().getFilesDir(), "DeviceInfo.json");
    }

    static String fileText() {
        return new String(Tools.File2Bytes(deviceFile().getPath()), StandardCharsets.UTF_8);
    }

    /** Starts the app as the launcher does and lets the splash open the device list. */
    static MainActivity start(Intent launch) {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        // Advancing the main looper's clock by 500 ms runs the splash's delayed work; the next
        // line then checks that the splash handed over and finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.isFinishing());
        // MainActivity is built from the exact intent the splash started, so any push extras reach
        // it only as the splash forwarded them.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    static Intent launcherIntent() {
        // This is the intent a home-screen launcher sends; the push test adds its extras to it.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to 20 s of wall-clock time. Each pass first idles the main
        // looper for up to 1 s, so UI updates posted from other threads are applied before done is
        // checked. On timeout it throws an AssertionError that names what was awaited.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            if (done.call()) return;
        }
        throw new AssertionError("timed out: " + what);
    }

    /** The texts of a row of the device list: name, status. */
    static String row(MainActivity main, int i) {
        ListView list = main.findViewById(R.id.lstCameraList);
        // Pending list updates are run before the children are read. A connected first row reads,
        // for example, "Front door | Connected".
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.getChildAt(i).findViewById(R.id.txtNickName)).getText() + " | "
                + ((TextView) list.getChildAt(i).findViewById(R.id.txtConnectStatus)).getText();
    }

    /** Long-presses a row and picks an action: 0 edit, 1 events, 2 delete. */
    static void deviceAction(MainActivity main, int i, int action) {
        ListView list = main.findViewById(R.id.lstCameraList);
        // The long-click listener is called directly rather than through a touch event, with the
        // row index given as both position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
        // Clicks an item of the latest dialog, which is the one the long press just showed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    @Before
    public void setUp() throws Exception {
        setUpApp("Front door", "Garden");
    }

    @Test
    public void startShowsTheSavedDevicesAndConnectsThem() throws Exception {
        MainActivity main = start(launcherIntent());

        // Both saved devices are listed at once. Their status text changes only later, which is
        // why the next line waits for it.
        assertEquals(2, ((ListView) main.findViewById(R.id.lstCameraList)).getCount());
        waitFor("connected", () -> row(main, 0).equals("Front door | Connected") && row(main, 1).equals("Garden | Connected"));
        assertTrue(new File(MainActivity._SaveImageDir).isDirectory());
    }

    @Test
    public void pushLaunchOpensThatDevicesLiveViewOnce() {
        // The extras ask for channel 1 of UID2, while the live view is expected with
        // camera_channel 0.
        Intent push = launcherIntent().putExtra("PushMsg_Login", 1).putExtra("PushMsg_UID", TestCamera.UID2).putExtra("PushMsg_Channel", 1);
        MainActivity main = start(push);

        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(LiveViewActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(TestCamera.UID2, live.getStringExtra("dev_uid"));
        assertEquals(0, live.getIntExtra("camera_channel", -1));
        // The static login flag is expected to be back at 0 after the live view has been started.
        assertEquals(0, MainActivity._PushMsg_Login);
    }

    @Test
    public void deleteRemovesTheDeviceFromTheListTheFileAndTheCameras() throws Exception {
        MainActivity main = start(launcherIntent());
        // Waiting until UID has a meta client makes the final assertNull meaningful, because
        // otherwise it could pass before any client existed.
        waitFor("client", () -> CameraSet.GetMetaClient(TestCamera.UID) != null);

        // Row 0 is "Front door", and action 2 is delete.
        deviceAction(main, 0, 2);

        assertEquals(1, ((ListView) main.findViewById(R.id.lstCameraList)).getCount());
        assertTrue(row(main, 0).startsWith("Garden"));
        assertFalse(fileText().contains(TestCamera.UID));
        assertNull(CameraSet.GetMetaClient(TestCamera.UID));
    }
}

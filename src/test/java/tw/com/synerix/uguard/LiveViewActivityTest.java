/*
 * Tests LiveViewActivity against a CameraStandIn camera. open saves a device, lets MainActivity
 * connect it, taps its row and builds the live view from the intent started by that tap, then
 * waits for the first frame. The tests check the statistics, snapshot, album and what Back stores,
 * then audio, talk-back, light, alarm, the extra menu, dragging, and switching channels. One test
 * feeds pinch events straight to RenderTools' touch listener on a bare ImageView and reads the
 * resulting matrix. Another opens the screen for a device that never got a connection. waitFor
 * idles the main looper and rechecks every 20 ms for up to 20 s.
 */
package tw.com.synerix.uguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.RenderTools;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.camera.CameraStandIn;

/** Live view of a stand-in camera: picture, statistics, snapshot and album, controls, Back. */
@RunWith(RobolectricTestRunner.class)
public class LiveViewActivityTest {

    /**
     * The application context, for strings, permissions and the views built in the pinch test.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    private CameraStandIn cam;

    @Before
    public void setUp() throws Exception {
        cam = TestCamera.start();
        // CameraSet and the app are set up before any device is added or any screen is built.
        CameraSet.Initial(0, 4, 3000);
        MainActivity.FastInitial(app, null);
    }

    /**
     * Idles the main looper before each check, so UI work posted since the last round is visible
     * to the condition. It throws AssertionError naming what after 20 s.
     */
    private static void waitFor(String what, Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
            if (done.call()) return;
        }
        throw new AssertionError("timed out: " + what);
    }

    /** The device saved, the device list shown (it connects the cameras), and the device tapped. */
    private LiveViewActivity open(String uid, String password) throws Exception {
        DatabaseManager.Add(new DeviceInfo(0L, uid, "Door", uid, "admin", password, "", 180, 1, 0, null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both checks are needed because the client may not exist yet when polling starts.
        waitFor("connected", () -> CameraSet.GetMetaClient(uid) != null && CameraSet.GetMetaClient(uid).IsAlive());
        ListView list = main.findViewById(R.id.lstCameraList);
        // The test takes the device just added to be at the last position of the list.
        int row = DatabaseManager.DataCount() - 1;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        LiveViewActivity live = Robolectric.buildActivity(LiveViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ImageView monitor = live.findViewById(R.id.monitor);
        // The monitor counts as showing a frame only once it holds a BitmapDrawable that has a
        // bitmap.
        waitFor("first frame", () -> monitor.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) monitor.getDrawable()).getBitmap() != null);
        return live;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int icon(Activity a, int id) {
        // The drawable's resource id, compared with R.drawable values to tell which icon is shown.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheStreamSavesASnapshotForTheAlbumAndStoresItOnBack() throws Exception {
        LiveViewActivity live = open(TestCamera.UID, TestCamera.PASSWORD);
        waitFor("statistics", () -> text(live, R.id.txtResolution).matches("Resolution : \\d+x\\d+"));
        assertEquals(app.getString(R.string.main_status_connected), text(live, R.id.txtConnectionStatus));
        assertTrue(text(live, R.id.txtQuality).startsWith("Quality: "));

        // The image directory is emptied first, so the snapshot must be the only file afterwards.
        for (File f : new File(MainActivity._SaveImageDir).listFiles()) f.delete();
        live.findViewById(R.id.snapshotButton_portrait).performClick();
        File[] saved = new File(MainActivity._SaveImageDir).listFiles();
        assertEquals(1, saved.length);
        // The name pattern is IMG_, eight digits, an underscore, six digits, then .jpg.
        assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));

        live.findViewById(R.id.albumButton_portrait).performClick();
        Intent album = shadowOf(live).getNextStartedActivity();
        assertEquals(GridViewGalleryActivity.class.getName(), album.getComponent().getClassName());
        GridViewGalleryActivity gallery = Robolectric.buildActivity(GridViewGalleryActivity.class, album).setup().get();
        GridView grid = gallery.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // The grid cell shows a decoded bitmap of the saved file.
        assertNotNull(((BitmapDrawable) ((ImageView) grid.getAdapter().getView(0, null, grid)).getDrawable()).getBitmap());

        // Cleared so that a non-null value after Back shows Back stored a new snapshot.
        DatabaseManager.Get(TestCamera.UID, 0).Snapshots[0] = null;
        live.onBackPressed();
        waitFor("closed", live::isFinishing);
        assertNotNull(DatabaseManager.Get(TestCamera.UID, 0).Snapshots[0]);
        assertEquals("streaming (4) ended", 2, CameraSet.GetTunnel(TestCamera.UID).GetConnectStatus(0));
    }

    @Test
    public void soundTalkBackChannelsLightAlarmAndDrag() throws Exception {
        LiveViewActivity live = open(TestCamera.UID2, TestCamera.PASSWORD2);

        live.findViewById(R.id.audioButton_portrait).performClick();
        assertTrue(CameraSet.GetMetaClient(TestCamera.UID2).IsAudioEnable(0));
        // While audio is on, the button shows the speaker icon.
        assertEquals(R.drawable.ic_menu_speaker, icon(live, R.id.audioButton_portrait));
        live.findViewById(R.id.audioButton_portrait).performClick();
        assertFalse(CameraSet.GetMetaClient(TestCamera.UID2).IsAudioEnable(0));

        // talk-back asks for the microphone first, and sends audio once it is granted
        live.findViewById(R.id.microphoneButton_portrait).performClick();
        // The first tap only requests RECORD_AUDIO. After the grant, the second tap starts
        // talk-back and the third stops it.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(live).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        live.findViewById(R.id.microphoneButton_portrait).performClick();
        waitFor("talk-back audio", () -> cam.getTalkBackBytes(TestCamera.UID2) > 0);
        live.findViewById(R.id.microphoneButton_portrait).performClick();
        waitFor("talk-back stopped", () -> !cam.isTalking(TestCamera.UID2));

        // the camera reports a light (1119, 1794): the button shows; a tap switches it (1795, 1122)
        View light = live.findViewById(R.id.whiteLight_portrait);
        waitFor("light button", () -> light.getVisibility() == View.VISIBLE);
        light.performClick();
        // One tap must set both the rdilight and the light value to 1 on the camera.
        waitFor("light on", () -> cam.getValue(TestCamera.UID2, "rdilight", 0) == 1 && cam.getValue(TestCamera.UID2, "light", 0) == 1);
        waitFor("light icon", () -> icon(live, R.id.whiteLight_portrait) == R.drawable.light_status_on);

        ((Switch) live.findViewById(R.id.alarm_Switch)).setChecked(true);
        waitFor("alarm on", () -> cam.getValue(TestCamera.UID2, "alarm.switch", 0) == 1);
        // The icon beside the switch follows the alarm state.
        assertEquals(R.drawable.alarm_status_on, icon(live, R.id.alarm_Switch_Button));

        live.findViewById(R.id.extMenu_portrait).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.panel_ExtMenu).getVisibility());

        View monitor = live.findViewById(R.id.monitor);
        long down = SystemClock.uptimeMillis();
        // All three events share the down time. The moves go 20 px and then 80 px right of the
        // down point, and the 250 ms pause comes before the first move.
        monitor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Thread.sleep(250);
        monitor.dispatchTouchEvent(MotionEvent.obtain(down, down + 250, MotionEvent.ACTION_MOVE, 120, 100, 0));
        monitor.dispatchTouchEvent(MotionEvent.obtain(down, down + 260, MotionEvent.ACTION_MOVE, 180, 100, 0));
        // The drag must reach the camera as a PTZ command.
        waitFor("SetPTZ", () -> cam.getLastPtz(TestCamera.UID2) != null);

        live.findViewById(R.id.radioCh2).performClick();
        // Switching to CH2 updates the subtitle, and the tunnel's channel 0 status must read 2
        // again.
        waitFor("channel 2", () -> live.getSupportActionBar().getSubtitle().toString().endsWith("CH2")
                && CameraSet.GetTunnel(TestCamera.UID2).GetConnectStatus(0) == 2);
        live.onBackPressed();
        waitFor("closed", live::isFinishing);
    }

    /**
     * Two pointers on y = 100: pointer 0 at x = 100 and pointer 1 at x = 100 + distance, so
     * distance is their spacing. Pointer 1 gets id 1.
     */
    private static MotionEvent pinch(int action, float distance) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        p[1].id = 1;
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        c[0].x = c[0].y = c[1].y = 100;
        c[1].x = 100 + distance;
        // The 2 is the pointer count that matches the two arrays.
        return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchOnTheUnzoomedPictureZooms() throws Exception {
        ImageView monitor = new ImageView(app);
        new FrameLayout(app).addView(monitor);
        monitor.setImageBitmap(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888));
        monitor.layout(0, 0, 640, 360); // the picture fills the view: no draw matrix
        // The listener is used alone, given the view and the picture size of 640x360, so no
        // activity is involved.
        RenderTools.DefaultRenderViewTouchListener touch = new RenderTools.DefaultRenderViewTouchListener();
        touch.SetRender(monitor);
        touch.SetImageSize(640, 360);

        touch.onTouch(monitor, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        Thread.sleep(250);
        // ACTION_POINTER_DOWN with pointer index 1 in the index bits, meaning the second finger
        // goes down.
        touch.onTouch(monitor, pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
        // Spacing goes from 100 to 130, a ratio of 1.3 between the two moves.
        touch.onTouch(monitor, pinch(MotionEvent.ACTION_MOVE, 100));
        touch.onTouch(monitor, pinch(MotionEvent.ACTION_MOVE, 130));
        float[] m = new float[9];
        monitor.getImageMatrix().getValues(m);
        // m[0] is the matrix's x scale.
        assertEquals("fingers 1.3x apart zoom 1.2x", 1.2f, m[0], 0.01f);
    }

    @Test
    public void backClosesTheScreenWhenTheDeviceHasNoConnection() {
        // No client was ever created for this uid, so the screen opens with no tunnel.
        String uid = "NOCLIENT000000000001";
        DatabaseManager.Add(new DeviceInfo(0L, uid, "Gate", uid, "admin", "x", "", 180, 1, 0, null));
        Intent intent = new Intent(app, LiveViewActivity.class).putExtra("dev_uid", uid).putExtra("camera_channel", 0);
        LiveViewActivity live = Robolectric.buildActivity(LiveViewActivity.class, intent).setup().get();
        assertFalse("a long press without a tunnel", live.findViewById(R.id.monitor).performLongClick());
        live.onBackPressed();
        assertTrue(live.isFinishing());
    }
}

/*
 * Checks the device screens reached from EditDeviceActivity while connected to the camera from
 * TestCamera: Wi-Fi selection, firmware update and the recording schedule. Before each test,
 * connect starts the camera, initialises CameraSet, adds the device if the list lacks it, creates
 * the camera and waits until its meta client is alive. fromEdit opens EditDeviceActivity for the
 * device, clicks a button and builds the screen named by the intent that click started.
 * firmwareUpdate steps the update dialog through confirm, progress and result. The local waitFor
 * idles the main looper between polls so that UI work posted to it runs.
 */
package tw.com.synerix.uguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.camera.CameraStandIn;

/** Edit, then Advanced: the device's Wi-Fi and firmware update; the recording setting screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private CameraStandIn cam;

    @Before
    public void connect() throws Exception {
        cam = TestCamera.start();
        CameraSet.Initial(0, 4, 3000);
        // Adds the device only when it is missing, because it may be left from an earlier test and
        // connect is also called a second time within one test.
        if (DatabaseManager.Get(TestCamera.UID, 0) == null)
            DatabaseManager.Add(new DeviceInfo(0L, TestCamera.UID, "Door", TestCamera.UID, "admin", TestCamera.PASSWORD, "", 180, 0, null));
        CameraSet.CreateCamera(null, TestCamera.UID, 0, "admin", TestCamera.PASSWORD);
        // Waits for the meta client to be alive, so each test starts out connected.
        waitFor(() -> CameraSet.GetMetaClient(TestCamera.UID).IsAlive());
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), running the main looper's queued tasks
     * after each sleep; without the idle, results posted to the main thread would wait and the
     * condition would not change.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * An intent naming the class in package com.u.guard, carrying the test device's UID and
     * channel 0 for the device screens to read.
     */
    private static Intent device(Class<?> cls) {
        return new Intent().setClassName("com.u.guard", cls.getName())
                .putExtra("dev_uid", TestCamera.UID).putExtra("camera_channel", 0);
    }

    /** Edit, then one of its buttons: the screen that opens. */
    private static <T extends Activity> T fromEdit(int button, Class<T> cls) {
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, device(EditDeviceActivity.class)).setup().get();
        edit.findViewById(button).performClick();
        Intent it = shadowOf(edit).getNextStartedActivity();
        // The button's intent must pass channel 0 along; the default of -1 makes a missing extra
        // fail.
        assertEquals(0, it.getIntExtra("camera_channel", -1));
        return Robolectric.buildActivity(cls, it).setup().get();
    }

    private static AdvancedSettingActivity advanced() {
        return fromEdit(R.id.btnAdvanced, AdvancedSettingActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void wifiListsTheCamerasAccessPointsAndOkSetsTheChosenOne() throws Exception {
        AdvancedSettingActivity adv = advanced();
        adv.findViewById(R.id.btnWiFiSetting).performClick();
        WiFiSettingActivity wifi = Robolectric.buildActivity(WiFiSettingActivity.class, shadowOf(adv).getNextStartedActivity()).setup().get();
        Spinner ssid = wifi.findViewById(R.id.spinWiFiSSID);
        // Four access points are expected from the camera.
        waitFor(() -> ssid.getCount() == 4);
        // listed in reverse reply order
        assertEquals("Neighbour", ssid.getSelectedItem());
        // The security and signal fields follow the selected entry.
        assertEquals("WPA AES", text(wifi, R.id.txtWiFiSecurity));
        assertEquals("30%", text(wifi, R.id.txtWiFiSignal));

        // Index 2 of the reversed list; the looper is idled so the selection listener updates the
        // fields.
        ssid.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Office-5G", ssid.getSelectedItem());
        assertEquals("WPA2 TKIP", text(wifi, R.id.txtWiFiSecurity));
        wifi.findViewById(R.id.btnOK).performClick();
        assertFalse("a secured network needs a password", wifi.isFinishing());

        ((EditText) wifi.findViewById(R.id.edtWiFiPassword)).setText("secret12");
        wifi.findViewById(R.id.btnOK).performClick();
        assertTrue(wifi.isFinishing());
        // The camera reports the chosen network once the set-Wi-Fi command arrives.
        waitFor(() -> "Office-5G".equals(cam.getCurrentWifi(TestCamera.UID)));
        // Points the camera back to HomeNet directly through the tunnel, so the change does not
        // carry into later tests.
        CameraSet.GetTunnel(TestCamera.UID).SetWifi("HomeNet", "", 1, 6, 5000);
    }

    /** Confirms an update, waits for the camera's answer (1 accepted, 0 not) and ends the simulated progress. */
    private static AlertDialog firmwareUpdate(Activity a, int answer) throws Exception {
        a.findViewById(R.id.btnFWUpdate).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update firmware?", ((TextView) dlg.findViewById(R.id.textView_Confirm_Title)).getText());
        // Times the confirm click to show it returns without waiting for a camera answer.
        long clicked = System.currentTimeMillis();
        dlg.findViewById(R.id.btn_FWUpdate_Confirm).performClick();
        assertTrue("confirm does not wait for the camera", System.currentTimeMillis() - clicked < 1000);
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.FWUpdate_Download_layout).getVisibility());
        // the progress is simulated, one step every 6 s: see the first, then end it
        ProgressBar bar = dlg.findViewById(R.id.progressBar_FWUpdate_Download);
        // Waits for the first status text, which must match the bar's percentage.
        waitFor(() -> ((TextView) dlg.findViewById(R.id.textView_Download_Status)).length() > 0);
        assertTrue(((TextView) dlg.findViewById(R.id.textView_Download_Status)).getText().toString().equals(bar.getProgress() + "%"));
        // _FWUpdate_Resp and Download_Handler are private, so reflection reads the answer field
        // until it equals the expected value and then reaches the handler.
        Field resp = FWUpdateDialog.class.getDeclaredField("_FWUpdate_Resp");
        resp.setAccessible(true);
        waitFor(() -> { try { return resp.getInt(dlg) == answer; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        Field h = FWUpdateDialog.class.getDeclaredField("Download_Handler");
        h.setAccessible(true);
        ((android.os.Handler) h.get(dlg)).sendEmptyMessage(100);
        // Runs the posted message, so the result layout is shown before it is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.FWUpdate_Response_layout).getVisibility());
        return dlg;
    }

    @Test
    public void firmwareUpdateAsksTheCameraShowsProgressAndResultAndFinishLeaves() throws Exception {
        // A running MainActivity is needed because Finish on the result is expected to close it
        // too.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        connect(); // the device list was loaded from its file
        // The request count is taken first, so exactly one more proves the confirm sent one
        // request.
        int asked = cam.getFwUpdateRequests(TestCamera.UID);
        AdvancedSettingActivity adv = advanced();
        AlertDialog dlg = firmwareUpdate(adv, 1);
        assertEquals(asked + 1, cam.getFwUpdateRequests(TestCamera.UID));
        assertEquals("Update succeeded", ((TextView) dlg.findViewById(R.id.textView_Response_Title)).getText());
        dlg.findViewById(R.id.btn_Response_finish).performClick();
        assertTrue(main.isFinishing());
        assertTrue(adv.isFinishing());
    }

    @Test
    public void firmwareUpdateWithoutConnectionShowsFailureAndOkOnlyClosesTheDialog() throws Exception {
        // Removing the camera from CameraSet leaves the screen without a connection, so the answer
        // stays 0.
        CameraSet.Remove(TestCamera.UID, 0);
        // The screen is built straight from device(...) rather than through Edit.
        AlertDialog dlg = firmwareUpdate(Robolectric.buildActivity(AdvancedSettingActivity.class, device(AdvancedSettingActivity.class)).setup().get(), 0);
        assertEquals("Update failed", ((TextView) dlg.findViewById(R.id.textView_Response_Title)).getText());
        dlg.findViewById(R.id.btn_Response_finish).performClick();
        // OK on a failed update dismisses the dialog.
        assertFalse(dlg.isShowing());
    }

    @Test
    public void firmwareUpdateTheCameraDoesNotAnswerShowsFailure() throws Exception {
        // Stops the camera answering for 1032; the finally turns answering back on for later
        // tests.
        cam.setAnswering(TestCamera.UID, 1032, false);
        try {
            int asked = cam.getFwUpdateRequests(TestCamera.UID);
            AlertDialog dlg = firmwareUpdate(advanced(), 0);
            assertEquals("Update failed", ((TextView) dlg.findViewById(R.id.textView_Response_Title)).getText());
            // The request still reaches the camera; it only gets no reply.
            waitFor(() -> cam.getFwUpdateRequests(TestCamera.UID) == asked + 1);
            Thread.sleep(6500);    // the unanswered wait ends before another test reads the tunnel
        } finally {
            cam.setAnswering(TestCamera.UID, 1032, true);
        }
    }

    /** Ticks rows in the camera or day picker, then OK. */
    private static void pick(RecordingSetting rs, int button, int... rows) {
        // The camera and day pickers share one dialog layout, so the same list and OK ids serve
        // both.
        rs.findViewById(button).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ListView lst = dlg.findViewById(R.id.lstSelectCam);
        for (int row : rows)
            lst.performItemClick(lst.getAdapter().getView(row, null, lst), row, row);
        dlg.findViewById(R.id.btnSelectCamOk).performClick();
    }

    @Test
    public void recordingSettingPicksCamerasAndDaysAndWarnsOnMissingOrWrongChoices() {
        RecordingSetting rs = fromEdit(R.id.btnRecordingSetting, RecordingSetting.class);
        Spinner from = rs.findViewById(R.id.SpinFromTime), to = rs.findViewById(R.id.SpinEndTime);
        View add = rs.findViewById(R.id.btnAdd);
        add.performClick();
        assertEquals("Select a camera", ShadowToast.getTextOfLatestToast());
        pick(rs, R.id.btnSelectCamera, 0, 2);
        // Rows 0 and 2 read as 1, 3, numbered from one.
        assertEquals("1, 3", text(rs, R.id.txtSelectCamera));
        add.performClick();
        assertEquals("Select days", ShadowToast.getTextOfLatestToast());
        pick(rs, R.id.btnSelectWeek, 1, 5);
        assertEquals("Mon, Fri", text(rs, R.id.txtSelectWeek));

        // Index 8 in the start list and index 9 in the end list name the same time, so the two
        // lists are offset by one, as the next assert confirms.
        from.setSelection(8);
        to.setSelection(9);
        assertEquals(from.getSelectedItem(), to.getSelectedItem());
        add.performClick();
        assertEquals("Start equals end", ShadowToast.getTextOfLatestToast());
        // Delete also checks the times and shows its own toast for an end before the start.
        to.setSelection(5);
        rs.findViewById(R.id.btnDelete).performClick();
        assertEquals("End before start", ShadowToast.getTextOfLatestToast());
        // Index 18 in the end list is later than the start, so Add succeeds and the screen
        // finishes.
        to.setSelection(18);
        add.performClick();
        assertTrue(rs.isFinishing());
    }
}

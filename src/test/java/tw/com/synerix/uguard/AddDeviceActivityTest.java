/*
 * Drives AddDeviceActivity through its three ways of getting a UID: typing it in and pressing OK,
 * picking a LAN search result, and scanning a QR code with qr_codeActivity. setUp prepares the app
 * through MainActivityTest, opens MainActivity, selects its Menu.FIRST item and builds
 * AddDeviceActivity from the intent that this started, so every test works on an add screen opened
 * from a live main screen. The checks read the list through DatabaseManager, the saved file
 * through fileText and the main list rows through row.
 */
package tw.com.synerix.uguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.uguard.MainActivityTest.app;
import static tw.com.synerix.uguard.MainActivityTest.fileText;
import static tw.com.synerix.uguard.MainActivityTest.row;
import static tw.com.synerix.uguard.MainActivityTest.waitFor;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.camera.CameraStandIn;

/** Adding a camera: typed in (with the screen's checks), found by LAN search, or scanned. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    private MainActivity main;
    private AddDeviceActivity add;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.setUpApp();
        main = MainActivityTest.start(MainActivityTest.launcherIntent());
        main.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        // The add screen is built from the intent MainActivity actually sent, so any extras it
        // passes reach the screen.
        add = Robolectric.buildActivity(AddDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Types the three fields and presses OK; validation and saving happen within that click, so
     * callers check the outcome straight after.
     */
    private void fill(String uid, String password, String name) {
        ((EditText) add.findViewById(R.id.edtUID)).setText(uid);
        ((EditText) add.findViewById(R.id.edtSecurityCode)).setText(password);
        ((EditText) add.findViewById(R.id.edtNickName)).setText(name);
        add.findViewById(R.id.btnOK).performClick();
    }

    @Test
    public void aTwentyCharacterUidIsSavedListedAndConnected() throws Exception {
        CameraStandIn cam = TestCamera.start();
        fill(TestCamera.UID, TestCamera.PASSWORD, "Porch");

        // Finishing shows the input passed every check.
        assertTrue(add.isFinishing());
        assertEquals("Porch", DatabaseManager.Get(TestCamera.UID, 0).NickName);
        // The device reached the saved file as well as the list in memory.
        assertTrue(fileText().contains(TestCamera.UID));
        // Waits until the main list's first row shows the camera as Connected.
        waitFor("connected", () -> row(main, 0).equals("Porch | Connected"));
        // At least one session opened on the camera confirms the connection.
        assertTrue(cam.getSessionCount(TestCamera.UID) > 0);
    }

    @Test
    public void aShortUidGetsTheScreensMessageAndAKnownUidMainActivitysText() {
        // Six characters fail the UID check: only a toast appears, the screen stays open and
        // nothing is added.
        fill("ABC123", TestCamera.PASSWORD, "Porch");
        assertEquals(app().getString(R.string.tips_dev_uid_character), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(0, DatabaseManager.DataCount());

        // Adds the UID ahead of time, so the next OK finds it already present.
        DatabaseManager.Add(new DeviceInfo(0L, TestCamera.UID, "Porch", TestCamera.UID, "admin", TestCamera.PASSWORD, "", 180, 1, 0, null));
        fill(TestCamera.UID, TestCamera.PASSWORD, "Porch again");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The duplicate message comes in an alert dialog, and the stored nickname stays Porch.
        assertEquals(app().getString(R.string.main_add_camera_duplicated), shadowOf(alert).getMessage().toString());
        assertFalse(add.isFinishing());
        assertEquals("Porch", DatabaseManager.Get(TestCamera.UID, 0).NickName);
    }

    @Test
    public void lanSearchListsTheStandInsCamerasAndFillsTheUid() throws Exception {
        add.findViewById(R.id.btnSearch).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView results = dialog.findViewById(R.id.lstSearchResult);
        // Polls until the search dialog's list has at least one result.
        waitFor("search results", () -> results.getAdapter().getCount() > 0);

        // Refresh: the results shown stay as the list shows them until the new ones replace them
        int shown = results.getAdapter().getCount();
        View refresh = dialog.findViewById(R.id.btnRefresh);
        refresh.performClick();
        // After a short pause the count must still match the earlier one.
        Thread.sleep(300);
        assertEquals(shown, results.getAdapter().getCount());
        // Waits for the refresh button to be enabled again, which marks the new search as done.
        waitFor("search again", refresh::isEnabled);

        // Finds the row showing UID2 by rendering each item view; found stays -1 if no row
        // matches.
        int found = -1;
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            TextView uid = results.getAdapter().getView(i, null, results).findViewById(R.id.uid);
            if (uid.getText().toString().equals(TestCamera.UID2)) found = i;
        }
        assertTrue("stand-in's UID listed", found >= 0);
        // Clicking that row must copy its UID into the add screen's field.
        results.performItemClick(null, found, found);
        assertEquals(TestCamera.UID2, ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
    }

    @Test
    public void aScannedQrCodeFillsTheUid() throws Exception {
        // The scanner is built without an intent, yet its result is still expected in the add
        // screen's UID field.
        qr_codeActivity scanner = Robolectric.buildActivity(qr_codeActivity.class).setup().get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric does not create the surface by itself, so the callbacks are fired by hand to
        // make the scanner open its camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
        // _Camera is read by reflection to get the camera the scanner opened and its preview size.
        Camera camera = ReflectionHelpers.getField(scanner, "_Camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // an NV21 frame: the code drawn in the luminance plane, grey chroma
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // The code is a square the height of the preview, so it fits within the width whenever the
        // preview is at least as wide as it is tall.
        BitMatrix code = new QRCodeWriter().encode(TestCamera.UID, BarcodeFormat.QR_CODE, size.height, size.height);
        // Writes the luminance plane row by row: 0 (dark) where the code has a module, 255 (white)
        // elsewhere, including every column to the right of the code.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                frame[y * size.width + x] = (byte) (x < size.height && code.get(x, y) ? 0 : 255);
        // Delivers the frame as a preview frame; decoding it must finish the scanner and fill in
        // the UID.
        shadowOf(camera).invokePreviewCallback(frame);

        assertTrue(scanner.isFinishing());
        assertEquals(TestCamera.UID, ((EditText) add.findViewById(R.id.edtUID)).getText().toString());
    }
}

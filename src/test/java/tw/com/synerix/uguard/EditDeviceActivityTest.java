/*
 * Checks that editing the first device of the device list saves what was typed and renews the
 * camera connection only when something changed. setUp starts MainActivity with one saved device
 * named "Front door" and waits until its row reads Connected. It then keeps that device's
 * MetaClient.Client, so each test can tell from object identity whether the edit replaced the
 * connection. The edit helper opens EditDeviceActivity from row 0, types into one field and
 * presses OK. The tests then read the saved DeviceInfo, the device file, the latest toast and the
 * row text.
 */
package tw.com.synerix.uguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.synerix.uguard.MainActivityTest.app;
import static tw.com.synerix.uguard.MainActivityTest.fileText;
import static tw.com.synerix.uguard.MainActivityTest.row;
import static tw.com.synerix.uguard.MainActivityTest.waitFor;

import android.widget.EditText;

import com.torsavio.cloud.MetaClient;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Editing a camera from the device list: name and password saved, the connection renewed. */
@RunWith(RobolectricTestRunner.class)
public class EditDeviceActivityTest {

    private MainActivity main;
    /**
     * The client from before any edit; assertNotSame against it means the edit reconnected, and
     * assertSame means it did not.
     */
    private MetaClient.Client before;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.setUpApp("Front door");
        main = MainActivityTest.start(MainActivityTest.launcherIntent());
        // The row must read Connected before the client is taken, so the kept client belongs to an
        // established connection.
        waitFor("connected", () -> row(main, 0).equals("Front door | Connected"));
        before = CameraSet.GetMetaClient(TestCamera.UID);
    }

    private void edit(int field, String text) {
        // The device action that the next line expects to have started EditDeviceActivity, since
        // it builds that activity from the next started intent.
        MainActivityTest.deviceAction(main, 0, 0);
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(field)).setText(text);
        edit.findViewById(R.id.btnOK).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void anEditedNameIsSavedAndTheCameraReconnected() throws Exception {
        edit(R.id.edtNickName, "Back door");

        assertEquals(app().getString(R.string.tips_edit_camera_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("Back door", DatabaseManager.Get(TestCamera.UID, 0).NickName);
        assertTrue(fileText().contains("Back door"));
        // A different client object shows that the rename dropped the old connection and created a
        // new one.
        assertNotSame(before, CameraSet.GetMetaClient(TestCamera.UID));
        waitFor("reconnected", () -> row(main, 0).equals("Back door | Connected"));
    }

    @Test
    public void aPasswordFieldTappedButLeftEmptyKeepsThePassword() {
        MainActivityTest.deviceAction(main, 0, 0);
        EditDeviceActivity edit = Robolectric.buildActivity(EditDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        EditText password = edit.findViewById(R.id.edtSecurityCode);
        password.requestFocus();
        // The edit screen does not fill in the saved password, so pressing OK here submits an
        // empty field.
        assertEquals("", password.getText().toString());
        edit.findViewById(R.id.btnOK).performClick();

        assertEquals(TestCamera.PASSWORD, DatabaseManager.Get(TestCamera.UID, 0).View_Password);
        // The password is unchanged, so the connection must be the very same object.
        assertSame(before, CameraSet.GetMetaClient(TestCamera.UID));
    }

    @Test
    public void aWrongPasswordIsSavedAndTheListSaysSo() throws Exception {
        try {
            // A password the camera refuses, saved like any other.
            edit(R.id.edtSecurityCode, "000000");

            assertEquals("000000", DatabaseManager.Get(TestCamera.UID, 0).View_Password);
            assertTrue(fileText().contains("000000"));
            // The name stays "Front door" while the status follows the refused login.
            waitFor("refused", () -> row(main, 0).equals("Front door | Wrong password"));
        } finally {
            // Runs even when an assert fails, so the refused connection is not left in CameraSet
            // for later tests.
            CameraSet.Remove(TestCamera.UID, -1);
        }
    }
}

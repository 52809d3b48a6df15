package tw.com.synerix.uguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.torsavio.partial.IOTCPushMessageService2;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The README's start command (mvn -q test-compile exec:exec@launch; its name matches none of
 * Surefire's includes, so the test suite skips it). Under Robolectric it starts the app as
 * Android's launcher does (the MAIN/LAUNCHER activity of the manifest), lets the splash open the
 * device list, prints what the list shows and saves a picture of it to target/screenshots/main.png.
 * The camera is the stand-in the README starts before (iotc.port, default 36100). The app's storage
 * is new on every run, so when the list is empty the camera is added through the app's own add
 * screen, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    private static final String UID = "TESTUID0000000000001";
    private static final String PASSWORD = "123456";

    public static void main(String[] args) {
        // the push server the app registers with: the push stand-in's default port, unless given
        System.setProperty("push.host", System.getProperty("push.host", "127.0.0.1"));
        System.setProperty("push.tpns.url", System.getProperty("push.tpns.url", "http://127.0.0.1:8900/tpns/apns.php"));
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> first = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(first, launch).setup().get();
        System.out.println("Started " + first.getSimpleName() + ": " + ((TextView) splash.findViewById(R.id.splash)).getText().toString().replace('\n', ' '));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        MainActivity main = controller.get();
        ListView list = main.findViewById(R.id.lstCameraList);
        if (list.getCount() == 0) {
            System.out.println("No saved camera: adding " + UID + " through the add screen");
            find(main.getWindow().getDecorView(), main.getString(R.string.dialog_AddCamera)).performClick();
            controller.pause();
            AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            ((EditText) add.findViewById(R.id.edtUID)).setText(UID);
            ((EditText) add.findViewById(R.id.edtSecurityCode)).setText(PASSWORD);
            ((EditText) add.findViewById(R.id.edtNickName)).setText("Front door");
            add.findViewById(R.id.btnOK).performClick();
            controller.resume();
        }

        // the status line follows the connection; give it up to 15 s
        String connected = main.getString(R.string.main_status_connected);
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end && !connected.equals(status(list, 0)); Thread.sleep(100))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // GCMReceiver registers the camera with the push server once Firebase's token comes, whose
        // listener runs on the main looper: idle it until the requests have gone out, up to 5 s
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !pushSent(); Thread.sleep(100))
            shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + main.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++)
            System.out.println("  device " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.txtNickName)).getText() + " | " + status(list, i));

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots", "main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** The view that shows this text (an action bar button, for one). */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** A token was handed to the push service and none of its request threads is still running. */
    private static boolean pushSent() {
        if (IOTCPushMessageService2._GCMToken.isEmpty())
            return false;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof IOTCPushMessageService2.ThreadTPNS && thread.isAlive())
                return false;
        return true;
    }

    private static String status(ListView list, int row) {
        shadowOf(Looper.getMainLooper()).idle();
        View item = list.getChildAt(row);
        return item == null ? "" : ((TextView) item.findViewById(R.id.txtConnectStatus)).getText().toString();
    }
}

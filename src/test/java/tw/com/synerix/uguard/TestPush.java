package tw.com.synerix.uguard;

import android.os.Looper;

import com.torsavio.partial.IOTCPushMessageService;
import com.torsavio.partial.IOTCPushMessageService2;
import com.torsavio.partial.JPushMessageService;
import com.torsavio.partial.MarsPushMessageService2;

import java.util.Map;

import org.robolectric.Shadows;

import standin.push.PushStandIn;

/** The push server stand-in that the tests share: started once per test JVM on a free loopback port. */
public final class TestPush {
    private static PushStandIn _Server;
    public static String BASE;

    private TestPush() {
    }

    public static synchronized PushStandIn start() throws Exception {
        if (_Server == null) {
            _Server = PushStandIn.start(0);
            BASE = "http://127.0.0.1:" + _Server.getPort();
            System.setProperty("push.host", "127.0.0.1");
            System.setProperty("push.pushmsg.url", BASE + "/api/pushmsg?uuid=");
        }
        // the push classes read their settings once; point them here whenever they were loaded
        IOTCPushMessageService2._ServerURL = BASE + "/tpns/apns.php";
        IOTCPushMessageService._ServerURL = BASE + "/tpns/apns.php";
        MarsPushMessageService2.SetServerURL(BASE + "/tpns");
        JPushMessageService.SetServerURL(BASE + "/tpns");
        return _Server;
    }

    /** waitFor while running the main looper (where Firebase's task listeners run), up to 10 s. */
    public static Map<String, String> await(String... fieldValues) throws Exception {
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Map<String, String> r = _Server.waitFor(100, fieldValues);
            if (r != null)
                return r;
        }
        return null;
    }
}

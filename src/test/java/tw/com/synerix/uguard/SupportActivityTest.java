/*
 * Robolectric tests of SupportActivity in the default and Japanese locales. They check which panel
 * is visible, the version texts, and where each icon and its text lead. They also check that
 * SendmailActivity and FAQActivity finish during setup after starting a mail or web intent. The
 * helper opened clicks several views and asserts that each starts an intent equal to the one
 * before. The helper started builds an activity and returns what it started.
 */
package tw.com.synerix.uguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The support page: its two locale panels, each icon and text, and the mail and FAQ screens. */
@RunWith(RobolectricTestRunner.class)
public class SupportActivityTest {

    /** What clicking each of the views starts (the same for all of them). */
    private static Intent opened(Activity a, int... ids) {
        // filterEquals compares action, data, type, component, package and categories but not
        // extras. The returned intent is the last one clicked, which equals every earlier one;
        // with no ids the result is null.
        Intent first = null;
        for (int id : ids) {
            a.findViewById(id).performClick();
            Intent it = shadowOf(a).getNextStartedActivity();
            if (first != null)
                assertTrue(it.filterEquals(first));
            first = it;
        }
        return first;
    }

    private static Intent started(Class<? extends Activity> cls) {
        Activity a = Robolectric.buildActivity(cls).setup().get();
        // The activity must finish during setup, having only handed off to another screen.
        assertTrue(a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void englishPanelOpensMailWebsiteAndFaq() {
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llEn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llJap).getVisibility());
        assertEquals(SendmailActivity.class.getName(), opened(a, R.id.iconemail, R.id.txtemail).getComponent().getClassName());
        // Only the data string is checked for the website, not the component.
        assertEquals("http://www.vendor-site.example", opened(a, R.id.iconwebsite, R.id.txtwebsite).getDataString());
        assertEquals(FAQActivity.class.getName(), opened(a, R.id.iconfaqs, R.id.txtfaqs).getComponent().getClassName());

        Intent mail = started(SendmailActivity.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@vendor-site.example", mail.getDataString());
        Intent faq = started(FAQActivity.class);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://holdings-site.example/home_jp/support", faq.getDataString());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japanesePanelShowsTheVersionsAndOpensTheSupportPages() {
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.llEn).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llJap).getVisibility());
        assertEquals("VERSION:1.2.1.25", ((TextView) a.findViewById(R.id.txtVersion)).getText().toString());
        // The IOTC and AV version texts are compared with what the API classes report, not with
        // fixed strings.
        assertEquals(IOTCAPIs.GetVersion(), ((TextView) a.findViewById(R.id.txtIOTCAPIs)).getText().toString());
        assertEquals(AVAPIs.GetVersion(), ((TextView) a.findViewById(R.id.txtAVAPIs)).getText().toString());
        assertEquals("https://holdings-site.example/home_jp", opened(a, R.id.iv_support1, R.id.tv_support1).getDataString());
        assertEquals("https://holdings-site.example/home_jp/support", opened(a, R.id.iv_support2, R.id.tv_support2).getDataString());
    }
}

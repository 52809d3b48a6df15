/*
 * Shows the support screen and picks an English or Japanese content block from the default locale
 * string built by getLocaleLanguage. In the Japanese block it also fills in the app version and
 * the IOTCAPIs and AVAPIs version strings. onSupportButtonClicked maps each icon/label pair to the
 * mail screen, the FAQ screen or a browser intent. Nothing in this class registers that method as
 * a listener.
 */
package tw.com.synerix.uguard;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import java.util.Locale;

public class SupportActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_viewer);

        // getLocaleLanguage yields "language-COUNTRY", e.g. "ja-JP". The startsWith("ja") test
        // alone accepts every Japanese locale, including "ja-" when the country is empty.
        if (getLocaleLanguage().equals("ja-JP") ||
                getLocaleLanguage().equals("ja-CN") ||
                getLocaleLanguage().startsWith("ja") ||
                getLocaleLanguage().contains("ja-CN")) {

            findViewById(R.id.llEn).setVisibility(View.GONE);
            findViewById(R.id.llJap).setVisibility(View.VISIBLE);

            TextView pVersion = (TextView) findViewById(R.id.txtVersion); /// 顯示APP版號
            TextView pIOTCVersion = (TextView) findViewById(R.id.txtIOTCAPIs); /// 顯示IOTCAPIs版號
            TextView pAvVersion = (TextView) findViewById(R.id.txtAVAPIs); /// 顯示AVAPIs版號

            String spVersion = "";
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                spVersion = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package entry is rethrown unchecked, so onCreate fails instead of
                // showing an empty version.
                throw new RuntimeException(e);
            }

            pVersion.setText("VERSION:" + spVersion);
            pIOTCVersion.setText(IOTCAPIs.GetVersion());
            pAvVersion.setText(AVAPIs.GetVersion());
        } else {

            findViewById(R.id.llEn).setVisibility(View.VISIBLE);
            findViewById(R.id.llJap).setVisibility(View.GONE);
        }
    }

	@Override
    protected void onResume()
    {
		super.onResume();
    }
    
	public void onSupportButtonClicked(View v) {
        try {
            Intent intent = new Intent();
            // All three browser intents are built up front, but only the one matching the tapped
            // view is started.
            final Intent web = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.vendor-site.example"));
            final Intent en = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://holdings-site.example/home_jp"));
            final Intent fq = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://holdings-site.example/home_jp/support"));
            // Each case pairs an icon id with its text id, so tapping either view opens the same
            // target; an unmatched id does nothing.
            switch (v.getId()) {
                case R.id.iconemail:
                case R.id.txtemail:
                    intent.setClass(this, SendmailActivity.class);
                    startActivity(intent);
                    break;
                case R.id.txtwebsite:
                case R.id.iconwebsite:
                    startActivity(web);
                    break;
                case R.id.iconfaqs:
                case R.id.txtfaqs:
                    intent.setClass(this, FAQActivity.class);
                    startActivity(intent);
                    break;
                case R.id.tv_support1:
                case R.id.iv_support1:
                    startActivity(en);
                    break;
                case R.id.tv_support2:
                case R.id.iv_support2:
                    startActivity(fq);
                    break;
            }
        } catch (Exception e) {

        }
	}

    public String getLocaleLanguage() {
        try {
            Locale current = Locale.getDefault();
            // For example, a default locale of Japanese in Japan gives "ja-JP", and English with
            // no country gives "en-".
            return String.format("%s-%s", current.getLanguage(), current.getCountry());
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        // Reached only after an exception; "" matches none of the Japanese tests, so onCreate
        // shows the English block.
        return "";
    }
}

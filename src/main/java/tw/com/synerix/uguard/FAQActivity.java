package tw.com.synerix.uguard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;

/**
 * Opened by SupportActivity's FAQ icon and text: shows the FAQ page (the support page that
 * SupportActivity also links) in the browser, then closes.
 */
public class FAQActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://holdings-site.example/home_jp/support")));
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		finish();
	}
}

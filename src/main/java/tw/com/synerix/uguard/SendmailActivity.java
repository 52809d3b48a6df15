package tw.com.synerix.uguard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.Tools;

/**
 * Opened by SupportActivity's e-mail icon and text: hands a message to the support address to the
 * system's mail app, then closes.
 */
public class SendmailActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email))));
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
		finish();
	}
}

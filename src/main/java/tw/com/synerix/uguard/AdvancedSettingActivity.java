package tw.com.synerix.uguard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;

/**
 * Device settings opened by EditDeviceActivity's Advanced button (extras dev_uid and
 * camera_channel): the device's Wi-Fi, whose choice WiFiSettingActivity hands back through
 * ModifyWIFI, and the firmware update dialog.
 */
public class AdvancedSettingActivity extends AppCompatActivity {

	/** Read by WiFiSettingActivity's OK button. */
	public static AdvancedSettingActivity _this = null;

	private String _UID = "";
	private int _Channel = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			_this = this;
			setContentView(R.layout.advanced_setting);

			Bundle data = getIntent().getExtras();
			_UID = data.getString("dev_uid");
			_Channel = data.getInt("camera_channel");

			findViewById(R.id.btnWiFiSetting).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					WiFiSettingActivity.devUID = _UID;
					WiFiSettingActivity.devCH = _Channel;
					startActivity(new Intent(AdvancedSettingActivity.this, WiFiSettingActivity.class));
				}
			});

			findViewById(R.id.btnFWUpdate).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					new FWUpdateDialog(AdvancedSettingActivity.this, _UID).show();
				}
			});
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	/**
	 * Sends the chosen network to the device off the UI thread. GetWifiList gives no decoded SSID,
	 * so the SSID as listed is the one sent; decodedSsid is not used.
	 */
	public void ModifyWIFI(final String ssid, String decodedSsid, final String password, final int mode, final int enctype)
	{
		final P2PTunnel tunnel = CameraSet.GetTunnel(_UID);
		if (tunnel == null)
			return;

		new Tools.SafeThread(this, Tools.GetFunctionName(new Object(){}.getClass()))
		{
			public void Processor()
			{
				tunnel.SetWifi(ssid, password, mode, enctype, 5000);
			}
		}.start();
	}
}

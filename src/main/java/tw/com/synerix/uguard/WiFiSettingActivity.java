/*
 * Lets the user pick a Wi-Fi network reported by a device and enter its password, then passes the
 * choice to AdvancedSettingActivity._this.ModifyWIFI and closes. Callers set the static devUID and
 * devCH first. onResume looks up the device, gets its MetaClient and P2PTunnel from CameraSet, and
 * clicks Refresh. Refresh runs UpdateWifiList on a Tools.SafeThread behind a waiting dialog.
 * UpdateWifiList merges the tunnel's list into _WIFIList and rebuilds the spinner in the same
 * order, so the spinner listener and the OK button read _WIFIList by spinner position.
 */
package tw.com.synerix.uguard;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WiFiSettingActivity extends AppCompatActivity {
	
	/**
	 * While devUID is empty, onResume loads no device, opens no tunnel and fetches no list.
	 */
	public static String devUID = "";
	public static int devCH = 0;
	
	private DeviceInfo mDevice = null;
	private MetaClient.Client _Client = null;
	private P2PTunnel mTunnel = null;

	private Spinner spinWiFiSSID = null;
	private TextView txtWiFiSignal = null;
	private TextView txtWiFiSecurity = null;
	private EditText edtWiFiPassword = null;
	private CheckBox checkBox = null;
    private Button btnOK = null;
    private Button btnCancel = null;
    private Button btnRefresh = null;
    
	/**
	 * Spinner position i shows _WIFIList.get(i), because the adapter is rebuilt from this list in
	 * its own order.
	 */
	private ArrayList<JSONObject> _WIFIList = new ArrayList<JSONObject>();

	private boolean stopCheck = true;

	private AdapterView.OnItemSelectedListener spinWifiItemSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			try
			{
				// The bounds check skips a position that no longer matches the list.
				if (position >= 0 && position < _WIFIList.size())
				{
					JSONObject info = _WIFIList.get(position);
					int enctype = info.optInt("enctype", -1);
					// enctype indexes P2PCommand.AVIOTC_WIFIAPENC_DESCRIPTION directly; a missing
					// enctype (-1) shows "Unknown", and an index past the array throws into the
					// catch below.
					txtWiFiSecurity.setText(enctype >= 0 ? P2PCommand.AVIOTC_WIFIAPENC_DESCRIPTION[enctype] : "Unknown");
					txtWiFiSignal.setText(info.optInt("signal", 0) + "%");
				}
			}
			catch (Exception e)
			{
				Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};
	
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
    	public void onClick(View view) {
			// Without a tunnel no list was fetched, so there is nothing to submit.
			if (mTunnel == null)
				return;

    		try
    		{
				if (_WIFIList == null)
					return;

				String cred = edtWiFiPassword.getText().toString();
				int wifiIndex = spinWiFiSSID != null ? spinWiFiSSID.getSelectedItemPosition() : -1;
	    		JSONObject info = _WIFIList.get(wifiIndex);
	    		// An enctype of 2 or more requires a non-empty password; for enctype 0 or 1 an
	    		// empty password is passed on.
	    		if (info.optInt("enctype", -1) >= 2 && cred.length() <= 0)
	    			return;

				if (info == null)
					return;

				String ssid = info.optString("ssid", "");
	    		if (ssid.length() < 0)
	    			return;

	    		// Missing JSON keys fall back to "" for strings and -1 for mode and enctype.
	    		AdvancedSettingActivity._this.ModifyWIFI(ssid,
	    				info.optString("decoded_ssid", ""),
	    				cred,
	    				info.optInt("mode", -1),
	    				info.optInt("enctype", -1));

	    		// The screen closes only if ModifyWIFI returns without throwing; otherwise the
	    		// catch logs the exception and the form stays open.
	    		finish();
    		}
    		catch (Exception e)
    		{
    			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    		}
    	}
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
    	public void onClick(View view) {
    		finish();
    	}
    };
    
    private View.OnClickListener btnRefreshOnClickListener = new View.OnClickListener() {
    	public void onClick(View view) {
    		try
    		{
				// Refresh stays disabled until PostProcessorUI re-enables it and closes the
				// dialog, which keeps a second fetch from starting alongside the first.
				btnRefresh.setEnabled(false);
				Tools.ShowWaitingDialog(WiFiSettingActivity.this, "", getText(R.string.tips_wifi_retrieving).toString());

				Tools.SafeThread thWiFiList = new Tools.SafeThread(WiFiSettingActivity.this, Tools.GetFunctionName(new Object(){}.getClass()))
				{
					public void Processor()
					{
						// The 5000 ms value is passed straight to P2PTunnel.GetWifiList as its
						// timeout.
						UpdateWifiList(5000);
					}

					public void PostProcessorUI()
					{
						btnRefresh.setEnabled(true);
						Tools.CloseWaitingDialog();
					}
				};

				thWiFiList.start();
    		}
    		catch (Exception e)
    		{
    			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
    		}
    	}
    };
    
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
	    	setTitle(getText(R.string.dialog_WiFiSetting));
			// The screen stays on while the user waits on the list fetch or types a password.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			setContentView(R.layout.manage_device_wifi);

			btnOK = (Button) findViewById(R.id.btnOK);
			btnCancel = (Button) findViewById(R.id.btnCancel);
			btnRefresh = (Button) findViewById(R.id.btnRefresh);

			spinWiFiSSID = (Spinner) findViewById(R.id.spinWiFiSSID);
			txtWiFiSignal = (TextView) findViewById(R.id.txtWiFiSignal);
			txtWiFiSecurity = (TextView) findViewById(R.id.txtWiFiSecurity);
			edtWiFiPassword = (EditText) findViewById(R.id.edtWiFiPassword);
			checkBox = (CheckBox) findViewById(R.id.chbShowHiddenPassword);

			// 5 dp is converted to pixels for the checkbox's left padding, e.g. density 2.0 adds
			// 10 px.
			float scale = getResources().getDisplayMetrics().density;
			checkBox.setPadding(checkBox.getPaddingLeft() + (int) (5f * scale),
					checkBox.getPaddingTop(),
					checkBox.getPaddingRight(),
					checkBox.getPaddingBottom());

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Checked shows the password as plain text; unchecked masks it again.
					edtWiFiPassword.setTransformationMethod(isChecked ?
							HideReturnsTransformationMethod.getInstance() :
							PasswordTransformationMethod.getInstance());
				}
			});

			btnOK.setOnClickListener(btnOKOnClickListener);
			btnCancel.setOnClickListener(btnCancelOnClickListener);
			btnRefresh.setOnClickListener(btnRefreshOnClickListener);

			spinWiFiSSID.setOnItemSelectedListener(spinWifiItemSelectedListener);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

    @Override
	protected void onStart()
    {
        super.onStart();
    }
	
    @Override
    protected void onStop()
    {
		try
		{
			stopCheck = true;

			super.onStop();
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
    }

    @Override
    protected void onResume()
    {
		try
		{
	    	super.onResume();

            if (devUID.length() > 0)
            {
                mDevice = DatabaseManager.Get(devUID, devCH);
                InitClient();
                // The list is refetched on every resume, including a return from another screen.
                btnRefresh.performClick();
            }
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
    }

	private void InitClient()
	{
		try
		{
			// Early returns leave mTunnel at its previous value, which is null on the first run.
			if (mDevice == null)
				return;

			_Client = CameraSet.GetMetaClient(mDevice.UID);
			if (_Client == null)
				return;

			mTunnel = CameraSet.GetTunnel(_Client);
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}
	}

	private JSONArray UpdateWifiList(int timeout)
	{
		JSONArray array = null;

		try
		{
			if (mTunnel == null)
				return null;

			// A null result from Tools.IsNetworkAvailable ends the fetch before the spinner is
			// touched.
			if (Tools.IsNetworkAvailable(this) == null)
				return null;

			// This method runs on the worker thread, so clearing the adapter is posted to the UI
			// thread and happens asynchronously.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (spinWiFiSSID != null)
							spinWiFiSSID.setAdapter(null);
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {
						}.getClass());
					}
				}
			});

			array = mTunnel.GetWifiList(timeout);
			if (array != null)
			{
				// Old entries are cleared only when the new array is non-empty. An empty result
				// therefore falls through to rebuild the spinner from the previous list.
				if (array.length() > 0)
					_WIFIList.clear();

	        	for (int i = 0; i < array.length(); i++)
	        	{
                    JSONObject jObj = array.getJSONObject(i);
	        		// Entries with an empty ssid are dropped. With a response of [A, B, A], the
	        		// list becomes [B, A]: the first A is kept, and the spinner order is the
	        		// reverse of arrival.
	        		String ssid = jObj.optString("ssid", "");
	        		jObj.optInt("signal", 0);

                    // Newer entries go to the front; duplicate SSIDs are skipped
                    if (ssid.length() > 0)
					{
						boolean isExist = false;
						for (int j = 0; j < _WIFIList.size(); j++)
						{
							if (_WIFIList.get(j).optString("ssid", "").equals(ssid))
							{
								isExist = true;
								break;
							}
						}

						if (!isExist)
							_WIFIList.add(0, jObj);
					}
	        	}
			}

			// The adapter is rebuilt only when entries exist, so the spinner stays empty after a
			// fetch that leaves the list empty.
			if (_WIFIList.size() > 0)
		        runOnUiThread(new Runnable() {
 		            @Override
 		            public void run() {
 		            	try {
 			            	// The SSID array is built on the UI thread from _WIFIList as it stands
 			            	// when the runnable runs.
 			            	String[] ssids = new String [_WIFIList.size()];
 			            	for (int i = 0; i < _WIFIList.size(); i++)
 				        		ssids[i] = _WIFIList.get(i).optString("ssid", "");

 			                ArrayAdapter<String> adp = new ArrayAdapter<String>(WiFiSettingActivity.this, android.R.layout.simple_spinner_item, ssids);
 			                adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
 			                adp.notifyDataSetChanged();
 			                spinWiFiSSID.setAdapter(adp);
 			        		// Selecting position 0 (the most recently added SSID) fires the
 			        		// spinner listener, which fills in the signal and security labels.
 			        		spinWiFiSSID.setSelection(0);
 		            	} catch(Exception e) {
 							Tools.ExceptionMsgPrintOut(e, new Object() {
 							}.getClass());
 		            	}
 		            }
		        });
		}
		catch (Exception e)
		{
			Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
		}

		// Returns the raw tunnel array, or null when there was no tunnel, no network or an
		// exception. The Refresh thread ignores this value.
		return array;
	}
}

/*
 * Screen for adding a camera: the user supplies a 20-character UID, a security code and a name,
 * then confirms. The UID can be typed, scanned through a QR activity (started once camera
 * permission is granted) or picked from a LAN search dialog. The search fills the shared
 * listDevices on a worker thread's UI callback, and an adapter displays that list. UpdateQRCode
 * keeps the UID in _DeviceUID and writes it into the field, and onResume calls it again. OK
 * validates the fields and passes a DeviceInfo to MainActivity.AddDevice, closing the screen only
 * when that call returns "true".
 */
package tw.com.synerix.uguard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DeviceInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 摄像机添加界面
 *
 */
public class AddDeviceActivity extends AppCompatActivity {
	/**
	 * Request code sent with the scanner intent; both launch paths, the button and the permission
	 * callback, use it.
	 */
	public static final int REQUEST_CODE_GETUID_BY_SCAN_BARCODE = 0;
	/**
	 * Set in onCreate to the newest instance; UpdateQRCode writes the UID field through it and
	 * ShowAlert builds its dialog on it.
	 */
	public static AddDeviceActivity _this;// 自己的实例
	private Button btnScan;
	private Button btnOK;
	private Button btnCancel;
	private Button btnSearch;
	private EditText edtUID;
	private EditText edtSecurityCode;
	private EditText edtName;

	/**
	 * Read by the adapter for count and items and by the item click by position; only
	 * PostProcessorUI changes its contents, on the UI thread.
	 */
	private ArrayList<SearchResult> listDevices = new ArrayList<SearchResult>();

	private IntentFilter filter;

	/**
	 * onRequestPermissionsResult acts only on results carrying this code.
	 */
	private final static int REQUEST_PERMISSION_CAMERA_CODE = 3;
	/**
	 * Rebuilt on every Search click; DoSearchCamera and PostProcessorUI look up the progress bar,
	 * Refresh button and list inside whichever dialog it holds then.
	 */
	private AlertDialog _dlgSearchByLan = null;
	/**
	 * Starts empty, so the first onResume hands "" to UpdateQRCode, which returns before touching
	 * the UID field.
	 */
	private String _DeviceUID = "";// 用于存放获取到的UID

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.setTitle(getText(R.string.dialog_AddCamera));

			setContentView(R.layout.add_device);
			_this = this;
			filter = new IntentFilter();
			filter.addAction(AddDeviceActivity.class.getName());

			edtUID = (EditText) this.findViewById(R.id.edtUID);
			edtSecurityCode = (EditText) this.findViewById(R.id.edtSecurityCode);
			edtName = (EditText) this.findViewById(R.id.edtNickName);

			edtUID.setTextColor(Color.BLACK);
			edtSecurityCode.setTextColor(Color.BLACK);
			edtName.setTextColor(Color.BLACK);

			btnScan = (Button) this.findViewById(R.id.btnScan);
			btnScan.setOnClickListener(btnScanClickListener);

			btnSearch = (Button) this.findViewById(R.id.btnSearch);
			btnSearch.setOnClickListener(btnSearchOnClickListener);

			btnOK = (Button) this.findViewById(R.id.btnOK);
			btnOK.setOnClickListener(btnOKOnClickListener);

			btnCancel = (Button) this.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(btnCancelOnClickListener);

			// Keeps the keyboard closed when the screen opens, even though it starts on edit
			// fields.
			this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} catch (Exception e) {
			// Each catch passes the class of an anonymous object created in place, whose enclosing
			// method is the one that failed.
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			UpdateQRCode(_DeviceUID);// 刷新扫描到的设备UID
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * 当设备的配置发现改变时调用此函数
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * 二维码扫描时，更新UID
	 * 保证只扫描到字母和数字
	 */
	public void UpdateQRCode(String DeviceUID) {
		try {
			// Stored before the length check, so a null or short value also replaces the earlier
			// one, and later resumes return early with it too.
			_DeviceUID = DeviceUID;
			if (DeviceUID == null || DeviceUID.length() < 20) {
				return;//数据长度小于20不合法，直接返回
			}
			//大于20位时，只保留大写字母和数字
			if(_DeviceUID.length() > 20)
			{
				String _ReadDeviceUID = "";
				for (int i = 0; i < _DeviceUID.length(); i++) {
					if(_DeviceUID.substring(i,i + 1).matches("[A-Z0-9]{1}"))
					{
						_ReadDeviceUID = _ReadDeviceUID + _DeviceUID.substring(i,i + 1);
					}
				}
				_DeviceUID = _ReadDeviceUID;
			}
			Tools.Log_2.Print(2, "UpdateQRCode : " + _DeviceUID);

			// Writes through the static instance, not this one.
			if (AddDeviceActivity._this != null) {
				AddDeviceActivity._this.edtUID.setText(_DeviceUID);
				AddDeviceActivity._this.edtUID.invalidate();
				AddDeviceActivity._this.edtSecurityCode.requestFocus();// 光标移到安全码输入框
				Tools.Log_2
						.Print(2,
								"Refresh QRCode : " + _DeviceUID);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	private View.OnClickListener btnScanClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				//检查摄像头权限
				if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					//如果没有权限的话，就弹出提示框，要求授权
					ActivityCompat.requestPermissions(AddDeviceActivity.this, new String[]{Manifest.permission.CAMERA},
							REQUEST_PERMISSION_CAMERA_CODE);
				}else {
					startActivityForResult(new Intent(AddDeviceActivity.this, qr_codeActivity.class), REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
				}

			}
			catch (Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
		}
	};
	private View.OnClickListener btnSearchOnClickListener = new View.OnClickListener() {
		// Needs _dlgSearchByLan to be built already; it is called only from the Search click,
		// after the dialog is created, and from its Refresh button. Refresh stays disabled until
		// PostProcessorUI runs, so searches do not overlap from that button.
		public void DoSearchCamera()
		{
			ProgressBar pb = (ProgressBar) AddDeviceActivity.this._dlgSearchByLan
					.findViewById(R.id.pbLanSearch);
			Button btn = (Button) AddDeviceActivity.this._dlgSearchByLan
					.findViewById(R.id.btnRefresh);
			if (pb != null) {
				pb.setVisibility(View.VISIBLE);
			}
			if (btn != null) {
				btn.setEnabled(false);
			}
			new Tools.SafeThread(AddDeviceActivity.this,Tools.GetFunctionName(new Object() {
    		}.getClass())) {
				// Results are gathered here on the worker thread. The list the adapter reads is
				// replaced only in PostProcessorUI, on the UI thread, where the adapter is notified.
				private final ArrayList<SearchResult> found = new ArrayList<SearchResult>();

				public void Processor() {
					try {
						// Searches the LAN for up to 3000 ms. A null result leaves the list empty.
						JSONArray results = CameraSet.SearchByLan(3000);
						if (results != null) {
							Tools.Log_2.Print(2,
									"Search camera SUCCESS : " + results);

							for(int i = 0; i < results.length(); i++)
							{
								JSONObject mJson = results.getJSONObject(i);
								String name = mJson.optString("name", "");
								String uid = mJson.optString("uid", "");
								String ipaddr = mJson.optString("ipaddr", "");
								int port = mJson.optInt("port", 0);
								// Entries whose uid is not exactly 20 characters are dropped. Name
								// and port are read, but SearchResult keeps only the UID and IP.
								if(uid.length() == 20) {
									found.add(new SearchResult(uid, ipaddr, port));
								}
							}
						}
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}

				public void PostProcessorUI() {
					// The contents are replaced in place, not the reference, because the adapter
					// and item click read this field.
					AddDeviceActivity.this.listDevices.clear();
					AddDeviceActivity.this.listDevices.addAll(found);
					ListView lstSearchResult = (ListView) AddDeviceActivity.this._dlgSearchByLan.findViewById(R.id.lstSearchResult);
					ProgressBar pb = (ProgressBar) AddDeviceActivity.this._dlgSearchByLan
							.findViewById(R.id.pbLanSearch);
					Button btn = (Button) AddDeviceActivity.this._dlgSearchByLan
							.findViewById(R.id.btnRefresh);
					if (btn != null) {
						btn.setEnabled(true);
					}
					if (pb != null) {
						pb.setVisibility(View.GONE);
					}
					if (lstSearchResult != null) {
						if (lstSearchResult.getAdapter() != null) {
							((SearchResultListAdapter) lstSearchResult
									.getAdapter()).notifyDataSetChanged();
						}
					}
				}
			}.start();
		}
		@Override
		public void onClick(View arg0) {
			try {

				// Each click builds a fresh dialog and adapter. listDevices still holds the
				// previous results, so they show until the new search posts.
				_dlgSearchByLan = null;
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AddDeviceActivity.this, R.style.HoloAlertDialog));
				_dlgSearchByLan = builder.create();
				_dlgSearchByLan
						.setTitle(getText(R.string.dialog_LanSearch));
				_dlgSearchByLan
						.setIcon(android.R.drawable.ic_menu_more);
				LayoutInflater inflater = _dlgSearchByLan.getLayoutInflater();
				View view = inflater.inflate(R.layout.search_device, null);
				_dlgSearchByLan.setView(view);

				ProgressBar pb = (ProgressBar) view
						.findViewById(R.id.pbLanSearch);
				ListView lstSearchResult = (ListView) view
						.findViewById(R.id.lstSearchResult);
				Button btn = (Button) view.findViewById(R.id.btnRefresh);

				LayoutInflater inflater_list = _dlgSearchByLan.getLayoutInflater();
				lstSearchResult
						.setAdapter(new SearchResultListAdapter(inflater_list));
				lstSearchResult
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								try {
									// The position indexes listDevices directly; this holds
									// because the adapter's count is that list's size.
									SearchResult device = AddDeviceActivity.this.listDevices
											.get(position);
									edtUID.setText(device.UID);
									// Only the UID field is filled; name and security code are
									// left to the user.
									_dlgSearchByLan.dismiss();
								} catch (Exception e) {

									Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
								}
							}
						});
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						try {
							DoSearchCamera();
						} catch (Exception e) {
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
					}
				});
				// Shown before searching so the progress bar that DoSearchCamera reveals is
				// visible.
				_dlgSearchByLan.show();
				DoSearchCamera();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
		}
	};
	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				String error = "";
				String name = edtName.getText().toString().trim();
				String uid = edtUID.getText().toString().trim();
				String security = edtSecurityCode.getText().toString().trim();
				// The checks run in order and each overwrites error, so only the last failure is
				// shown. For example, with an empty name and an empty security code the toast
				// shows the security-code tip. An empty UID also fails the length-20 check, so the
				// character tip replaces the empty-UID tip.
				if (name.length() == 0) {
					error = getString(R.string.tips_camera_name);
				}
				if (uid.length() == 0) {
					error = getString(R.string.tips_dev_uid);
				}
				if (uid.length() != 20) {
					error = getString(R.string.tips_dev_uid_character);
				}
				if (security.length() == 0) {
					error = getString(R.string.tips_dev_security_code);
				}

				if (error.length() > 0) {
					Toast.makeText(AddDeviceActivity.this, error, Toast.LENGTH_SHORT).show();
					return;
				}

				// The UID fills two of the constructor's slots, with a fixed "admin" and the
				// entered security code; the other arguments are constants.
				DeviceInfo dev = new DeviceInfo(0L, uid, name, uid, "admin", security, "", 180, 1, 0, null);
				String ret = MainActivity.AddDevice(dev);
				// The result is compared case-insensitively with "true". Any other string is taken
				// as the failure text and shown in the alert, leaving the screen open.
				if (ret.toLowerCase().equals("true")) {
					Tools.HideSoftKeyboard(edtSecurityCode);
					finish();
				} else {
					ShowAlert(getText(R.string.tips_warning), ret, getString(R.string.ok));
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
		}
	};
	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			try {
				finish();
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
		}
	};




	/**
	 * 显示警告窗口
	 */
	public void ShowAlert(CharSequence title, CharSequence message,
			CharSequence positive) {
		try {

			// Built on the static instance rather than on the receiver.
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(_this);
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton(positive,
					new DialogInterface.OnClickListener() {
						// No action: the button only closes the dialog.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * True only when external storage reports itself mounted.
	 */
	private boolean isSDCardValid() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * The port passed to the constructor is not stored.
	 */
	private class SearchResult {

		public String UID;
		public String IP;

		public SearchResult(String uid, String ip, int port) {
			UID = uid;
			IP = ip;
		}
	}

	private class SearchResultListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public SearchResultListAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return AddDeviceActivity.this.listDevices.size();
		}

		@Override
		public Object getItem(int index) {
			return AddDeviceActivity.this.listDevices.get(index);
		}

		/**
		 * The position doubles as the item id.
		 */
		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				SearchResult device = (SearchResult) this.getItem(position);
				ViewHolder holder;
				// Inflates a row only when none is recycled; a recycled row brings its ViewHolder
				// back through its tag, so findViewById runs once per row.
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.search_device_result, null);
					holder = new ViewHolder();
					holder.uid = (TextView) convertView.findViewById(R.id.uid);
					holder.ip = (TextView) convertView.findViewById(R.id.ip);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.uid.setText(device.UID);
				holder.ip.setText(device.IP);
				return convertView;
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			}
			// Reached only after an exception, with no row view returned.
			return null;
		}

		public final class ViewHolder {
			public TextView uid;

			public TextView ip;
		}
	}

	/**
	 * 摄像头权限申请结果，获准后打开扫码界面
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (REQUEST_PERMISSION_CAMERA_CODE == requestCode) {
			try {
				// Only the first result is checked, since one permission is requested. If the
				// array is empty, the exception is caught and nothing opens; a denial also leaves
				// the screen unchanged.
				boolean permissionsAllGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if(permissionsAllGranted){
					startActivityForResult(new Intent(this, qr_codeActivity.class), REQUEST_CODE_GETUID_BY_SCAN_BARCODE);
				}

			} catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
		}
	}

	@Override
	protected void onDestroy() {
		try
		{
			super.onDestroy();
		}
		catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}
}

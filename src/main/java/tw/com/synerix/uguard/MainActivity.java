/*
 * Keeps the saved device list on screen and in step with the device file, the camera clients and
 * the push registration. FastInitial must run first, and onCreate calls it itself when it has not
 * run. It loads the file, registers each device for push, and sets the static paths and context
 * that the other static methods use. onCreate then creates a camera client for each saved device.
 * While the screen is in front, a task redraws the rows every second so that their status text
 * follows the tunnels. Adding, updating and deleting a device write the file at once and refresh
 * the list on the UI thread.
 */
package tw.com.synerix.uguard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import java.io.File;

/**
 * The device list: the saved devices (DatabaseManager, kept as a JSON file in the app's files
 * folder) with name, connection status and snapshot, one camera client each (CameraSet), and the
 * screens reached from here: live view (tap), edit, events and delete (long press), add and
 * support (menu).
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no list screen exists;
	 * RefreshList and ExitThisPage check for that before using it.
	 */
	public static MainActivity _this = null;
	// Set by SplashScreenActivity for a push launch: Login 1 opens that device's live view once.
	// The channel is 1-based; 255 means unknown.
	public static int _PushMsg_Login = 0;
	public static String _PushMsg_UID = "";
	public static int _PushMsg_Channel = 255;
	public static String _SaveImageDir = "";
	/**
	 * Null until FastInitial has run; onCreate uses this to tell whether the splash ran.
	 */
	private static String _DeviceFile = null;
	/**
	 * The application context, so strings can be read without holding an activity;
	 * GetConnectStatus and AddDevice need FastInitial to have set it.
	 */
	private static Context _Context = null;

	private static final int MENU_ADD_CAMERA = Menu.FIRST;
	private static final int MENU_SUPPORT = Menu.FIRST + 1;

	/**
	 * Created with the activity on the main thread, so the refresh task runs there too.
	 */
	private final Handler _Handler = new Handler();
	// The connection status changes by itself, so the rows are redrawn every second while shown.
	private final Runnable _RefreshTask = new Runnable() {
		@Override
		public void run() {
			_Adapter.notifyDataSetChanged();
			// Reschedules itself; onPause removes it, which ends the loop.
			_Handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Loads the device file and prepares the snapshot folder; runs before MainActivity exists.
	 */
	public static void FastInitial(Context context, String pushUID) {
		try {
			_Context = context.getApplicationContext();
			_DeviceFile = new File(context.getFilesDir(), "DeviceInfo.json").getAbsolutePath();
			File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Snapshot");
			dir.mkdirs();
			_SaveImageDir = dir.getAbsolutePath();
			// Devices must be loaded before the loop below and before any list is drawn, because
			// the adapter reads DatabaseManager directly.
			DatabaseManager.LoadData(_DeviceFile);
			Tools.Log_2.Print(2, "FastInitial : " + DatabaseManager.DataCount() + " devices; push UID : " + pushUID);
			for (int i = 0; i < DatabaseManager.DataCount(); i++) {
				RegistryDevice((DeviceInfo) DatabaseManager.Get(i));
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	/**
	 * Returns "true", or the message to show.
	 */
	public static String AddDevice(DeviceInfo dev) {
		try {
			// Add gives false for a device that is already saved; this returns the duplicate
			// message and nothing is written.
			if (!DatabaseManager.Add(dev)) {
				return _Context.getString(R.string.main_add_camera_duplicated);
			}
			// Written to the file before the camera is created, so the device is kept even if
			// creating its client throws.
			DatabaseManager.SaveData(_DeviceFile);
			CameraSet.CreateCamera(_this, dev.UID, dev.ChannelIndex, dev.View_Account, dev.View_Password);
			RegistryDevice(dev);
			RefreshList();
			return "true";
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			// The exception text is returned, so callers must compare the result with "true"
			// rather than test for empty.
			return e.toString();
		}
	}

	/**
	 * Saves the device; may be called from a worker thread.
	 */
	public static void UpdateDevice(DeviceInfo dev) {
		try {
			DatabaseManager.Update(dev);
			DatabaseManager.SaveData(_DeviceFile);
			RefreshList();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	public static void ResetAllCamera() {
		try {
			for (int i = 0; i < DatabaseManager.DataCount(); i++) {
				DeviceInfo dev = (DeviceInfo) DatabaseManager.Get(i);
				CameraSet.CreateCamera(_this, dev.UID, dev.ChannelIndex, dev.View_Account, dev.View_Password);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	public void DestroyConnection(String uid) {
		CameraSet.Remove(uid, -1);
	}

	public static String GetConnectStatus(P2PTunnel tunnel, int ch) {
		int text = R.string.main_status_offline;
		if (tunnel != null) {
			// Three live states share the connected text. A state not listed shows disconnected,
			// and a null tunnel shows offline. For example, Retrieving reads as connected.
			switch (tunnel.GetConnectStatus(ch)) {
				case P2PTunnel.ConnectStatus.Connected:
				case P2PTunnel.ConnectStatus.Retrieving:
				case P2PTunnel.ConnectStatus.Streaming: text = R.string.main_status_connected; break;
				case P2PTunnel.ConnectStatus.Connecting: text = R.string.main_status_connecting; break;
				case P2PTunnel.ConnectStatus.WrongPassword: text = R.string.main_status_wrong_password; break;
				case P2PTunnel.ConnectStatus.Offline: text = R.string.main_status_offline; break;
				case P2PTunnel.ConnectStatus.SessionFail: text = R.string.main_status_session_failed; break;
				case P2PTunnel.ConnectStatus.MaxSession: text = R.string.main_status_max_sessions; break;
				default: text = R.string.main_status_disconnected; break;
			}
		}
		return _Context.getString(text);
	}

	/**
	 * Saves, closes every camera and this page (after a firmware update, or Back). After a firmware
	 * update the Advanced screen (over Edit) is on top: finishAffinity closes it and those under it.
	 */
	public static void ExitThisPage() {
		try {
			// Saves before closing the cameras and the screens, so the file is written even if a
			// later step throws.
			DatabaseManager.SaveData(_DeviceFile);
			CameraSet.Finish();
			if (_this != null) {
				_this.finish();
			}
			if (AdvancedSettingActivity._this != null) {
				AdvancedSettingActivity._this.finishAffinity();
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// Set before ResetAllCamera, which hands _this to each camera it creates.
			_this = this;
			setContentView(R.layout.main);
			// Started again by the system after the process was gone: the splash did not run.
			if (_DeviceFile == null) {
				FastInitial(getApplicationContext(), "");
			}

			ListView lstCameraList = (ListView) findViewById(R.id.lstCameraList);
			// Rows are DatabaseManager's entries in its own order, so a row's position is also its
			// index for Get in the click handlers.
			lstCameraList.setAdapter(_Adapter);
			lstCameraList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DeviceInfo dev = (DeviceInfo) DatabaseManager.Get(position);
					OpenDevice(LiveViewActivity.class, dev.UID, dev.ChannelIndex);
				}
			});
			lstCameraList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					ShowDeviceActions((DeviceInfo) DatabaseManager.Get(position));
					return true;
				}
			});
			ResetAllCamera();
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	protected void onResume() {
		try {
			super.onResume();
			// Starts the once-a-second redraw, with the first run straight away.
			_Handler.post(_RefreshTask);
			if (_PushMsg_Login == 1) {
				// Cleared before the lookup, so a push opens at most one live view, even when no
				// device matches.
				_PushMsg_Login = 0;
				// Push channel 3 becomes index 2. 255 becomes -1, and then the device's own
				// channel is opened.
				int ch = (_PushMsg_Channel == 255) ? -1 : _PushMsg_Channel - 1;
				DeviceInfo dev = DatabaseManager.Get(_PushMsg_UID, ch);
				if (dev != null) {
					OpenDevice(LiveViewActivity.class, dev.UID, ch < 0 ? dev.ChannelIndex : ch);
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}

	@Override
	protected void onPause() {
		// Without this, the task would keep redrawing, and the Handler would keep the activity
		// alive after it left the screen.
		_Handler.removeCallbacks(_RefreshTask);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it is still this screen, so a newer MainActivity that has already set
		// _this keeps it.
		if (_this == this) {
			_this = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back saves and closes every camera before super handles the key.
			ExitThisPage();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_ADD_CAMERA, Menu.NONE, R.string.dialog_AddCamera).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_SUPPORT, Menu.NONE, R.string.main_support).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADD_CAMERA) {
			startActivity(new Intent(this, AddDeviceActivity.class));
		} else if (item.getItemId() == MENU_SUPPORT) {
			startActivity(new Intent(this, SupportActivity.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void OpenDevice(Class<?> screen, String uid, int ch) {
		Intent intent = new Intent(this, screen);
		intent.putExtra("dev_uid", uid);
		intent.putExtra("camera_channel", ch);
		startActivity(intent);
	}

	private void ShowDeviceActions(final DeviceInfo dev) {
		new AlertDialog.Builder(this).setTitle(dev.NickName).setItems(R.array.main_device_actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Items 0 and 1 open Edit and Events; any other item deletes.
					if (which == 0) {
						OpenDevice(EditDeviceActivity.class, dev.UID, dev.ChannelIndex);
					} else if (which == 1) {
						OpenDevice(EventListActivity.class, dev.UID, dev.ChannelIndex);
					} else {
						// Deletes in this order: the database entry, the camera client, the push
						// registration, then the file. The dialog click runs on the UI thread, so
						// the adapter is told directly.
						DatabaseManager.Remove(dev.UID, dev.ChannelIndex);
						CameraSet.Remove(dev.UID, dev.ChannelIndex);
						GCMReceiver.UnregistryDevice(dev.UID);
						DatabaseManager.SaveData(_DeviceFile);
						_Adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
				}
			}
		}).show();
	}

	/**
	 * GCMReceiver looks the push host up by name, which may not run on the UI thread.
	 */
	private static void RegistryDevice(final DeviceInfo dev) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				GCMReceiver.RegistryDevice(_Context, dev.UID, dev.TpnsInterval);
			}
		}).start();
	}

	private static void RefreshList() {
		// Copied once, so that a later null of _this cannot reach the posted Runnable.
		final MainActivity main = _this;
		if (main != null) {
			Tools.runOnUiThreadSafe(main, new Runnable() {
				@Override
				public void run() {
					main._Adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private final BaseAdapter _Adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// No copy is kept, so every change to DatabaseManager must be followed by
			// notifyDataSetChanged, as the add, update and delete paths do.
			return DatabaseManager.DataCount();
		}

		@Override
		public Object getItem(int position) {
			return DatabaseManager.Get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.main_device_item, parent, false);
			}
			DeviceInfo dev = (DeviceInfo) getItem(position);
			((TextView) convertView.findViewById(R.id.txtNickName)).setText(dev.NickName);
			((TextView) convertView.findViewById(R.id.txtConnectStatus)).setText(GetConnectStatus(CameraSet.GetTunnel(dev.UID), dev.ChannelIndex));
			ImageView imgSnapshot = (ImageView) convertView.findViewById(R.id.imgSnapshot);
			// The placeholder must be set as well, or a recycled row would keep another device's
			// snapshot.
			if (dev.Snapshots[0] != null) {
				imgSnapshot.setImageBitmap(dev.Snapshots[0]);
			} else {
				imgSnapshot.setImageResource(R.drawable.main_no_snapshot);
			}
			return convertView;
		}
	};
}

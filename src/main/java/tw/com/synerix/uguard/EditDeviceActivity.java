/*
 * Shows an edit screen for one stored camera, chosen by the UID and channel in the launching
 * intent, and saves changes to its nickname or security code when the user confirms. onCreate
 * loads the DeviceInfo from DatabaseManager, then InitClient resolves the MetaClient and P2PTunnel
 * from CameraSet; whether that tunnel exists and is connected decides if the advanced-settings
 * button is enabled. ExitThisPage is the exit path for OK, Cancel, Back and a successful Smart
 * Link: when saving, it compares the boxes with the stored record, writes back what differs,
 * resets camera connections through MainActivity, and then finishes. Sub-screens are started for
 * result with the device UID and channel in a Bundle, and Smart Link provisioning runs on a worker
 * thread that polls the LAN for this device.
 */
package tw.com.synerix.uguard;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.SmartLink;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditDeviceActivity extends AppCompatActivity
{
    /**
     * Filled by InitClient only when mDevice was found, so it stays null for an unknown device.
     */
    private MetaClient.Client _Client = null;
    /**
     * Null when either the device or the client lookup fails; every tunnel-dependent check below
     * tests it for null first.
     */
    private P2PTunnel mTunnel = null;
    /**
     * ExitThisPage edits NickName and View_Password on this same object before passing it to
     * MainActivity.UpdateDevice.
     */
    private DeviceInfo mDevice = null;
    /**
     * Inputs to SmartLink.Start; of the three, only the password is assigned in this class, from
     * the Wi-Fi password box when Smart Link is clicked.
     */
    private String _WIFI_SSID = "";
    private String _WIFI_PASSWORD = "";
    private int _WIFI_IPAddress = 0;

    private EditText edtUID;
    private EditText edtSecurityCode;
    private EditText edtNickName;
    private Button btnOK;
    private Button btnRecordingSchedule;
    private Button btnRecordingSetting;
    private EditText edtWifiSSID;
    private EditText edtWifiMAC;
    private EditText edtWifiPWD;
    private Button btnSmartLink;
    private Button btnCancel;
    private Button btnAdvanced;
    private LinearLayout linschedule = null;
    /**
     * onActivityResult does not branch on these codes, so every returning sub-screen triggers the
     * same tunnel recheck.
     */
    private static final int REQUEST_CODE_ADVANCED = 0;
    private static final int REQUEST_CODE_RECORDING_SCHEDULE_SHOW = 1;
    private static final int REQUEST_CODE_RECORDING_SETTING = 2;
    private String newPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Setup exceptions go to Tools.ExceptionMsgPrintOut instead of crashing the activity; the
        // empty anonymous Object subclass gives it a class object tied to this catch site.
        try
        {
            super.onCreate(savedInstanceState);

            setTitle(getText(R.string.dialog_EditCamera));
            setContentView(R.layout.edit_device);

            //拿取要編輯的裝置 UID
            Bundle data = getIntent().getExtras();
            // The intent must carry both "dev_uid" and "camera_channel"; the pair selects one
            // record, and the code below handles a null result.
            String dev_uid = data.getString("dev_uid");
            int camera_channel = data.getInt("camera_channel");
            mDevice = DatabaseManager.Get(dev_uid, camera_channel);

            // Must follow the lookup, because InitClient returns at once when mDevice is null.
            InitClient();

            //對edit_device 報名
            edtUID = (EditText) findViewById(R.id.edtUID);
            edtSecurityCode = (EditText) findViewById(R.id.edtSecurityCode);
            edtNickName = (EditText) findViewById(R.id.edtNickName);
            btnOK = (Button) findViewById(R.id.btnOK);
            btnRecordingSchedule = (Button) findViewById(R.id.btnRecordingSchedule);
            btnRecordingSetting = (Button) findViewById(R.id.btnRecordingSetting);
            edtWifiSSID = (EditText) findViewById(R.id.edtWifiSSID);
            edtWifiMAC = (EditText) findViewById(R.id.edtWifiMAC);
            edtWifiPWD = (EditText) findViewById(R.id.edtWifiPassword);
            btnSmartLink = (Button) findViewById(R.id.btnSmartLinkSetting);
            //當點password edittext時清除內容
            edtSecurityCode.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean hasFocus)
                {
                    if (hasFocus)
                    {
                        try
                        {
                            // Focusing the field wipes it, placeholder included. Leaving it empty
                            // keeps the stored password, as the placeholder does.
                            edtSecurityCode.setText("");
                        }
                        catch (Exception e)
                        {
                            Tools.ExceptionMsgPrintOut(e, new Object()
                            {
                            }.getClass());
                        }

                    }
                }
            });
            //view 報名
            btnCancel = (Button) findViewById(R.id.btnCancel);
            btnAdvanced = (Button) findViewById(R.id.btnAdvanced);
            linschedule = (LinearLayout)findViewById(R.id.linRecordingSchedule);
            //顯示排程
            if (mTunnel != null) {
                linschedule.setVisibility(View.VISIBLE);
            } else {
                linschedule.setVisibility(View.GONE);

            }

            //設定edt 要先寫入的資料
            edtUID.setText(dev_uid);
            // Read-only, and the Smart Link search compares discovered UIDs against this box's
            // text.
            edtUID.setEnabled(false);
            //裝置存在時填入預設資料
            if (mDevice != null)
            {
                // Stands for the stored password without showing it; ExitThisPage treats this
                // exact text as no change.
                edtSecurityCode.setText("&&&&&&");
                edtNickName.setText(mDevice.NickName);
            }

            //設定文字顏色
            edtUID.setTextColor(Color.GRAY);
            edtSecurityCode.setTextColor(Color.BLACK);
            edtNickName.setTextColor(Color.BLACK);

            btnOK.setOnClickListener(btnOKOnClickListener);
            btnCancel.setOnClickListener(btnCancelOnClickListener);
            btnAdvanced.setOnClickListener(btnAdvancedOnClickListener);
            btnSmartLink.setOnClickListener(btnSmartLinkOnClickListener);
            btnRecordingSchedule.setOnClickListener(btnRecordingScheduleOnClickListener);
            btnRecordingSetting.setOnClickListener(btnRecordingSettingOnClickListener);
            //把排程隐藏起來
            linschedule.setVisibility(LinearLayout.GONE);
            //點edittext時，鍵盤不會跑出來
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            //隱藏 Smart Config 面板
            LinearLayout panelSC = (LinearLayout) findViewById(R.id.panelSmartConfig);
            panelSC.setVisibility(LinearLayout.GONE);
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Enabled unconditionally here, but onResume runs right after onStart and sets it again
        // from the tunnel state.
        btnAdvanced.setEnabled(true);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes without saving; ExitThisPage calls finish, and super still handles the key
        // afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK)    //返回鍵
        {
            ExitThisPage(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume()
    {
        try
        {
            super.onResume();
            //通道連線中才啟用進階設定
            if (btnAdvanced != null)
            {
                // True only when a tunnel exists and reports alive, so inside the next check
                // mTunnel is non-null and SetBufferSize receives 512 * 1024 = 524288.
                btnAdvanced.setEnabled((mTunnel != null && mTunnel.IsAlive()));
                if (btnAdvanced.isEnabled())
                    mTunnel.SetBufferSize(512 * 1024);
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    /**
     * Looks up the client by UID, then the tunnel from the client; a missing device leaves both
     * null, a missing client leaves the tunnel null.
     */
    private void InitClient()
    {
        try
        {
            //用UID 取得 client 與 Tunnel
            if (mDevice == null)
                return;

            _Client = CameraSet.GetMetaClient(mDevice.UID);

            if (_Client != null)
                mTunnel = CameraSet.GetTunnel(_Client);
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, intent);

            if (mTunnel != null)
            {
                // Uses IsConnected(0) here, while onResume, which runs right after a result is
                // delivered, uses IsAlive.
                btnAdvanced.setEnabled(mTunnel.IsConnected(0));
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
    }

    /**
     * With isSave false it only finishes; the finally block makes finish run even when saving
     * throws.
     */
    private void ExitThisPage(boolean isSave)
    {
        try
        {
            if (isSave)
            {
                String nickName = edtNickName.getText().toString();
                String viewPassword = edtSecurityCode.getText().toString();
                //view_password 為 "&&&&&&" 或空字串代表未修改
                int nameChanged = (mDevice.NickName.equals(nickName) ? 0 : 1);
                // Password counts as unchanged when it equals the stored one or the "&&&&&&"
                // placeholder, or is empty: focusing the box wipes it, and a camera's security
                // code is never empty (the add screen requires one).
                int passwordChanged = (mDevice.View_Password.equals(viewPassword) || viewPassword.equals("&&&&&&") || viewPassword.length() == 0) ? 0 : 1;

                // Example: stored password "abc" with the box left empty or showing "&&&&&&" saves
                // nothing if the nickname also matches; typing "xyz" sets the password and runs
                // the steps below.
                if (nameChanged != 0 || passwordChanged != 0)
                {
                    if (nameChanged != 0)
                        mDevice.NickName = nickName;
                    if (passwordChanged != 0)
                        mDevice.View_Password = viewPassword;

                    // The connection for this UID is destroyed and all cameras reset before
                    // UpdateDevice receives the edited record, so later connections are made after
                    // the new values are set.
                    MainActivity._this.DestroyConnection(mDevice.UID);
                    MainActivity.ResetAllCamera();

                    MainActivity.UpdateDevice(mDevice);

                    String message = getText(R.string.tips_edit_camera_ok).toString();
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object()
            {
            }.getClass());
        }
        finally
        {
            finish();
        }
    }

    private View.OnClickListener btnAdvancedOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // Disabled on tap so a second tap cannot launch another copy; onStart and onResume
                // enable it again when this screen returns.
                btnAdvanced.setEnabled(false);
                Bundle bundle = new Bundle();
                // AdvancedSettingActivity receives the same two extras this screen was launched
                // with.
                bundle.putString("dev_uid", mDevice.UID);
                bundle.putInt("camera_channel", mDevice.ChannelIndex);

                Intent it = new Intent();
                it.setClass(EditDeviceActivity.this, AdvancedSettingActivity.class);
                it.putExtras(bundle);
                startActivityForResult(it, REQUEST_CODE_ADVANCED);
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }
    };

    private View.OnClickListener btnSmartLinkOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // Read on the UI thread before the worker starts; the worker reads only this field
                // for the password.
                _WIFI_PASSWORD = edtWifiPWD.getText().toString();
                // The dialog stays open until the worker's finally block closes it, whatever the
                // outcome.
                Tools.ShowWaitingDialog(EditDeviceActivity.this, "Smart Link", getString(R.string.dialog_WiFiSetting));
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            SmartLink.Start(_WIFI_SSID, _WIFI_PASSWORD, _WIFI_IPAddress);
                            // Check if the device shows up on the LAN.
                            boolean deviceFound = false;
                            // Up to 20 rounds, each a 1 s sleep plus a LAN search given 3 * 1000;
                            // if that argument is in milliseconds, a device that never appears
                            // costs about 20 × (1 + 3) = 80 s.
                            for (int i = 0; i < 20; i++)
                            {
                                Thread.sleep(1 * 1000);
                                JSONArray ja = CameraSet.SearchByLan(3 * 1000);

                                if (ja != null)
                                {
                                    for (int k = 0; k < ja.length(); k++)
                                    {
                                        // optString with an "" default turns a missing key into an
                                        // empty string instead of throwing.
                                        JSONObject jo = ja.getJSONObject(k);
                                        String name = jo.optString("name", "");
                                        String uid = jo.optString("uid", "");
                                        // Matching is by UID only. The name read above plays no
                                        // part in the decision, and the flag is reassigned for
                                        // each entry, so only a matching entry ends the loop as
                                        // true.
                                        deviceFound = uid.equals(edtUID.getText().toString());
                                        if (deviceFound)
                                        {
                                            break;
                                        }
                                    }
                                }
                                // The inner break leaves only the entry loop; this one stops
                                // further search rounds.
                                if (deviceFound)
                                    break;
                            }
                            // If device was found it is Ok, otherwise fail message printed.
                            if (deviceFound)
                                runOnUiThread(new Runnable() { public void run() { ExitThisPage(true); } });
                            else
                                runOnUiThread(new Runnable() { public void run() { Toast.makeText(EditDeviceActivity.this, "Smart Link setting fail, please retry again.", Toast.LENGTH_SHORT).show(); } });
                        }
                        catch (Exception e)
                        {
                            Tools.ExceptionMsgPrintOut(e, new Object()
                            {
                            }.getClass());
                        }
                        finally
                        {
                            // Runs on every path, exceptions included; the runnables posted above
                            // may execute before or after these calls.
                            Tools.CloseWaitingDialog();
                            SmartLink.Stop();
                        }
                    }
                }).start();
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }
    };

    private View.OnClickListener btnOKOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Saves changed fields, then closes.
            ExitThisPage(true);
        }
    };

    private View.OnClickListener btnRecordingScheduleOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", mDevice.UID);
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }
    };

    private View.OnClickListener btnRecordingSettingOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", mDevice.UID);
                bundle.putInt("camera_channel", mDevice.ChannelIndex);
                Intent it = new Intent();
                // RecordingSetting gets the UID and channel; its return goes through
                // onActivityResult like the other sub-screens.
                it.setClass(EditDeviceActivity.this, RecordingSetting.class);
                it.putExtras(bundle);
                startActivityForResult(it, REQUEST_CODE_RECORDING_SETTING);
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object()
                {
                }.getClass());
            }
        }
    };

    private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Cancel closes without saving, exactly as the Back key does.
            ExitThisPage(false);
        }
    };
}

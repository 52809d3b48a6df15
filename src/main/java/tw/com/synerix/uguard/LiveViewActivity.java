/*
 * Shows live video of one camera channel over a MetaClient and its P2PTunnel, with audio,
 * talk-back, snapshots, channel switching and light control. The first onResume runs ResetLayout,
 * which binds views in ShowInfo and then calls SetCurrentCH. SetCurrentCH's worker thread fetches
 * the client and tunnel, registers the callbacks and calls InitStream to start the stream and a
 * one-second info timer. Decoded frames reach OnVideoFrame, and command replies reach OnCommand,
 * through the inner callback classes, which post view work to the UI thread. mTunnel, _Client,
 * mSelectedChannel and the video size are shared across those threads. ExitThisPage, run from
 * onStop or back, unhooks everything and finishes.
 */
package tw.com.synerix.uguard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.AVCodec;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PCommand;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.RenderTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity also acts as a ViewSwitcher.ViewFactory, whose makeView returns a plain TextView.
 * Its stream fields are written from worker threads, timer threads and decoder callbacks as well
 * as the UI thread, with no locking, so a change to one of them should be checked against every
 * thread that touches it.
 */
public class LiveViewActivity extends AppCompatActivity implements ViewSwitcher.ViewFactory {

    /**
     * The only request code that onRequestPermissionsResult reacts to. A grant carrying this code
     * retries saving a snapshot with a fresh timestamped name.
     */
    private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 1;
    private static final int STS_CHANGE_CHANNEL_STREAMINFO = 99;
    private static final int STS_SNAPSHOT_SCANED = 98;
    private static final int BUILD_VERSION_CODES_ICE_CREAM_SANDWICH = 14;
    private static final int REQUEST_CODE_ALBUM = 99;

    /**
     * Bound by initBottomBar from the portrait layout ids, so they stay null until the first
     * portrait layout. enableBottomBar uses albumButton as the guard for the whole set.
     */
    private ImageButton extMenuButton, snapshotButton, albumButton, microphoneButton, audioButton, lightButton;
    private String TAG = "LiveViewActivity";
    /**
     * The three callback objects are created once and reused for every channel. SetCurrentCH
     * removes them from the old client and tunnel before adding them again, and it points their
     * _Activity at this activity before registering.
     */
    private final VideoCallback _VideoCallback = new VideoCallback();
    private final AudioCallback _AudioCallback = new AudioCallback();
    private final CommandCallback _CommandCallback = new CommandCallback();
    /**
     * Touch handler for the video view. InitStream detaches its render view and PTZ controllers,
     * and OnVideoFrame attaches them again once the first frame gives the real image size.
     */
    private final RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();
    /**
     * Filled in by the worker thread in SetCurrentCH. ExitThisPage sets both back to null in its
     * final UI step, and most callers check for null before use.
     */
    private MetaClient.Client _Client = null;
    private P2PTunnel mTunnel = null;
    private DeviceInfo mDevice = null;
    private Timer UpdateInfoTimer = null;
    private String mDevUID = null;
    /**
     * Zero until a decoded frame arrives. InitStream returns early while the height is above zero,
     * and ModifyRenderSize is only called once the width is known, because it divides by these
     * values.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    /**
     * Starts from the intent extra "camera_channel" and is replaced in SetCurrentCH's worker
     * thread. Channel numbers 0 to 3 map to the four channel labels and menu entries.
     */
    private int mSelectedChannel = -1;
    private int batteryMode_temp = -1;
    /**
     * Smoothed bit rate, after dividing the tunnel's GetBPS value by 1024. OnVideoFrame updates it
     * on each frame.
     */
    public long _prevBPS = 0;
    private boolean _isAudio = false;
    private boolean _isTalk = false;
    private boolean _isBattery = false;
    private boolean _isPIR = false;
    private boolean _isLight = false;
    private boolean _isAlarm = false;
    private boolean _isFirstStart = false;
    /**
     * Set true by OnVideoFrame when the frame size changes and reset by SetCurrentCH and
     * ExitThisPage. The 60-second timeout task reads it to decide whether to warn that no video
     * came.
     */
    private boolean _isReceivedFrame = false;
    private static boolean _isRecording = false;
    private int _batteryLevel = -1;
    private long _TimerTick = 0;
    /**
     * Presentation time of the last audio frame, or -1 before any arrives. It is only shown in the
     * debug overlay next to the video pts.
     */
    private long mAudioPTS = -1;
    private LinearLayout panel_bottomBar = null;
    private LinearLayout panel_Info = null;
    private FrameLayout panel_ExtMenu = null;
    private LinearLayout linPnlCameraInfo = null;
    private TextView txtConnectionSlash = null;
    private TextView txtResolutionSlash = null;
    private TextView txtShowFPS = null;
    private TextView txtFPSSlash = null;
    private TextView txtShowBPS = null;
    private TextView txtOnlineNumberSlash = null;
    private TextView txtFrameCountSlash = null;
    private TextView txtQuality = null;
    private TextView txtRecvFrmPreSec = null;
    private TextView txtRecvFrmSlash = null;
    private TextView txtConnectionModeSlash = null;
    private TextView txtRespFirstIFrame = null;
    private TextView txtRespFirstIFrameSlash = null;
    private TextView txtDecodeStatus = null;
    private TextView txtConnectionStatus = null;
    private TextView txtConnectionMode = null;
    private TextView txtResolution = null;
    private TextView txtFrameRate = null;
    private TextView txtBitRate = null;
    private TextView txtOnlineNumber = null;
    private TextView txtFrameCount = null;
    private TextView txtIncompleteFrameCount = null;
    private Bitmap _CurrentBitmap = null;
    private ImageView Monitor = null;
    private ImageView talkImage = null;
    private ImageView btn_CH = null;
    /**
     * Passed to both PTZ controllers in OnVideoFrame together with the channel and tunnel.
     */
    private boolean _IsPTZFlip = true;
    private boolean mIsOpenAlbum = false;
    private BitmapDrawable bg = null;
    private BitmapDrawable bgSplit = null;
    private long _TimeTick_Sec = 0;
    private int _PrevOnLineCount = 0;
    private int StreamCount = 0;
    private TextView txtch01, txtch02, txtch03, txtch04;
    private LinearLayout Layout_AddFunction = null, Layout_Pir = null, Layout_Light = null, Layout_Alarm = null;
    private ImageButton btn_Move = null, btn_Light = null, btn_Alarm = null, btn_PirLow = null, btn_PirMid = null, btn_PirHigh = null, btn_LightSwitch = null, btn_AlarmSwitch = null;
    private Switch switch_Light = null, switch_Alarm = null;
    private LinearLayout llchannel;
    private Timer timeOut_timer = null;
    private TimerTask timeOut_task = null;
    private Timer resendStart_timer = null;
    private TimerTask resendStart_task = null;
    private Thread received_CMD_Thread = null;
    private Timer talkBack_timer = null;
    private TimerTask talkBack_task = null;
    /**
     * Reset on stop and on every channel switch. It is shown in the debug overlay drawn on each
     * frame.
     */
    public int bitRateCount = 0;
    /**
     * Arms a single light check. The next raw video packet clears it and calls checkLight, and
     * SetCurrentCH arms it again whenever it switches to a different channel.
     */
    private boolean isCheckLight = true;
    /**
     * Local light state, flipped between 0 and 1 by callLightFunction on each tap.
     */
    private int lightStatus = 0;
    /**
     * Lets the stream-quality command go out only on the first tunnel this activity obtains; later
     * channel switches skip it.
     */
    private boolean setVideoQuality = true;

    /**
     * Toggles the PIR panel. It does nothing while the PIR flag is false, and SetCurrentCH sets
     * that flag false on every switch. Opening the panel closes the light and alarm panels first.
     * When the PIR panel is hidden the tap does not show it; it disables the button, swaps in the
     * disabled icon and sends a PIR value request. When the panel is showing, the tap hides it.
     */
    private View.OnClickListener BtnMoveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Tools.Log_2.Print(0, "BtnMoveClick _isPIR : " + _isPIR);
                if (!_isPIR) {
                    return;
                }
                if (Layout_Light.getVisibility() == View.VISIBLE) {
                    Layout_Light.setVisibility(View.GONE);
                }
                if (Layout_Alarm.getVisibility() == View.VISIBLE) {
                    Layout_Alarm.setVisibility(View.GONE);
                }
                // The request leaves the button disabled. callExtMenuFunction sets it enabled
                // again from the PIR flag the next time the extension menu is toggled.
                if (Layout_Pir.getVisibility() == View.GONE) {
                    btn_Move.setEnabled(false);
                    btn_Move.setImageResource(R.drawable.move_disable);
                    if (mTunnel != null) {
                        mTunnel.SendCommand(mSelectedChannel, CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_PIR_VALUE_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraPIRReq.parseContent(mSelectedChannel), 2);
                    }
                } else {
                    Layout_Pir.setVisibility(View.GONE);
                }
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }
    };
    /**
     * Same pattern as the move button for the light panel. The light flag gates it, the PIR and
     * alarm panels are closed first, and a hidden panel makes the tap disable the button and send
     * a light status request.
     */
    private View.OnClickListener BtnLightClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Tools.Log_2.Print(0, "BtnLightClick _isLight : " + _isLight);
                if (!_isLight) {
                    return;
                }
                if (Layout_Pir.getVisibility() == View.VISIBLE) {
                    Layout_Pir.setVisibility(View.GONE);
                }
                if (Layout_Alarm.getVisibility() == View.VISIBLE) {
                    Layout_Alarm.setVisibility(View.GONE);
                }
                if (Layout_Light.getVisibility() == View.GONE) {
                    btn_Light.setEnabled(false);
                    btn_Light.setImageResource(R.drawable.light_notsupport);
                    if (mTunnel != null) {
                        mTunnel.SendCommand(mSelectedChannel, CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TX_LIGHT_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraLightReq.parseContent(mSelectedChannel), 2);
                    }
                } else {
                    Layout_Light.setVisibility(View.GONE);
                }
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }
    };
    /**
     * Same pattern for the alarm panel, gated by the alarm flag. The PIR and light panels are
     * closed first, and a hidden panel makes the tap disable the button and request the alarm
     * state.
     */
    private View.OnClickListener BtnAlarmClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                Tools.Log_2.Print(0, "BtnAlarmClick _isAlarm : " + _isAlarm);
                if (!_isAlarm) {
                    return;
                }
                if (Layout_Pir.getVisibility() == View.VISIBLE) {
                    Layout_Pir.setVisibility(View.GONE);
                }
                if (Layout_Light.getVisibility() == View.VISIBLE) {
                    Layout_Light.setVisibility(View.GONE);
                }
                if (Layout_Alarm.getVisibility() == View.GONE) {
                    btn_Alarm.setEnabled(false);
                    btn_Alarm.setImageResource(R.drawable.alarm_notsupport);
                    if (mTunnel != null) {
                        mTunnel.SendCommand(mSelectedChannel, CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TX_ALARM_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraAlarmReq.parseContent(mSelectedChannel), 2);
                    }
                } else {
                    Layout_Alarm.setVisibility(View.GONE);
                }
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }
    };
    /**
     * Sends the light on/off state chosen on the switch: checked sends 1 and unchecked sends 0.
     * The status icon changes at once, before the camera replies. The tunnel is not checked for
     * null here, so any failure ends in the catch.
     */
    private CompoundButton.OnCheckedChangeListener SwitchLightOnChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                Tools.Log_2.Print(0, "SwitchLightOnChange _checked : " + isChecked);
                btn_LightSwitch.setImageResource(isChecked ? R.drawable.light_status_on : R.drawable.light_status_off);
                btn_LightSwitch.setEnabled(true);
                mTunnel.SendCommand(mSelectedChannel, CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_TX_LIGHT_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraLightReq.parseContent(mSelectedChannel, isChecked ? 1 : 0, 0), 3);
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }
    };
    /**
     * Alarm counterpart of the light switch. Checked sends 1 and unchecked sends 0, and the status
     * icon changes before any reply.
     */
    private CompoundButton.OnCheckedChangeListener SwitchAlarmOnChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                Tools.Log_2.Print(0, "SwitchAlarmOnChange _checked : " + isChecked);
                btn_AlarmSwitch.setImageResource(isChecked ? R.drawable.alarm_status_on : R.drawable.alarm_status_off);
                btn_AlarmSwitch.setEnabled(true);
                mTunnel.SendCommand(mSelectedChannel, CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_TX_ALARM_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraAlarmReq.parseContent(mSelectedChannel, isChecked ? 1 : 0, 0), 3);
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }
    };

    /**
     * Inflates the portrait layout whatever the orientation, so landscape is handled by hiding
     * panels later. It also reads the device UID and channel from the intent and loads the device
     * record for that channel. If the extras are absent, the call that reads them throws and the
     * catch logs it. mDevice then stays null, and both layout setup methods return at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            final Window window = getWindow();
            // Full screen and keep-screen-on are set before setContentView, so the first layout
            // pass already uses the full window.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.live_view_portrait);
            bg = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped);
            bgSplit = (BitmapDrawable) getResources().getDrawable(R.drawable.bg_striped_split_img);
            panel_bottomBar = (LinearLayout) findViewById(R.id.bottomBar_Layout);
            panel_Info = (LinearLayout) findViewById(R.id.panel_Info);
            panel_ExtMenu = (FrameLayout) findViewById(R.id.panel_ExtMenu);
            llchannel = (LinearLayout) findViewById(R.id.llchannel);
            txtch01 = (TextView) findViewById(R.id.txtch1);
            txtch02 = (TextView) findViewById(R.id.txtch2);
            txtch03 = (TextView) findViewById(R.id.txtch3);
            txtch04 = (TextView) findViewById(R.id.txtch4);
            final Bundle extras = getIntent().getExtras();
            mDevUID = extras.getString("dev_uid");
            mSelectedChannel = extras.getInt("camera_channel");
            // A zero size marks that no frame has been seen, which InitStream and ResetLayout rely
            // on.
            mVideoWidth = 0;
            mVideoHeight = 0;
            mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
        }catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onStart() {
        try{
            super.onStart();
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Leaving the page in any way that stops the activity tears the stream down and finishes, so
     * the page is never kept alive in the background with a stream running.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try{
            Tools.Log_2.Print(2, "LiveView onStop");
            bitRateCount = 0;
            ExitThisPage();
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            Tools.Log_2.Print(2, "LiveView onPause");
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Each resume re-applies the layout. Only the first one binds the views and starts the
     * channel, because ResetLayout does that only while Monitor is null.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try{
            Tools.Log_2.Print(2, "LiveView onResume");
            ResetLayout();
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Re-applies the layout and the render size from the new display metrics without restarting
     * the stream.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        try{
            super.onConfigurationChanged(newConfig);
            ResetLayout();
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try{
            super.onActivityResult(requestCode, resultCode, data);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setVideoQuality = true;
    }
    /**
     * Picks the layout by comparing the pixel sizes of the display: for example 1080x1920 is
     * portrait and 1920x1080 is landscape. ShowInfo must run before SetCurrentCH, because
     * SetCurrentCH uses the panels that ShowInfo binds. The render size is only recomputed once a
     * frame has set the video width.
     */
    public void ResetLayout() {
        try {
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Tools.Log_2.Print(2, "ResetLayout : " + metrics.widthPixels + "x" + metrics.heightPixels);
            if (metrics.widthPixels < metrics.heightPixels) {
                setupViewInPortraitLayout();
            }else {
                setupViewInLandscapeLayout();
            }
            // Monitor is null only before the first ShowInfo and after ExitThisPage clears it, so
            // the views are bound and the stream is started once per page.
            if (Monitor == null) {
                ShowInfo();
                SetCurrentCH(mSelectedChannel);
            }
            if (mVideoWidth > 0) {
                ModifyRenderSize();
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    /**
     * Binds the portrait bottom bar and sets its icons from the current audio and talk flags. It
     * also highlights the label of the selected channel in white; a channel outside 0 to 3
     * highlights none. The listeners are set again on every portrait layout, and each setter
     * replaces the previous listener, so they do not pile up.
     */
    private void initBottomBar() {
        try {
            albumButton = (ImageButton) findViewById(R.id.albumButton_portrait);
            snapshotButton = (ImageButton) findViewById(R.id.snapshotButton_portrait);
            extMenuButton = (ImageButton) findViewById(R.id.extMenu_portrait);
            audioButton = (ImageButton) findViewById(R.id.audioButton_portrait);
            microphoneButton = (ImageButton) findViewById(R.id.microphoneButton_portrait);
            lightButton = (ImageButton) findViewById(R.id.whiteLight_portrait);
            // The light button's tag must stay an Integer, because callLightFunction and
            // handleSetLight cast it. A tag of 0 stands for light off until a camera reply changes
            // it.
            lightButton.setTag(0);
            switch (mSelectedChannel) {
                case 0:
                    txtch01.setTextColor(Color.WHITE);
                    break;
                case 1:
                    txtch02.setTextColor(Color.WHITE);
                    break;
                case 2:
                    txtch03.setTextColor(Color.WHITE);
                    break;
                case 3:
                    txtch04.setTextColor(Color.WHITE);
            }
            if (_isAudio) {
                audioButton.setImageResource(R.drawable.ic_menu_speaker);
            } else {
                audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
            }
            if (_isTalk) {
                microphoneButton.setImageResource(R.drawable.ic_menu_microphone);
            } else {
                microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
            }

            // Gives pressed feedback: dark gray on touch down and transparent on touch up. It
            // returns false so the click listeners below still fire.
            final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setBackgroundColor(Color.DKGRAY);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.setBackgroundColor(Color.parseColor("#00000000"));
                    }
                    return false;
                }
            };

            albumButton.setOnTouchListener(onTouchListener);
            snapshotButton.setOnTouchListener(onTouchListener);
            audioButton.setOnTouchListener(onTouchListener);

            albumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callAlbumFunction();
                }
            });
            snapshotButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callSnapshotFunction();
                }
            });
            extMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callExtMenuFunction();
                }
            });
            audioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callAudioFunction();
                }
            });
            microphoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callMicrophoneFunction();
                }
            });
            lightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callLightFunction((Integer) view.getTag());
                }
            });
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }
    /**
     * The other buttons are bound together with albumButton in initBottomBar, so a null
     * albumButton means none of them exist yet.
     */
    private void enableBottomBar(){
        try {
            if (albumButton != null) {
                albumButton.setEnabled(true);
                snapshotButton.setEnabled(true);
                extMenuButton.setEnabled(true);
                audioButton.setEnabled(true);
                microphoneButton.setEnabled(true);
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    /**
     * Starts the stream for the selected channel unless there is no device record or a frame size
     * is already known. The icons are reset to muted and mic-off to match the flags SetCurrentCH
     * clears. The tunnel setup runs on a new thread and checks the client, tunnel and size again
     * there, because those fields are written by other threads.
     */
    private void InitStream() {
        try {
            if (mDevice == null || mVideoHeight > 0) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (audioButton != null) {
                        audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
                        microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
                    }
                }
            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (_Client == null || mTunnel == null || mVideoHeight > 0) {
                            return;
                        }
                        // The touch listener is detached from the render view and the PTZ
                        // controllers until OnVideoFrame attaches them with the real image size.
                        OnRenderViewTouchListener.SetRender(null);
                        OnRenderViewTouchListener.SetPTZControllerV(-1, null, false);
                        OnRenderViewTouchListener.SetPTZControllerH(-1, null, false);
                        // Playback settings are applied before StartStream, so the stream starts
                        // with them. Forced decoding follows debugger mode.
                        mTunnel.SetVideoForceDecode((DatabaseManager._SystemInfo._IsDebuggerMode));
                        mTunnel.SetAVSync(false, 8000, true);
                        mTunnel.SetVideoBufferTime(0);
                        mTunnel.SetFPSCalcInterval(3000);
                        mTunnel.SetAVInOneStream(false);
                        mTunnel.setFromLiveView(true);
                        // Audio is turned off right after the stream starts, matching the cleared
                        // audio flag and the muted icon.
                        _Client.StartStream(mSelectedChannel);
                        _Client.SetAudioEnable(mSelectedChannel, false);

                        // The cached frame is dropped so a snapshot cannot return the previous
                        // channel's picture.
                        _CurrentBitmap = null;
                        mAudioPTS = -1;
                        // Only one info timer runs at a time. ShowInfo and ExitThisPage cancel it
                        // and set it to null, which lets this code create a new one. It is a
                        // daemon timer, scheduled with no delay and then every 1000 ms, and each
                        // tick posts its view updates to the UI thread.
                        if (UpdateInfoTimer == null) {
                            _TimerTick = 0;
                            UpdateInfoTimer = new Timer(true);
                            UpdateInfoTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                _TimerTick++;
                                                int OnLineCount = 0;
                                                if (txtConnectionStatus != null) {
                                                    txtConnectionStatus.setText(MainActivity.GetConnectStatus(mTunnel, mSelectedChannel));
                                                }
                                                // Decoded heights of 1008 and 1072 are stored and
                                                // shown as 1080.
                                                if (mVideoHeight == 1008 || mVideoHeight == 1072) {
                                                    mVideoHeight = 1080;
                                                }
                                                if (txtResolution != null) {
                                                    if (mVideoHeight > 0)
                                                        txtResolution.setText(getText(R.string.txtResolution) + " : " + mVideoWidth + "x" + mVideoHeight);
                                                }
                                                if (txtQuality != null) {
                                                    // getPerformance turns the tunnel frame rate into
                                                    // the quality word.
                                                    txtQuality.setText(getText(R.string.txtQuality) + getPerformance(mTunnel.GetFPS()));
                                                }
                                                // The viewer count is read only after the video size
                                                // is known. It is capped at 100, and a count of 0 is
                                                // shown as 1. For example, 3 viewers show "3". A
                                                // count of 100 is logged but not shown, because only
                                                // values below 100 reach the label.
                                                if (txtOnlineNumber != null && mVideoWidth > 0 && mVideoHeight > 0) {
                                                    OnLineCount = mTunnel.GetOnLineUserCount();
                                                    if (OnLineCount > 100) {
                                                        OnLineCount = 100;
                                                    }
                                                    if (_PrevOnLineCount != OnLineCount) {
                                                        _PrevOnLineCount = (OnLineCount == 0) ? 1 : OnLineCount;
                                                        if (_PrevOnLineCount < 100 && _PrevOnLineCount >= 0) {
                                                            if (txtOnlineNumber != null) {
                                                                txtOnlineNumber.setText("" + _PrevOnLineCount);
                                                            }
                                                        } else {
                                                            Tools.Log_2.Print(3, "Get streaming notify : " + _PrevOnLineCount);
                                                        }
                                                    }
                                                }

                                            } catch (Exception e) {
                                                Tools.ExceptionMsgPrintOut(e, new Object() {
                                                }.getClass());
                                            }
                                        }
                                    });
                                }
                            }, 0, 1000);
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                }
            }).start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Only logs the probed size. The render size comes from the decoded bitmaps in OnVideoFrame.
     */
    private void OnVideoChange(final String codec, final int vw, final int vh) {
        try {
            Tools.Log_2.Print(2, "video_2x stream changing : " + vw + "x" + vh);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /**
     * Reads the audio-enable state for the device record's channel and applies it to the selected
     * channel when the audio format changes. A null device record throws and the catch logs it.
     */
    private void OnAudioChange(final String codec, final int sampleRate, final int channelCount, final int sampleDepth, final int samples) {
        try {
            if (_Client == null) {
                return;
            }
            final boolean AudioEnable = _Client.IsAudioEnable(mDevice.ChannelIndex);
            _Client.SetAudioEnable(mSelectedChannel, AudioEnable);
            Tools.Log_2.Print(2, "Audio stream changing : " + AudioEnable + "/" + sampleRate + "/" + channelCount + "/" + sampleDepth);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /**
     * Fits the video view to the screen while keeping the video's aspect ratio. The width fills
     * the screen, and if the scaled height would exceed the screen, the height is clamped and the
     * width is scaled instead. On a 2340x1080 screen, a 1920x1080 video first gets height
     * 2340*1080/1920=1316, which is above 1080, so it becomes 1080x1920 scaled to 1920 wide.
     * Callers check that the video width is above zero first.
     */
    private void ModifyRenderSize() {
        try {
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            final int sw = metrics.widthPixels;
            final int sh = metrics.heightPixels;
            final ViewGroup.LayoutParams lpMonitor = Monitor.getLayoutParams();
            lpMonitor.width = sw;
            lpMonitor.height = (int) (((float) sw * mVideoHeight) / mVideoWidth);
            if (lpMonitor.height > sh) {
                lpMonitor.height = sh;
                lpMonitor.width = (int) (((float) sh * mVideoWidth) / mVideoHeight);
            }
            // The old image is cleared before relaying out, so a frame of the previous size is not
            // stretched into the new bounds.
            Monitor.setImageBitmap(null);
            Monitor.setLayoutParams(lpMonitor);
            Monitor.requestLayout();
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
        }
    }

    /**
     * Runs on the decoder's thread for each decoded frame. It updates the smoothed bit rate and
     * detects size changes, then posts the frame to the UI thread for display. A size change
     * resizes the view, attaches touch and PTZ control, and closes the waiting dialog that
     * SetCurrentCH opened.
     */
    private void OnVideoFrame(final long pts, final Bitmap bitmap) {
        try {
            if (bitmap == null || Monitor == null) {
                return;
            }
            {
                // The rate is smoothed with 3/4 of the old value and 1/4 of the new one. For
                // example, a previous 400 and a new 800 give 300+200=500. While the previous value
                // is zero, the raw value is taken as it is.
                final long BPS = mTunnel.GetBPS() / 1024;
                if (_prevBPS > 0) {
                    _prevBPS = (long) ((_prevBPS * 0.75f) + (BPS * 0.25f));
                } else {
                    _prevBPS = BPS;
                }
            }
            // The first frame after a channel switch always takes this branch, because
            // SetCurrentCH sets both sizes to zero.
            if (mVideoWidth != bitmap.getWidth() || mVideoHeight != bitmap.getHeight()) {
                mVideoWidth = bitmap.getWidth();
                mVideoHeight = bitmap.getHeight();
                _isReceivedFrame = true;
                Tools.Log_2.Print(2, "Get real video frame : " + mVideoWidth + "x" + mVideoHeight);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OnRenderViewTouchListener.SetRender(Monitor);
                            OnRenderViewTouchListener.SetPTZControllerH(mSelectedChannel, mTunnel, _IsPTZFlip);
                            OnRenderViewTouchListener.SetPTZControllerV(mSelectedChannel, mTunnel, _IsPTZFlip);
                            OnRenderViewTouchListener.SetImageSize(mVideoWidth, mVideoHeight);
                            ModifyRenderSize();
                            Tools.CloseWaitingDialog();
                            Tools.Log_2.Print(2, "Set render size : " + Monitor.getLayoutParams().width + "x" + Monitor.getLayoutParams().height);
                        }catch (Exception e){
                            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                        }
                    }
                });
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Monitor == null) {
                            return;
                        }
                        // The overlay is drawn into the decoded bitmap itself. A snapshot taken in
                        // debugger mode therefore contains the text.
                        if (DatabaseManager._SystemInfo._IsDebuggerMode) {
                            final Canvas canvas = new Canvas(bitmap);
                            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setColor(Color.rgb(255, 0, 0));
                            paint.setTextSize(32);
                            canvas.drawText("[Debug Mode]", 5, 5 + paint.getTextSize(), paint);
                            canvas.drawText("PTS : " + pts + "/" + mAudioPTS, 5, 10 + (paint.getTextSize() * 2), paint);
                            canvas.drawText("FPS : " + mTunnel.GetFPS(), 5, 10 + (paint.getTextSize() * 3), paint);
                            canvas.drawText("Lost : " + mTunnel.GetFailFPS(), 5, 10 + (paint.getTextSize() * 4), paint);
                            canvas.drawText("Bit Rate count : " + bitRateCount, 5, 10 + (paint.getTextSize() * 5), paint);
                        }
                        // The shown frame is kept for GetSnapshot, so a snapshot is the last frame
                        // displayed.
                        _CurrentBitmap = bitmap;
                        Monitor.setImageBitmap(bitmap);
                        Monitor.invalidate();
                    }catch (Exception e){
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            });
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Only records the audio pts for the debug overlay. It is ignored once teardown has cleared
     * Monitor.
     */
    private void OnAudioFrame(final long pts, final byte[] data) {
        try {
            if (Monitor == null) {
                return;
            }
            mAudioPTS = pts;
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Dispatches command replies by their code; the checks are independent ifs. The light status
     * reply is handled inline, and the support, get and set light replies go to their handlers. It
     * runs on the tunnel's callback thread, so all view changes are posted to the UI thread. A
     * reply shorter than a handler expects throws, and the catch here logs it.
     */
    private void OnCommand(final int command, final int avIndex, final byte[] data) {
        try {
            Tools.Log_2.Print(2, TAG+" -> OnCommand : " + command+"/1793/1794/1795/1796");
            if (mTunnel == null) {
                return;
            }
            if (command == CustomedAVIOCTRLDEFs.IOTYPE_RDI_GETLIGHTSTATUS_RESP){
                // The light status reply has the channel in byte 0 and the light state in byte 4,
                // so it must be at least 5 bytes long. States other than 0 and 1 leave the icon as
                // it is.
                byte channel = data[0], lightState = data[4];
                Log.d("Light status", "light status: "+channel+"/"+lightState);
                // Only a status reply for the channel on screen changes the button. It also makes
                // the button visible even if the support check hid it.
                if (channel == mSelectedChannel){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (lightButton != null){
                                lightButton.setVisibility(View.VISIBLE);
                                switch (lightState){
                                    case 0:
                                        lightButton.setImageResource(R.drawable.light_status_off);
                                        break;
                                    case 1:
                                        lightButton.setImageResource(R.drawable.light_status_on);
                                        break;
                                }
                            }
                        }
                    });
                }
            }
            if (CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_CHECK_SUPPORT_LIGHT_RESP == command){
                handleCheckLightSupport(data);
            }
            if (CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TX_LIGHT_RESP == command){
                handleLightStatus(data);
            }
            if (command == CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_TX_LIGHT_RESP){
                handleSetLight(data);
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    /**
     * Hides the action bar and every panel so only the video remains in landscape. It returns at
     * once when there is no device record.
     */
    private void setupViewInLandscapeLayout() {
        try {
            if (mDevice == null) {
                return;
            }
            getSupportActionBar().hide();
            if (panel_bottomBar != null) {
                panel_bottomBar.setVisibility(View.GONE);
            }
            if (panel_Info != null) {
                panel_Info.setVisibility(View.GONE);
            }
            if (panel_ExtMenu != null) {
                panel_ExtMenu.setVisibility(View.GONE);
            }
            if (llchannel != null){
                llchannel.setVisibility(View.GONE);
            }
            if (Layout_Alarm.getVisibility() == View.VISIBLE){
                Layout_Alarm.setVisibility(View.GONE);
            }

        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Brings the portrait controls back. It rebinds the bottom bar and shows the channel row,
     * bottom bar and info panel, and it leaves the extension menu closed.
     */
    private void setupViewInPortraitLayout() {
        try {
            if (mDevice == null) {
                return;
            }
            getSupportActionBar().show();
            initBottomBar();
            if (llchannel != null){
                llchannel.setVisibility(View.VISIBLE);
            }
            if (panel_bottomBar != null) {
                panel_bottomBar.setVisibility(View.VISIBLE);
            }
            if (panel_Info != null) {
                panel_Info.setVisibility(View.VISIBLE);
            }
            if (panel_ExtMenu != null) {
                panel_ExtMenu.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Binds the video view and the info labels. It hides the diagnostic labels, disables the info
     * rows and clears their separators. It also binds the extension-function controls to the
     * listeners defined as fields and wires touch and long-press on the video view.
     */
    private void ShowInfo() {
        try {
            linPnlCameraInfo = (LinearLayout) findViewById(R.id.pnlCameraInfo);
            if (linPnlCameraInfo != null) {
                linPnlCameraInfo.setEnabled(false);
            }
            Monitor = (ImageView) findViewById(R.id.monitor);
            txtConnectionSlash = (TextView) findViewById(R.id.txtConnectionSlash);
            txtResolutionSlash = (TextView) findViewById(R.id.txtResolutionSlash);
            txtShowFPS = (TextView) findViewById(R.id.txtShowFPS);
            txtFPSSlash = (TextView) findViewById(R.id.txtFPSSlash);
            txtShowBPS = (TextView) findViewById(R.id.txtShowBPS);
            txtOnlineNumberSlash = (TextView) findViewById(R.id.txtOnlineNumberSlash);
            txtFrameCountSlash = (TextView) findViewById(R.id.txtFrameCountSlash);
            txtQuality = (TextView) findViewById(R.id.txtQuality);
            txtRecvFrmSlash = (TextView) findViewById(R.id.txtRecvFrmSlash);
            txtRecvFrmPreSec = (TextView) findViewById(R.id.txtRecvFrmPreSec);
            txtConnectionModeSlash = (TextView) findViewById(R.id.txtConnectionModeSlash);
            txtRespFirstIFrame = (TextView) findViewById(R.id.txtRespFirstIFrame);
            txtRespFirstIFrameSlash = (TextView) findViewById(R.id.txtRespFirstIFrameSlash);
            txtDecodeStatus = (TextView) findViewById(R.id.txtDecodeStatus);
            txtConnectionStatus = (TextView) findViewById(R.id.txtConnectionStatus);
            txtConnectionMode = (TextView) findViewById(R.id.txtConnectionMode);
            txtResolution = (TextView) findViewById(R.id.txtResolution);
            txtFrameRate = (TextView) findViewById(R.id.txtFrameRate);
            txtBitRate = (TextView) findViewById(R.id.txtBitRate);
            txtOnlineNumber = (TextView) findViewById(R.id.txtOnlineNumber);
            txtFrameCount = (TextView) findViewById(R.id.txtFrameCount);
            txtIncompleteFrameCount = (TextView) findViewById(R.id.txtIncompleteFrameCount);
            if (txtConnectionMode != null) {
                txtConnectionMode.setVisibility(View.INVISIBLE);
            }
            if (txtFrameRate != null) {
                txtFrameRate.setVisibility(View.INVISIBLE);
            }
            if (txtBitRate != null) {
                txtBitRate.setVisibility(View.INVISIBLE);
            }
            if (txtFrameCount != null) {
                txtFrameCount.setVisibility(View.INVISIBLE);
            }
            if (txtIncompleteFrameCount != null) {
                txtIncompleteFrameCount.setVisibility(View.INVISIBLE);
            }
            if (txtRecvFrmPreSec != null) {
                txtRecvFrmPreSec.setVisibility(View.INVISIBLE);
            }
            if (txtBitRate != null) {
                txtBitRate.setVisibility(View.INVISIBLE);
            }
            if (txtShowBPS != null) {
                txtShowBPS.setVisibility(View.INVISIBLE);
            }
            if (txtShowFPS != null) {
                txtShowFPS.setVisibility(View.INVISIBLE);
            }
            if (txtConnectionModeSlash != null) {
                txtConnectionModeSlash.setVisibility(View.INVISIBLE);
            }
            if (txtRespFirstIFrame != null) {
                txtRespFirstIFrame.setVisibility(View.INVISIBLE);
            }
            if (txtRespFirstIFrameSlash != null) {
                txtRespFirstIFrameSlash.setVisibility(View.INVISIBLE);
            }
            if (txtDecodeStatus != null) {
                txtDecodeStatus.setVisibility(View.INVISIBLE);
            }
            if (txtConnectionStatus != null) {
                txtConnectionStatus.setEnabled(false);
            }
            if (txtResolution != null) {
                txtResolution.setEnabled(false);
            }
            if (txtOnlineNumber != null) {
                txtOnlineNumber.setEnabled(false);
            }
            if (txtQuality != null) {
                txtQuality.setEnabled(false);
            }
            if (txtConnectionSlash != null) {
                txtConnectionSlash.setText("");
            }
            if (txtResolutionSlash != null) {
                txtResolutionSlash.setText("");
            }
            if (txtFPSSlash != null) {
                txtFPSSlash.setText("");
            }
            if (txtOnlineNumberSlash != null) {
                txtOnlineNumberSlash.setText("");
            }
            if (txtFrameCountSlash != null) {
                txtFrameCountSlash.setText("");
            }
            if (txtRecvFrmSlash != null) {
                txtRecvFrmSlash.setText("");
            }
            Layout_AddFunction = (LinearLayout) findViewById(R.id.addFunction_Layout);
            Layout_Pir = (LinearLayout) findViewById(R.id.pir_Layout);
            Layout_Light = (LinearLayout) findViewById(R.id.light_Layout);
            Layout_Alarm = (LinearLayout) findViewById(R.id.alarm_Layout);
            btn_Move = (ImageButton) findViewById(R.id.moveButton_portrait);
            btn_Light = (ImageButton) findViewById(R.id.lightButton_portrait);
            btn_Alarm = (ImageButton) findViewById(R.id.alarm_portrait);
            btn_LightSwitch = (ImageButton) findViewById(R.id.light_Switch_Button);
            btn_AlarmSwitch = (ImageButton) findViewById(R.id.alarm_Switch_Button);
            switch_Light = (Switch) findViewById(R.id.light_Switch);
            switch_Alarm = (Switch) findViewById(R.id.alarm_Switch);
            talkImage = (ImageView) findViewById(R.id.talkImage);
            btn_CH = (ImageView) findViewById(R.id.iv_Channel);

            btn_Move.setOnClickListener(BtnMoveClick);
            btn_Light.setOnClickListener(BtnLightClick);
            btn_Alarm.setOnClickListener(BtnAlarmClick);
            switch_Light.setOnCheckedChangeListener(SwitchLightOnChange);
            switch_Alarm.setOnCheckedChangeListener(SwitchAlarmOnChange);
            if (btn_CH != null){
                btn_CH.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            ShowChannelMenu();
                        }catch (Exception e){
                            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                        }
                    }
                });
            }
            // FIT_CENTER with no matrix makes the view letterbox the frame. ModifyRenderSize sizes
            // the view itself once the video size is known.
            if (Monitor != null) {
                if (mVideoWidth > 0) {
                    ModifyRenderSize();
                }
                OnRenderViewTouchListener.SetRender(Monitor);
                Monitor.setOnTouchListener(OnRenderViewTouchListener);
                Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Monitor.setImageMatrix(null);
                // Returns false so the long press is not marked as consumed.
                Monitor.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The toast shows the sync state in every mode. Only debugger mode changes
                        // it. Before the tunnel is obtained there is no state to show.
                        if (mTunnel == null) {
                            return false;
                        }
                        if (DatabaseManager._SystemInfo._IsDebuggerMode) {
                            mTunnel.SetAVSync(!mTunnel.GetAVSync());
                        }
                        Toast.makeText(LiveViewActivity.this, "AV Synce status : " + mTunnel.GetAVSync(), Toast.LENGTH_LONG).show();
                        return false;
                    }
                });
            }
            // Any running info timer is cancelled and set to null, so the next InitStream
            // schedules a fresh one.
            if (UpdateInfoTimer != null) {
                UpdateInfoTimer.cancel();
                UpdateInfoTimer = null;
            }
        } catch (Exception e) {
            try {
                Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
            }catch (Exception e1){
                Tools.ExceptionMsgPrintOut(e1, new Object() {}.getClass());
            }
        }
    }


    /**
     * Before Android Q, this registers the JPEG already written to disk by putting its absolute
     * path in the DATA column of the external image store.
     */
    private void addImageGallery(final File file) {
        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Writes the snapshot as a JPEG at quality 90 to the given path, replacing any file with that
     * name, and then adds it to the gallery. A null or empty name or a null image fails at once. A
     * failed compress or a write exception closes the stream, shows the failure toast and returns
     * false.
     */
    private boolean saveImage(final String filename, final Bitmap image) {
        try {
            if (filename == null || filename.length() <= 0 || image == null) {
                Toast.makeText(this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
                Tools.Log_2.Print(4, "Save snapshot FAIL");
                return false;
            }
            {
                boolean saved = true;
                FileOutputStream fout = null;
                try {
                    fout = new FileOutputStream(filename, false);
                    if (!image.compress(Bitmap.CompressFormat.JPEG, 90, fout)) {
                        saved = false;
                    }
                    if (saved) {
                        fout.flush();
                        fout.close();
                        fout = null;
                        Tools.Log_2.Print(2, "Save snapshot sucess : " + filename);
                    }
                } catch (Exception e) {
                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    saved = false;
                } finally {
                    // The success path has already closed the stream and set it to null, so this
                    // block only runs cleanup after a failure.
                    if (!saved) {
                        if (fout != null) {
                            try {
                                fout.close();
                            } catch (Exception e) {
                                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                            }
                        }
                        Toast.makeText(this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                // From Android Q on, the image is also written again through MediaStore, and the
                // path string is used as its display name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    addImageGallery(new File(filename));
                } else {
                    saveBitmapToAlbumAfterQ(this, image, filename);
                }
            }
            Toast.makeText(this, getString(R.string.tips_snapshot_ok), Toast.LENGTH_LONG).show();
            Tools.Log_2.Print(2, "Add Image to gallery : " + filename);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            Toast.makeText(this, getString(R.string.tips_snapshot_failed), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    //保存 Bitmap图片到 相册
    private static boolean saveBitmapToAlbumAfterQ(Context context, Bitmap bitmap, String picName) {
        // Inserts a pending MediaStore row, writes the JPEG at quality 50 through the returned
        // URI, and then publishes the row.
        try {
            Uri extBaseUri;
            // Uses the external image store when external storage is mounted and the internal
            // store otherwise.
            if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
                extBaseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else {
                extBaseUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            }
            ContentValues values = getImageContentValues(context, picName);
            Uri uri = context.getContentResolver().insert(extBaseUri, values);
            if (uri == null) return false;
            OutputStream outputStream = null;
            try {
                outputStream = context.getContentResolver().openOutputStream(uri);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                // The values are cleared so the update only changes IS_PENDING. Setting it to 0
                // makes the finished image visible to other apps.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(uri, values, null, null);
            } catch (Exception e) {
                // On a write failure the pending row is deleted, so no half-written entry stays in
                // the gallery.
                context.getContentResolver().delete(uri, null, null);
                e.printStackTrace();
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            return false;
        }
        return true;
    }

    /**
     * Builds the columns for a new image under DCIM. IS_PENDING starts at 1, which keeps the entry
     * hidden until the writer sets it to 0. The three time columns all get the current time in
     * milliseconds. RELATIVE_PATH and IS_PENDING exist only from Android Q on, and only the
     * Q-and-later path calls this.
     */
    public static ContentValues getImageContentValues(Context context, String picName) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, picName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/*");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis());
            values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
            return values;
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            return null;
        }
    }

    /**
     * Builds names such as IMG_ followed by the year, month and day, an underscore, and the time.
     * For example, 14:05:09 gives the time part 140509. The month is shifted by one because
     * Calendar months start at zero. Two snapshots in the same second get the same name, and the
     * second one overwrites the first.
     */
    private static String getFileNameWithTime() {
        try {
            final Calendar calendar = Calendar.getInstance();
            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int day = calendar.get(Calendar.DAY_OF_MONTH);
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);
            final int second = calendar.get(Calendar.SECOND);
            return "IMG_" + String.format("%04d%02d%02d_%02d%02d%02d.jpg", year, month, day, hour, minute, second);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        return "";
    }

    /**
     * Maps frame rate to a quality word: below 3 is bad, 3 to 5 is normal, and 6 or more is good.
     * For example, fps 5 gives normal.
     */
    private String getPerformance(int fps) {
        if (fps < 3)
            return getText(R.string.txtBad).toString();
        else if (fps < 6)
            return getText(R.string.txtNormal).toString();
        return getText(R.string.txtGood).toString();
    }
    /**
     * Creates the snapshot directory with a single mkdir, only while the tunnel reports the
     * selected channel as connected. Failures are only logged.
     */
    private void PrepareSnapshotFolder() {
        try {
            if (mTunnel != null && mTunnel.IsConnected(mSelectedChannel)) {
                final File storage = new File(MainActivity._SaveImageDir);
                final File folder = new File(MainActivity._SaveImageDir);
                if (!storage.exists()) {
                    try {
                        storage.mkdir();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
                if (!folder.exists()) {
                    try {
                        folder.mkdir();
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Returns the last displayed frame when there is one. Otherwise it asks the client for a
     * snapshot of the selected channel, or returns null without a client and tunnel.
     */
    private Bitmap GetSnapshot() {
        PrepareSnapshotFolder();
        try {
            if (_CurrentBitmap != null) {
                return _CurrentBitmap;
            }
            if (_Client != null && mTunnel != null) {
                return _Client.GetSnapshot(mSelectedChannel);
            }
            return null;
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            return null;
        }
    }
    /**
     * Resets the state flags and cancels the timers, then stops the command thread, waiting up to
     * 100 ms for it. It then runs the teardown through SafeThread: Processor saves the last frame
     * into the device record's first snapshot slot, unregisters the callbacks, stops the stream
     * and sends the talk and audio flags. PostProcessorUI clears the view and references, closes
     * the dialog and finishes. The flags are reset before Processor runs, so the tunnel is told
     * talk and audio are off.
     */
    private void ExitThisPage() {
        try {
            Tools.Log_2.Print(2, "Start LiveView close");
            _isAudio = false;
            _isTalk = false;
            _isReceivedFrame = false;
            _isFirstStart = false;
            batteryMode_temp = -1;
            _PrevOnLineCount = 0;
            if (timeOut_timer != null) {
                timeOut_timer.cancel();
                timeOut_timer = null;
            }
            if (timeOut_task != null) {
                timeOut_task.cancel();
                timeOut_task = null;
            }
            if (resendStart_timer != null) {
                resendStart_timer.cancel();
                resendStart_timer = null;
            }
            if (UpdateInfoTimer != null) {
                UpdateInfoTimer.cancel();
                UpdateInfoTimer = null;
            }
            if (received_CMD_Thread != null && received_CMD_Thread.isAlive()) {
                received_CMD_Thread.interrupt();
                received_CMD_Thread.join(100);
            }
            // Teardown needs a live client and tunnel. Without them the page just closes.
            if (Monitor == null || _Client == null || mTunnel == null) {
                finish();
                return;
            }
            Tools.ShowWaitingDialog(LiveViewActivity.this, "", getString(R.string.refreshing));
            // Once PostProcessorUI has cleared Monitor, a later call such as onStop after back
            // goes straight to finish.
            new Tools.SafeThread(LiveViewActivity.this, new Object().getClass()) {
                @Override
                public void Processor() {
                    final Bitmap snapshot = GetSnapshot();
                    if (snapshot != null) {
                        mDevice.Snapshots[0] = snapshot;
                        MainActivity.UpdateDevice(mDevice);
                    }
                    Tools.Log_2.Print(2, "LiveView closing");
                    if (_Client != null) {
                        Tools.Log_2.Print(2, "LiveView thread closing page");
                        _Client.RemoveVideoCallback(_VideoCallback);
                        _Client.RemoveAudioCallback(_AudioCallback);
                        _Client.StopStream(mSelectedChannel, false);
                    }
                    if (mTunnel != null) {
                        mTunnel.SetTalking_NEW(mSelectedChannel, _isTalk, 4, 3);
                        mTunnel.SetAudio(mSelectedChannel, _isAudio);
                        mTunnel.SetGetCommandCallback(null);
                        mTunnel.StopAllCommandCallback();
                    }
                    Tools.Log_2.Print(2, "LiveView closed");
                }

                @Override
                public void PostProcessorUI() {
                    if (Monitor != null) {
                        Monitor.setImageBitmap(null);
                    }
                    Monitor = null;
                    mTunnel = null;
                    _Client = null;
                    Tools.CloseWaitingDialog();
                    Tools.Log_2.Print(2, "LiveView finish");
                    finish();
                }
            }.start();
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Switches the page to the given channel. On the calling thread it unhooks the callbacks,
     * stops the command thread and timers, turns off audio and talk on the old channel, closes the
     * panels and hides the diagnostic labels. A worker thread then fetches the client and tunnel,
     * registers the callbacks and calls InitStream. The panels must already be bound by ShowInfo.
     */
    public void SetCurrentCH(final int _ch) {
        try {
            Tools.Log_2.Print(2, "SetCurrentCH : " + _ch);
            bitRateCount = 0;
            _isReceivedFrame = false;
            enableBottomBar();
            if (_Client != null) {
                _Client.RemoveVideoCallback(_VideoCallback);
                _Client.RemoveAudioCallback(_AudioCallback);
            }
            if (mTunnel != null) {
                mTunnel.SetGetCommandCallback(null);
                mTunnel.StopAllCommandCallback();
            }
            if (received_CMD_Thread != null && received_CMD_Thread.isAlive()) {
                received_CMD_Thread.interrupt();
                received_CMD_Thread.join(100);
            }
            if (timeOut_timer != null) {
                timeOut_timer.cancel();
                timeOut_timer = null;
            }
            if (timeOut_task != null) {
                timeOut_task.cancel();
                timeOut_task = null;
            }
            if (resendStart_timer != null) {
                resendStart_timer.cancel();
                resendStart_timer = null;
            }
            if (_isAudio && _Client != null) {
                _Client.SetAudioEnable(mSelectedChannel, false);
            }
            if (_isTalk) {
                mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
            }
            if (panel_ExtMenu.getVisibility() == View.VISIBLE) {
                panel_ExtMenu.setVisibility(View.GONE);
            }
            if (Layout_AddFunction.getVisibility() == View.VISIBLE) {
                Layout_AddFunction.setVisibility(View.GONE);
            }
            if (Layout_Light.getVisibility() == View.VISIBLE) {
                Layout_Light.setVisibility(View.GONE);
            }
            if (Layout_Alarm.getVisibility() == View.VISIBLE) {
                Layout_Alarm.setVisibility(View.GONE);
            }
            if (txtConnectionModeSlash != null) {
                txtConnectionModeSlash.setVisibility(View.INVISIBLE);
            }
            if (txtRespFirstIFrame != null) {
                txtRespFirstIFrame.setVisibility(View.INVISIBLE);
            }
            if (txtRespFirstIFrameSlash != null) {
                txtRespFirstIFrameSlash.setVisibility(View.INVISIBLE);
            }
            if (txtDecodeStatus != null) {
                txtDecodeStatus.setVisibility(View.INVISIBLE);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The old channel is captured before the field changes, so the old stream
                        // can be stopped afterwards.
                        final int pre_ch = mSelectedChannel;
                        batteryMode_temp = -1;
                        _batteryLevel = -1;
                        _isAudio = false;
                        _isTalk = false;
                        _isFirstStart = false;
                        _isBattery = false;
                        _isPIR = false;
                        _isLight = false;
                        _isAlarm = false;
                        _TimerTick = 0;
                        // Zero sizes let InitStream run again, and they make the next frame count
                        // as a size change.
                        mVideoWidth = mVideoHeight = 0;
                        mSelectedChannel = _ch;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (txtResolution != null) {
                                    txtResolution.setText("");
                                }
                                if (Monitor != null) {
                                    Monitor.setImageBitmap(null);
                                }
                                // The subtitle shows the channel counted from 1, so channel 2
                                // appears as CH3.
                                getSupportActionBar().setSubtitle(getText(R.string.dialog_LiveView).toString() +  " : " + mDevice.NickName + " - CH" + (mSelectedChannel + 1));
                                Tools.ShowWaitingDialog(LiveViewActivity.this, "", getText(R.string.loading).toString());
                            }
                        });
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        _Client = CameraSet.GetMetaClient(mDevUID);
                        if (_Client != null) {
                            // The old stream is stopped only on a real switch. The first call
                            // keeps the same channel and starts its stream normally.
                            if (pre_ch != _ch) {
                                _Client.StopStream(pre_ch);
                                isCheckLight = true;
                            }
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mTunnel = (P2PTunnel) _Client.GetTunnel();
                        }
                        if (mTunnel != null) {
                            mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);
                            if (mDevice == null) {
                                mDevice = DatabaseManager.Get(mDevUID, 0);
                            }
                            // The quality request needs the device record, so the fallback to
                            // channel 0 comes first.
                            final byte[] streamCtrlReq = P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent(mDevice.ChannelIndex, (byte)mDevice.VideoQuality);
                            // Sent once for the device record's channel and quality. The flag then
                            // stays false for the rest of this activity.
                            if (setVideoQuality){
                                mTunnel.SendCommand(mDevice.ChannelIndex, 800, streamCtrlReq, 3000);
                                setVideoQuality = false;
                            }
                            if (mDevice != null) {
                                Tools.Log_2.Print(2, "Try to init CH : " + mSelectedChannel);
                                _VideoCallback._Activity = LiveViewActivity.this;
                                _AudioCallback._Activity = LiveViewActivity.this;
                                _CommandCallback._Activity = LiveViewActivity.this;
                                // The callbacks are registered before InitStream starts the
                                // stream, so the first frames and replies have somewhere to go.
                                _Client.AddVideoCallback(_VideoCallback);
                                _Client.AddAudioCallback(_AudioCallback);
                                mTunnel.SetGetCommandCallback(_CommandCallback);
                                mTunnel.StartAllCommandCallback();
                                panel_ExtMenu.setVisibility(View.GONE);
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // CommandCallback drops replies until this is true, so replies
                                // only flow after registration is complete.
                                _isFirstStart = true;
                            }
                        }
                        InitStream();
                    }catch (Exception e){
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            }).start();
            // One-shot warning 60 seconds after the switch, if no frame size has been received by
            // then. A later switch or ExitThisPage cancels it.
            timeOut_task = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!_isReceivedFrame){
                                Tools.CloseWaitingDialog();
                                Toast.makeText(LiveViewActivity.this, getText(R.string.NotPairCamera), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            };
            timeOut_timer = new Timer();
            timeOut_timer.schedule(timeOut_task, 60 * 1000);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }

    /**
     * Receives video from the client at raw, demuxed and decoded stages. Only the decoded stage
     * feeds the display; the raw stage also triggers the one-time light check.
     */
    private class VideoCallback extends AbstractObject.IVideoDataCallback {
        private LiveViewActivity _Activity = null;
        private File _DumpFile = null;
        private FileOutputStream _DumpStream = null;

        @Override
        protected boolean OnRawData(final int avChannel, final int waveType, final Object data, final int size, final long pts) {
            try {
                if (_DumpFile == null) {
                    Tools.Log_2.Print(3, "Start dump video");
                }
                // Raw packets are written out only while a dump stream is open.
                if (_DumpStream != null) {
                    _DumpStream.write((byte[]) data);
                    _DumpStream.flush();
                }
                // The flag is cleared before the requests are sent, so one armed check sends one
                // pair of requests.
                if (isCheckLight){
                    isCheckLight = false;
                    checkLight(mSelectedChannel);
                }
                Tools.Log_2.Print(0, "video_2x OnRawData : " + size);
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            return false;
        }

        /**
         * Forwards the probed codec and size to OnVideoChange, which only logs them.
         */
        @Override
        protected void OnProbeVideo(final int avChannel, final String codec, final int vw, final int vh) {
            try {
                if (_Activity != null) {
                    _Activity.OnVideoChange(codec, vw, vh);
                }
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }

        @Override
        protected boolean OnDemuxData(int avChannel, int waveType, Object data, int size, long pts, boolean keyFrame) {
            Tools.Log_2.Print(0, "video_2x OnDemuxData : " + size);
            return true;
        }

        @Override
        protected boolean OnDecodedData(final int avChannel, final int waveType, final Object data, final int size, final long pts) {
            try {
                Tools.Log_2.Print(0, "video_2x OnDecodedData : " + pts);
                // Only decoded data of the bitmap type is treated as a Bitmap frame. Any other
                // wave type reaching this hook is ignored, so the cast never runs on it.
                if (_Activity != null && waveType == AVCodec.VCodecID_BITMAP) {
                    _Activity.OnVideoFrame(pts, (Bitmap) data);
                }
            }catch (Exception e){
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            return true;
        }
    }

    /**
     * Forwards the audio format to OnAudioChange and the pts of each raw audio packet to
     * OnAudioFrame.
     */
    private class AudioCallback extends AbstractObject.IAudioDataCallback {
        private LiveViewActivity _Activity = null;

        @Override
        protected void OnProbeAudio(int avChannel, String codec, int sampleRate, int channelCount, int sampleDepth, int samples) {
            try {
                if (_Activity != null) {
                    _Activity.OnAudioChange(codec, sampleRate, channelCount, sampleDepth, samples);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }

        @Override
        protected boolean OnRawData(int avChannel, int size, Object data, int dataSize, long pts) {
            try {
                if (_Activity != null) {
                    _Activity.OnAudioFrame(pts, (byte[]) data);
                }
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            return true;
        }
    }

    /**
     * Passes tunnel command replies to OnCommand once SetCurrentCH has finished registering.
     * ExitThisPage clears the flag, so late replies are dropped.
     */
    private class CommandCallback extends P2PTunnel.ICommandCallback {
        private LiveViewActivity _Activity = null;

        @Override
        public void OnData(final int ioType, final int avIndex, final byte[] data) {
            if (_Activity != null && _isFirstStart) {
                // The tunnel hands over the command code first and the channel index second.
                _Activity.OnCommand(ioType, avIndex, data);
            }
        }
    }
    /**
     * Handles the four channel radio buttons. It resets all labels to black and hides the light
     * button until the new channel's light check shows it again, then maps the button id to
     * channel 0 to 3. An unchecked button leaves the channel at -1, and that value is passed on as
     * it is.
     */
    public void onRadioButtonClicked(final View _view) {
        try {
            txtch01.setTextColor(Color.BLACK);
            txtch02.setTextColor(Color.BLACK);
            txtch03.setTextColor(Color.BLACK);
            txtch04.setTextColor(Color.BLACK);
            lightButton.setVisibility(View.GONE);
            final boolean checked = ((RadioButton) _view).isChecked();
            int channel = -1;
            switch (_view.getId()) {
                case R.id.radioCh1:
                    if (checked) {
                        txtch01.setTextColor(Color.WHITE);
                        channel = 0;
                    }
                    break;
                case R.id.radioCh2:
                    if (checked) {
                        txtch02.setTextColor(Color.WHITE);
                        channel = 1;
                    }
                    break;
                case R.id.radioCh3:
                    if (checked) {
                        txtch03.setTextColor(Color.WHITE);
                        channel = 2;
                    }
                    break;
                case R.id.radioCh4:
                    if (checked) {
                        txtch04.setTextColor(Color.WHITE);
                        channel =3;
                    }
                    break;
            }
            SetCurrentCH(channel);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    /**
     * Opens the gallery for the snapshot directory when the directory lists at least one file. A
     * missing directory lists null, and like an empty one it only shows the no-snapshot toast.
     */
    private void callAlbumFunction(){
        try {
            final File folder = new File(MainActivity._SaveImageDir);
            final String[] imageNames = folder.list();
            if (imageNames != null && imageNames.length > 0) {
                mIsOpenAlbum = true;
                final String filename = folder.getAbsolutePath() + "/" + imageNames[imageNames.length - 1];
                final Intent intent = new Intent(this, GridViewGalleryActivity.class);
                intent.putExtra("snap", mDevUID);
                intent.putExtra("images_path", folder.getAbsolutePath());
                startActivity(intent);
            } else {
                final String msg = getText(R.string.tips_no_snapshot_found).toString();
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    /**
     * Saves the current frame under a timestamped name in the snapshot directory. saveImage
     * reports the result with a toast.
     */
    private void callSnapshotFunction(){
        try {
            final String filename = MainActivity._SaveImageDir + "/" + getFileNameWithTime();
            final Bitmap snapshot = GetSnapshot();
            saveImage(filename, snapshot);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    /**
     * Works only with a client. It closes the three function panels and enables their buttons from
     * the support flags. It then toggles the extension menu and the add-function layout, each
     * based on its own current visibility.
     */
    private void callExtMenuFunction(){
        try {
            if (_Client != null) {
                Layout_Pir.setVisibility(View.GONE);
                Layout_Light.setVisibility(View.GONE);
                Layout_Alarm.setVisibility(View.GONE);
                btn_Move.setEnabled(_isPIR);
                btn_Light.setEnabled(_isLight);
                btn_Alarm.setEnabled(_isAlarm);
                panel_ExtMenu.setVisibility((panel_ExtMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
                Layout_AddFunction.setVisibility((Layout_AddFunction.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE));
                Tools.Log_2.Print(1, "panel_ExtMenu Visible : " + (panel_ExtMenu.getVisibility() == View.VISIBLE));
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    /**
     * Posted to the UI thread. Any active talk-back is ended first, and then listening is toggled
     * on the client. Because talk-back turns listening off, calling this right after ending talk
     * turns listening back on.
     */
    private void callAudioFunction(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mTunnel != null && audioButton != null){
                        if(_isTalk){
                            _isTalk = false;
                            microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
                            mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
                        }
                        if (_isAudio){
                            _isAudio = false;
                            audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
                            _Client.SetAudioEnable(mSelectedChannel, _isAudio);
                        }else {
                            _isAudio = true;
                            audioButton.setImageResource(R.drawable.ic_menu_speaker);
                            _Client.SetAudioEnable(mSelectedChannel, _isAudio);
                        }
                    }
                }catch (Exception e){
                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                }
            }
        });
    }
    /**
     * Listening and talking are kept exclusive: the speaker is muted on the client before
     * talk-back starts.
     */
    private void startTalkBackFunction(){
        try{
            if (_isAudio) {
                _isAudio = false;
                audioButton.setImageResource(R.drawable.ic_menu_mute_inverse);
                _Client.SetAudioEnable(mSelectedChannel, false);
            }
            _isTalk = true;
            microphoneButton.setImageResource(R.drawable.ic_menu_microphone);
            mTunnel.SetTalking_NEW(mSelectedChannel, true, 4, 3);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 2;
    /**
     * Toggles talk-back once RECORD_AUDIO is granted. Without the permission the tap only requests
     * it, and onRequestPermissionsResult ignores this request code, so the user has to tap again
     * after granting. Ending talk-back also calls callAudioFunction, which toggles listening.
     */
    private void callMicrophoneFunction(){
        try {
            if (mTunnel != null && microphoneButton != null){
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                            REQUEST_PERMISSION_RECORD_AUDIO);
                }else {
                    if (!_isTalk) {
                        startTalkBackFunction();
                    } else {
                        stopTalkBackFunction();
                        callAudioFunction();
                    }
                    Tools.Log_2.Print(1, "Is talking : " + _isTalk);
                }
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    private void stopTalkBackFunction(){
        try {
            _isTalk = false;
            microphoneButton.setImageResource(R.drawable.ic_menu_microphone_inverse);
            mTunnel.SetTalking_NEW(mSelectedChannel, false, 4, 3);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    /**
     * Offers four fixed entries whose list position is the channel number. Picking the channel
     * already on screen only closes the dialog. The dim amount is 0 so the video behind stays
     * fully visible.
     */
    private void ShowChannelMenu() {
        try {
            final AlertDialog dlg = new AlertDialog.Builder(this).create();
            final ListView list = new ListView(this);
            final Window window = dlg.getWindow();
            final WindowManager.LayoutParams params = ((window != null ? window.getAttributes() : null));
            if (params != null) {
                params.dimAmount = 0.0f;
            }
            list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{"CH01", "CH02", "CH03", "CH04"}));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        dlg.dismiss();
                        if (position != mSelectedChannel) {
                            SetCurrentCH(position);
                        }
                    }catch (Exception e){
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }
                }
            });
            dlg.setView(list);
            dlg.setCanceledOnTouchOutside(true);
            dlg.show();
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    @Override
    public View makeView() {
        return new TextView(this);
    }

    /**
     * Back does not call super. ExitThisPage's teardown ends with finish, and so does its early
     * return.
     */
    @Override
    public void onBackPressed() {
        ExitThisPage();
    }

    /**
     * Retries a snapshot save after the storage permission is granted. grantResults is read before
     * the request code is checked, so an empty result array throws and the catch logs it.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
                saveImage(MainActivity._SaveImageDir + "/" + getFileNameWithTime(), GetSnapshot());
            }
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

    }

    /**
     * The status reply is handled inline in OnCommand, and the support reply goes to
     * handleCheckLightSupport. When support is reported, that handler asks for the current light
     * state. This runs on the video callback thread.
     */
    private void checkLight(int nChancel){
        try {
            // Two requests are sent for the two light protocols. The light status request always
            // goes out on channel 0 and carries the channel in its payload. The light support
            // check goes out on the selected channel itself.
            mTunnel.SendCommand(0, CustomedAVIOCTRLDEFs.IOTYPE_RDI_GETLIGHTSTATUS_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetLightStatusReq.parseContent(nChancel));
            mTunnel.SendCommand(mSelectedChannel, CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_CHECK_SUPPORT_LIGHT_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlCheckSupportLightReq.parseContent(mSelectedChannel));
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    private void callLightFunction(int lightButtonTag){
        try {
            int light_on, light_status;
            // lightStatus flips between 0 and 1 on each tap for the light status request. The
            // camera light request instead takes its on/off value from the button tag that the
            // camera last reported.
            if (lightStatus == 0){
                lightStatus = 1;
            }else if (lightStatus == 1){
                lightStatus = 0;
            }
            mTunnel.SendCommand(0, CustomedAVIOCTRLDEFs.IOTYPE_RDI_SETLIGHTSTATUS_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetLightStatusReq.parseContent(mSelectedChannel,lightStatus));
            // A tag of 0 sends on and any other tag sends off. handleSetLight flips the tag when
            // the set reply arrives.
            light_on = lightButtonTag == 0 ? 1:0;
            mTunnel.SendCommand(mSelectedChannel, CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_SET_TX_LIGHT_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlSetCameraLightReq.parseContent(mSelectedChannel, 1, light_on), 3);
        }catch (Exception e){
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
    }
    /**
     * A zero in byte 1 of the support reply hides the light button. Any other value shows it and
     * requests the current light state, which handleLightStatus applies. The reply must be at
     * least 2 bytes long.
     */
    private void handleCheckLightSupport(byte[] data){
        if (data[1] == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lightButton.setVisibility(View.GONE);
                }
            });
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    lightButton.setVisibility(View.VISIBLE);
                }
            });
            if (mTunnel != null){
                mTunnel.SendCommand(mSelectedChannel, CustomedAVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_TX_LIGHT_REQ, CustomedAVIOCTRLDEFs.SMsgAVIoctrlGetCameraLightReq.parseContent(mSelectedChannel), 5);
            }
        }
    }
    /**
     * Byte 2 of the reply is the light state. It is stored as the button tag, and 1 shows the on
     * icon while anything else shows off. Replies of 2 bytes or fewer are ignored.
     */
    private void handleLightStatus(byte[] data){
        if (data != null && data.length > 2){
            byte tag = data[2];
            lightButton.setTag(Integer.valueOf(tag));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (tag == 1){
                        lightButton.setImageResource(R.drawable.light_status_on);
                    }else{
                        lightButton.setImageResource(R.drawable.light_status_off);
                    }
                }
            });
        }
    }
    /**
     * Any non-empty set reply flips the stored state, whatever its content. For example, tag 0
     * becomes 1 with the on icon. The cast relies on the tag being an Integer, as initBottomBar
     * and handleLightStatus set it.
     */
    private void handleSetLight(byte[] data){
        if (data != null && data.length > 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int tag, setLight;
                    tag = (Integer) lightButton.getTag();
                    if (tag == 1){
                        lightButton.setImageResource(R.drawable.light_status_off);
                        setLight = 0;
                    }else {
                        lightButton.setImageResource(R.drawable.light_status_on);
                        setLight = 1;
                    }
                    lightButton.setTag(setLight);
                }
            });
        }
    }
}

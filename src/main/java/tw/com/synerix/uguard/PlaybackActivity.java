/*
 * Plays back one recorded camera event over a MetaClient and its P2PTunnel, and shows the decoded
 * frames with playback statistics. onCreate reads the device UID and channel from the intent and
 * builds the two callbacks, and ResetLayout binds the client, the tunnel and the views. onStart
 * calls PlayVideo, which starts the playback on a background SafeThread and registers the
 * callbacks. Decoded bitmaps then reach OnVideoFrame, which updates the image, counters and seek
 * bar on the UI thread, while tunnel commands reach OnCommand, where an end-of-recording reply
 * calls StopVideo. The event to play lives in the static _CurrentEvent, which this class reads but
 * never assigns.
 */
package tw.com.synerix.uguard;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.torsavio.cloud.AbstractObject;
import com.torsavio.cloud.AVCodec;
import com.torsavio.cloud.MetaClient;
import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;
import com.torsavio.partial.CameraSet;
import com.torsavio.partial.DatabaseManager;
import com.torsavio.partial.DeviceInfo;
import com.torsavio.partial.RenderTools;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Several fields are static, so they outlive one instance and are visible to other classes; if
 * _CurrentEvent is null when the activity starts, PlayVideo shows nothing and does nothing.
 */
public class PlaybackActivity extends AppCompatActivity
{
	private static final String TAG = "PlaybackActivity";
	
	// Variables
	private String mDevUID = "";
	/**
	 * Holds the most recently created instance; OnVideoChange and OnVideoFrame post their UI work
	 * through it.
	 */
	private static PlaybackActivity _this = null;


	/**
	 * The event being played; its channel and eventTime identify the recording in every start,
	 * pause and stop request sent to _Client.
	 */
	public static AlertEvent _CurrentEvent = null;
	public static DeviceInfo mDevice;
	/**
	 * Titles of events whose playback started, appended once per successful start, so repeats
	 * appear more than once; the list is also the lock PlayVideo holds while it schedules a start.
	 */
	public static ArrayList<String> _PlayedList = new ArrayList<String>();

	/**
	 * Looked up again from CameraSet by device UID on every ResetLayout, so a rotation rebinds to
	 * whatever client CameraSet holds at that moment.
	 */
	public static MetaClient.Client _Client = null;
	public static P2PTunnel	_Tunnel = null;
	/**
	 * Channel allocated by the device for the current playback, or -1 when none; the audio and
	 * delete buttons and the decoder release in StopVideo all check for -1.
	 */
	public static int _Channel = -1;

	private int mSelectedChannel = 0;
	
	private int _VideoWidth = 0, _VideoHeight = 0;
	private final long _nsSmooth = (2*1024*1024);
	private final long _nsNormal = (1*1024*1024);
	private final long _nsStable = (512*1024);
	/**
	 * Tag strings kept on btnPlay: CheckPlayButtonStatus shows the pause icon only for "play", and
	 * the click handler treats any tag other than "stop" as a pause request.
	 */
	private final String MEDIA_STATE_STOPPED = "stop";
	private final String MEDIA_STATE_PLAYING = "play";
	private final String MEDIA_STATE_PAUSED = "pause";
	private long _CurrentNetSpeed = _nsNormal;			// default : normal

	private long _TimeTick_Sec = 0;
	private int _ReceivedAudioDataSize = 0;

	private int mSeekbarCounter = 0;
	/**
	 * Recording length in milliseconds from the StartPlayback reply; the seek bar uses it divided
	 * by 1000, and TimeDuration formats it as is.
	 */
	private static int _CurrentDuration = 0;
	/**
	 * Highest presentation time shown so far, in milliseconds, reset to 0 on each start;
	 * UpdatePlaybackStatus ignores smaller values so the seek bar never moves backwards.
	 */
	private static int _CurrentPTS = 0;

	/**
	 * Flipped by each successful PausePlayback request, because the same request both pauses and
	 * resumes; StopVideo clears it.
	 */
	private static boolean _IsPause = false;
	
	private MySeekBar _SeekBar = null;
	private VideoCallback _VideoCallback = null;
	private CommandCallback _CommandCallback = null;
	private Handler _PrepareEndPlaybackHandler = null;

	private int mVideoWidth = 0, mVideoHeight = 0;
	/**
	 * Receives the render view once the layout is built, and the PTZ controllers and image size
	 * once the first frame's size is known.
	 */
	private RenderTools.DefaultRenderViewTouchListener OnRenderViewTouchListener = new RenderTools.DefaultRenderViewTouchListener();

	@Override
	public void onCreate(Bundle SavedState)
	{
		try
		{
			super.onCreate(SavedState);
			setContentView(R.layout.playback_portrait);

			_this = this;
			
			// Full screen, keep screen on
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Both "dev_uid" and "camera_channel" are expected in the extras; without extras the
			// exception is logged and ResetLayout is skipped.
			Bundle extras = getIntent().getExtras();
			mDevUID = extras.getString("dev_uid");
			mSelectedChannel = extras.getInt("camera_channel");

			mDevice = DatabaseManager.Get(mDevUID, mSelectedChannel);

			Tools.Log_2.Print(2, "Create and PlayVideo");

			_VideoCallback = new VideoCallback();
			_CommandCallback = new CommandCallback();
			// The callbacks forward data only when _Parent is set, so they are linked back here
			// before any playback registers them.
			_VideoCallback._Parent = this;
			_CommandCallback._Parent = this;

			// Must run before onStart, because PlayVideo returns silently when btnPlay is unbound
			// and needs _Client and _Tunnel.
			ResetLayout();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	@Override
	protected void onStart()
	{
		try
		{
			super.onStart();
			// Each return to the foreground sends a new start request for the same event, since
			// onPause always stops the playback.
			PlayVideo();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	@Override
	protected void onResume()
	{
		try
		{
			super.onResume();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	@Override
	protected void onPause()
	{
		try
		{
			super.onPause();
			StopVideo();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	@Override
	protected void onStop()
	{
		try
		{
			super.onStop();
			// Mutes the event's channel on stop; it is skipped when no event is set or the channel
			// is negative.
			if (_Client != null && _CurrentEvent != null && _CurrentEvent.channel >= 0)
				_Client.SetAudioEnable(_CurrentEvent.channel, false);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	/**
	 * Runs on create and on every configuration change, rebinding the client and views and
	 * choosing the layout from the current display size.
	 */
	private void ResetLayout()
	{
		try
		{
			_Client = CameraSet.GetMetaClient(mDevice.UID);
			_Tunnel = (P2PTunnel) _Client.GetTunnel();

			SetView();

			// get the orientation
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Orientation is taken from the display's pixel size, not from the configuration: a
			// 1080x2340 display counts as portrait, and a square display counts as landscape.
			if (dm.widthPixels < dm.heightPixels) // Portrait
				SetupViewInPortraitLayout();
			else // Landscape
				SetupViewInLandscapeLayout();

			if (monitor != null)
			{
				// mVideoWidth stays 0 until the first decoded frame, so sizing is skipped before
				// then; this also keeps ModifyRenderSize from dividing by a zero width.
				if (mVideoWidth > 0)
					ModifyRenderSize();
				
				OnRenderViewTouchListener.SetRender(monitor);
				// Returns the render view to a centred fit with no custom matrix after each layout
				// change.
				monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
				monitor.setImageMatrix(null);
			}
			
			if (mVideoWidth > 0)
				ModifyRenderSize();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
			ResetLayout();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	//Views
	private TextView txtEventType = null;
	private TextView txtEventTime = null;
	private TextView txtResolution = null;
	private TextView txtFrameRate = null;
	private TextView txtBitRate = null;
	private TextView txtFrameCount = null;
	private TextView txtIncompleteFrameCount = null;
	private TextView txtStartTime = null;
	private TextView txtEndTime = null;
	private TextView tvTxt = null;
	private LinearLayout monitorLayout = null;
	private ImageView monitor = null;
	private ImageButton btnPlay = null;
	private ImageButton btnAudio = null;
	private ImageButton btnDeletplayback = null;
	/**
	 * Looks up the view fields again on every call, but attaches the button listeners only once,
	 * because each button is bound only while its field is still null.
	 */
	private void SetView()
	{
		try
		{
			txtEventType = (TextView)findViewById(R.id.txtEventType);
			txtEventTime = (TextView)findViewById(R.id.txtEventTime);
			txtResolution = (TextView)findViewById(R.id.txtResolution);
			txtFrameRate = (TextView)findViewById(R.id.txtFrameRate);
			txtBitRate = (TextView)findViewById(R.id.txtBitRate);
			txtFrameCount = (TextView)findViewById(R.id.txtFrameCount);
			txtIncompleteFrameCount = (TextView)findViewById(R.id.txtIncompleteFrameCount);
			txtStartTime = (TextView) findViewById(R.id.txt_now_time);
			txtEndTime = (TextView) findViewById(R.id.txt_total_time);
			monitorLayout = (LinearLayout)findViewById(R.id.monitorLayout);
			monitor = (ImageView)findViewById(R.id.monitor);
			tvTxt = (TextView) findViewById(R.id.tv);
			_SeekBar = (MySeekBar) findViewById(R.id.seekbar);

			// play
			if (btnPlay == null)
			{
				btnPlay = (ImageButton) findViewById(R.id.play_and_pause);
				btnPlay.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// A null or "stop" tag starts a new playback; "play" or "pause" sends
						// PauseVideo, which toggles the state on the device.
						if (btnPlay.getTag() != null && !btnPlay.getTag().equals(MEDIA_STATE_STOPPED))
							PauseVideo();
						else
							PlayVideo();
					}
				});
			}

			if (btnAudio == null)
			{
				// Audio on the current playback channel is muted when the audio button is first
				// bound.
				if (_Client != null)
					_Client.SetAudioEnable(_Channel, false);
				
				btnAudio = (ImageButton) findViewById(R.id.btnAudio);
				btnAudio.setEnabled(true);
				btnAudio.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// _Channel serves only as a check that playback is active; the toggle
						// itself acts on the event's channel.
						if (_Channel < 0 || _Client == null) 
							return ;
	
						boolean isEnabled = _Client.IsAudioEnable(_CurrentEvent.channel);
						_Client.SetAudioEnable(_CurrentEvent.channel, !isEnabled);				
						// The state is read back after the toggle, so the icon reflects what the
						// client reports: speaker when enabled, inverse speaker when muted.
						btnAudio.setBackgroundResource(_Client.IsAudioEnable(_CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
						Tools.Log_2.Print(2, "btnAudio click : " + _Client.IsAudioEnable(_CurrentEvent.channel));
					}
				});
			}
			
			if (btnDeletplayback == null)
			{
				btnDeletplayback = (ImageButton) findViewById(R.id.btnDeletplayback);
				btnDeletplayback.setEnabled(true);
				btnDeletplayback.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						if (_Channel < 0) return ;
					}
				});
			}
			// In the old-style event list the delete button is hidden entirely.
			if(EventListActivity._OldStyle)
				btnDeletplayback.setVisibility(View.GONE);
			
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());			
		}
	}

	private void SetupViewInLandscapeLayout()
	{
		try
		{
			Tools.Log_2.Print(2, "Playback SetupViewInLandscapeLayout");
			
			// No Title Bar
			ActionBar bar = getSupportActionBar();
			// Landscape shows only the video: the action bar and the title, time and control rows
			// are hidden, and SetupViewInPortraitLayout shows them again.
			bar.hide();
			
			LinearLayout title = (LinearLayout) findViewById(R.id.titleLayout);
			LinearLayout timebar = (LinearLayout) findViewById(R.id.timeLayout);
			LinearLayout ctrlbar = (LinearLayout) findViewById(R.id.controlLayout);

			title.setVisibility(View.GONE);
			timebar.setVisibility(View.GONE);
			ctrlbar.setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			
		}
	}

	private void SetupViewInPortraitLayout()
	{
		try
		{
			Tools.Log_2.Print(2, "Playback SetupViewInPortraitLayout");
			ActionBar bar = getSupportActionBar();
			bar.show();

			LinearLayout title = (LinearLayout) findViewById(R.id.titleLayout);
			LinearLayout timebar = (LinearLayout) findViewById(R.id.timeLayout);
			LinearLayout ctrlbar = (LinearLayout) findViewById(R.id.controlLayout);

			title.setVisibility(View.VISIBLE);
			timebar.setVisibility(View.VISIBLE);
			ctrlbar.setVisibility(View.VISIBLE);

			if(_CurrentEvent != null)
			{
				CheckPlayButtonStatus();
				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				// The event time is shifted by EventFragmentOld._LocalTimeOffset before it is shown in
				// the default time zone.
				cal.setTimeInMillis(_CurrentEvent.eventTime.getTimeInMillis(false) + EventFragmentOld._LocalTimeOffset);
				// Calendar.MONTH is zero-based, so 1 is added before the date is shown as
				// year/month/day hour:minute with zero padding.
				txtEventType.setText("CH " + _CurrentEvent.channelDisplay);
				txtEventTime.setText(String.format("%04d/%02d/%02d %02d:%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH)+1), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
			}
			
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			
		}
	}

	/**
	 * Must run on the UI thread; a button with no tag is first given the stopped state, so it
	 * shows the play icon.
	 */
	private void CheckPlayButtonStatus()
	{
		try
		{
			if (btnPlay != null)
			{
				if (btnPlay.getTag() == null)
					btnPlay.setTag(MEDIA_STATE_STOPPED);

				if (btnPlay.getTag().equals(MEDIA_STATE_PLAYING))
					btnPlay.setBackgroundResource(R.drawable.playback_pause);
				else
					btnPlay.setBackgroundResource(R.drawable.playback_play);
	
				btnPlay.setEnabled(true);
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			
		}
	}
	
	/**
	 * Posts to the UI thread because callers include background and callback code; the tag is
	 * stored first, then the icon is recomputed from it.
	 */
	private void SetPlayButtonStatus(final String _status)
	{
		try
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						if (btnPlay != null)
						{
							btnPlay.setTag(_status);
							CheckPlayButtonStatus();
						}
					}
					catch (Exception ex)
					{
						Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
					}
				}

			});
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());			
		}
	}

	private void PlayVideo()
	{
		// The lock covers only the scheduling of the start; the network calls run later on the
		// SafeThread, outside it.
		synchronized (_PlayedList)
		{
			try
			{
				if (btnPlay != null  && _CurrentEvent != null)
				{
					Tools.Log_2.Print(2, "Try to playback : " + _CurrentEvent.channel + " - > " + _CurrentEvent.eventTime.hour + ":" + _CurrentEvent.eventTime.minute + ":" + _CurrentEvent.eventTime.second);
					Tools.Log_2.Print(2, "Try to playback : " + _CurrentEvent.channel + " - > " + _CurrentEvent.eventUTCTime + " / " + _CurrentEvent.eventLocalTime + " / " + (_CurrentEvent.eventUTCTime-_CurrentEvent.eventLocalTime));

					Tools.ShowWaitingDialog(this, "", getString(R.string.loading));
					
					new Tools.SafeThread(this, Tools.GetFunctionName(new Object().getClass()))
					{
						@Override
						public void Processor()
						{
							// Cleared before the request, so a failed or null reply leaves
							// _Channel at -1, and PostProcessorUI then shows the timeout tip.
							_Channel = -1;
							_CurrentPTS = 0;

							if (_Client != null && _CurrentEvent != null)
							{
								// The tunnel buffer is 512 KiB while the stream starts;
								// ResetRenderSize raises it to 2 MiB when the stream is probed,
								// and StopVideo sets it back.
								_Tunnel.SetBufferSize(512 * 1024);
								_Tunnel.SetFPSCalcInterval(3000);
								_Tunnel.SetAVInOneStream(false);

								_Tunnel.SetVideoForceDecode(DatabaseManager._SystemInfo._IsDebuggerMode);
								_Tunnel.setFromLiveView(false);
								
								_Client.IsAudioEnable(_CurrentEvent.channel);
								JSONObject ret = _Client.StartPlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 5 * 1000);
								// Callbacks are registered only after a reply arrives, and
								// StopVideo removes them again.
								if (ret != null)
								{
									_Client.AddVideoCallback(_VideoCallback);
									_Tunnel.SetGetCommandCallback(_CommandCallback);
									_Tunnel.StartAllCommandCallback();
									
									_ReceivedAudioDataSize = 0;
									_CurrentPTS = 0;
									// Both fields default when missing: duration to 0 and channel
									// to 0. A duration of 90000 gives a seek bar maximum of 90 and
									// an end label of "01:30".
									_CurrentDuration = ret.optInt("duration", 0);
									_Channel = ret.optInt("channel", 0);

									// Marks the event as played and refreshes the event list so
									// the mark appears there.
									_PlayedList.add(_CurrentEvent.title);
									_CurrentEvent.hadPlayed = true;
									Tools.Log_2.Print(2, "_PlayedList : " + _PlayedList.size() + "/" + ret.toString());
									EventFragmentOld.RefreshUI();

									// The stream is reset and muted after each start, so playback
									// always begins without sound.
									_Client.ResetStream(_Channel);
									_Client.SetAudioEnable(_Channel, false);

									Tools.Log_2.Print(2, "Allocate PlayVideo channel : " + _Channel);

									if (_SeekBar != null)
									{
										_SeekBar.setProgress(0);
										_SeekBar.setMax(_CurrentDuration/1000);
										_SeekBar.setTag(_CurrentDuration);
									}
								}
							}
						}

						@Override
						public void PostProcessorUI()
						{
							Tools.CloseWaitingDialog();
							// Success needs an allocated channel and a duration other than 1; a
							// duration of 0 still counts as success.
							if(_Channel>=0&&_CurrentDuration!=1)
							{
								if (btnAudio != null)
								{
									btnAudio.setBackgroundResource(_Client.IsAudioEnable(_CurrentEvent.channel) ? R.drawable.ic_menu_speaker : R.drawable.ic_menu_speaker_inverse);
								}
								
								txtEndTime.setText(TimeDuration(_CurrentDuration));
								SetPlayButtonStatus(MEDIA_STATE_PLAYING);
							}
							else
							{
								if (monitor != null)
								{
									monitor.setImageResource(R.drawable.playback_msg320);
								}
								monitor.setVisibility(View.GONE);
								tvTxt.setVisibility(View.VISIBLE);
								tvTxt.setText(getString(R.string.tips_play_record_timeout));

								// After a failed start, StopVideo detaches whatever was registered
								// and resets the button to stopped.
								StopVideo();
							}
						}
					}.start();
				}
			}
			catch (Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
	}

	private void PauseVideo()
	{
		try
		{
			if (btnPlay != null && _Client != null && _CurrentEvent != null)
			{
				// The icon changes only when the device accepts the request: the first success
				// sets the tag to "pause", which shows the play icon.
				if (_Client.PausePlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 3000))
				{
					_IsPause = !_IsPause;
					SetPlayButtonStatus(_IsPause ? MEDIA_STATE_PAUSED : MEDIA_STATE_PLAYING);
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			
		}
	}

	/**
	 * Works in three stages: the stop request and video-callback removal whenever a client exists,
	 * the tunnel command-callback detach, and the decoder release only while a channel is
	 * allocated.
	 */
	private void StopVideo()
	{
		try
		{
			if (_Client != null)
			{
				if (_Client.StopPlayback(_CurrentEvent.channel, _CurrentEvent.eventTime, 1, 3000))
					Tools.Log_2.Print(2, "Stop Playback SUCCESS");

				// A stopped playback is not paused; the next one starts playing.
				_IsPause = false;
				SetPlayButtonStatus(MEDIA_STATE_STOPPED);
				_Client.RemoveVideoCallback(_VideoCallback);
			}
			
			if (_Tunnel != null)
			{
				_Tunnel.SetGetCommandCallback(null); 
				_Tunnel.StopAllCommandCallback();
			}

			if (_Client != null && _CurrentEvent != null && _Channel >= 0)
			{
				Tools.Log_2.Print(2, "Try to Stop Playback");

				_Client.ReleaseVideoDecoder(_CurrentEvent.channel);
				_Client.ReleaseAudioDecoder(_CurrentEvent.channel);

				Tools.Log_2.Print(2, "Stop Playback SUCCESS");
				// Marking no channel makes a second StopVideo skip the decoder release and
				// disables the audio and delete buttons.
				_Channel = -1;
				_PrepareEndPlaybackHandler = null;
				_Tunnel.SetBufferSize(512 * 1024);
				Tools.Log_2.Print(2, "Stop Playback End");
				
				Tools.CloseWaitingDialog();
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			
		}
	}

	/**
	 * Forwards every tunnel command to the parent's OnCommand, which moves the handling to the UI
	 * thread.
	 */
	private class CommandCallback extends P2PTunnel.ICommandCallback
	{
		private PlaybackActivity _Parent = null;
		
		@Override
		public void OnData(int cmd, int channel, byte[] payload)
		{
			if (_Parent != null)
			{
				_Parent.OnCommand(cmd, channel, payload);
			}
		}
	}
	
	/**
	 * Receives stream probes and decoded frames from the client and forwards them to the parent;
	 * raw data is written only when a dump stream is open.
	 */
	private class VideoCallback extends AbstractObject.IVideoDataCallback
	{
		private PlaybackActivity _Parent = null;
		private File _DumpFile = null;
		private FileOutputStream _DumpStream = null;
		
		@Override
		protected void OnProbeVideo(int channel, String meta, int videoWidth, int videoHeight)
		{
			try
			{
				if (_Parent != null)
					_Parent.OnVideoChange(channel, meta, videoWidth, videoHeight);
			}
			catch (Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
		}
		
		@Override
		protected boolean OnRawData(int channel, int format, Object data, int nLengthInByte, long ms)
		{
			try
			{
				if (_DumpStream != null)
				{
					Tools.Log_2.Print(2, "Create and PlayVideo");
					// Appends the first nLengthInByte bytes of each raw packet and flushes, so the
					// dump stays complete if the process ends.
					_DumpStream.write((byte[])data, 0, nLengthInByte);
					_DumpStream.flush();
				}
			}
			catch (Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
			
			return false;
		}

		@Override
		protected boolean OnDecodedData(int channel, int format, Object data, int nLengthInByte, long ms)
		{
			try
			{
				// Only frames of the bitmap type are passed on, and they are cast to Bitmap.
				// Returning true reports the decoded data as handled.
				if (_Parent != null && format == AVCodec.VCodecID_BITMAP)
					_Parent.OnVideoFrame(channel, (Bitmap)data, ms);
			}
			catch (Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}

			return true;
		}
	}

	/**
	 * Raises the tunnel buffer on the UI thread when the stream changes; the new width and height
	 * are only logged.
	 */
	private void OnVideoChange(int _ch, String _codec, final int _w, final int _h)
	{
		try
		{
			_this.runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					try
					{
						ResetRenderSize();
						Tools.Log_2.Print(3, "Plackback video stream changing : " + _w + "x" + _h);
					}
					catch (Exception ex)
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
			});				
		}
		catch(Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	/**
	 * Static and touches only _Tunnel, setting its buffer to 2 MiB, which is 2,097,152 bytes.
	 */
	public static void ResetRenderSize()
	{
		try
		{
			_Tunnel.SetBufferSize(2 * 1024 * 1024);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	private void OnVideoFrame(final int _ch, final Bitmap _bitmap, final long _pts)
	{
		try
		{
			// A size change, including the first frame against the initial 0x0, reconfigures touch
			// handling and rescales the view before frames keep arriving.
			if (mVideoWidth != _bitmap.getWidth() || mVideoHeight != _bitmap.getHeight())
			{
				mVideoWidth = _bitmap.getWidth();
				mVideoHeight = _bitmap.getHeight();
				Tools.Log_2.Print(2, "Get real video frame : " + mVideoWidth  + "x" + mVideoHeight);
				
				runOnUiThread(new Runnable()
				{				
					@Override
					public void run()
					{
						try
						{
							OnRenderViewTouchListener.SetRender(monitor);
							OnRenderViewTouchListener.SetPTZControllerH(mSelectedChannel, _Tunnel, true);
							OnRenderViewTouchListener.SetPTZControllerV(mSelectedChannel, _Tunnel, true);
							OnRenderViewTouchListener.SetImageSize(mVideoWidth, mVideoHeight);
							ModifyRenderSize();
							Tools.CloseWaitingDialog();
							Tools.Log_2.Print(2, "Set render size : " + monitor.getLayoutParams().width + "x" + monitor.getLayoutParams().height);
						}
						catch (Exception ex)
						{
							Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
						}
					}
				});				
			}
			
			// Posted for every frame: it refreshes the counters, shows the bitmap and advances the
			// seek bar.
			_this.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{	
						if (txtIncompleteFrameCount != null)
							txtIncompleteFrameCount.setText("" + _Tunnel.GetFailFrameCount());

						if (txtFrameCount != null)
							txtFrameCount.setText("" + _Tunnel.GetFrameCount());

						if (txtFrameRate != null)
							txtFrameRate.setText("" + _Tunnel.GetFPS());

						if (txtBitRate != null)
							txtBitRate.setText((_Tunnel.GetBPS() / 1024) +" Kbps");

						if (txtResolution != null)
						{
							// A frame height of 1072 or 1008 is shown as 1080; every other size is
							// shown as decoded.
							if(_bitmap.getHeight()==1072||_bitmap.getHeight()==1008)
								txtResolution.setText(_bitmap.getWidth()+"x"+"1080");
							else
								txtResolution.setText(_bitmap.getWidth()+"x"+_bitmap.getHeight());
						}
						
						if (monitor != null)
							monitor.setImageBitmap(_bitmap);

						UpdatePlaybackStatus((int) _pts);
					}
					catch (Exception ex)
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
			});
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	private void OnAudioFrame(int _ch, byte[] _data, long _ms)
	{
		try
		{
			_ReceivedAudioDataSize += _data.length;

			// while audio is muted, wait for the duration of the received audio data
			if (_Client != null && _CurrentEvent != null && !_Client.IsAudioEnable(_CurrentEvent.channel))
			{
				int delay = _data.length * 1000 / (8000*2);
				long start_tick = System.currentTimeMillis();
				while (System.currentTimeMillis()-start_tick < delay)
				{
					Thread.sleep(1);
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	private void OnCommand(int _cmd, int _ch, byte[] _payload)
	{
		try
		{
			Tools.Log_2.Print(2, "PlaybackActivity -> OnCommand : " + _cmd + " / " + _ch);
			if (_Tunnel == null)
				return;

			runOnUiThread(new Runnable()
			{				
				@Override
				public void run()
				{
					try
					{
						// 795 case to IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP
						if (_cmd == 795)
						{	
							Tools.Log_2.Print(0, "PlaybackActivity -> Receive IOCommand : IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP -> ch : " + _ch + ", _payload[0] : " + _payload[0]);
							// end of the recording
							if (_payload[0] == 7)
							{
								Tools.Log_2.Print(2, "UpdatePlaybackStatus to the END");
								Toast.makeText(PlaybackActivity.this, getString(R.string.tips_play_record_end), Toast.LENGTH_LONG).show();

								// Resets the seek bar and elapsed label to 00:00 before the stop.
								RefreshTimeStamp(0);
								StopVideo();					
							}
						}
					}
					catch (Exception ex)
					{
						Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
					}
				}
			});
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	/**
	 * Converts a millisecond time to seek-bar seconds and labels; a time of 65000 gives progress
	 * 65 and "01:05". The maximum is set again each time from _CurrentDuration.
	 */
	private void RefreshTimeStamp(int _pts)
	{
		try
		{
			if (_SeekBar == null)
				_SeekBar = (MySeekBar) findViewById(R.id.seekbar);

			if (_SeekBar != null)
				_SeekBar.setProgress(_pts/1000);
			
			if (_SeekBar != null)
				_SeekBar.setMax(_CurrentDuration/1000);

			if (txtStartTime != null)
				txtStartTime.setText(TimeDuration(_pts));

			if (txtEndTime != null)
				txtEndTime.setText(TimeDuration(_CurrentDuration));
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}
	
	private void UpdatePlaybackStatus(int _pts)
	{
		try
		{
			if (_CurrentEvent != null)
			{
				// A time of zero or less closes the loading dialog, which otherwise stays open
				// until the first sized frame.
				if (_pts <= 0)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								Tools.CloseWaitingDialog();
							}
							catch (Exception ex)
							{
								Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
							}
						}
					});
				}

				// Equal times still refresh, but a smaller time from a late frame is ignored.
				if (_pts >= _CurrentPTS)
				{
					_CurrentPTS = _pts;
					RefreshTimeStamp(_pts);
				}
			}
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}

	@Override
	public void onBackPressed()
	{
		try
		{
			ExitThisPage();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	/**
	 * Flags the return for EventFragmentOld, and sets isLeave on the tunnel only while StopVideo
	 * runs, before the activity finishes.
	 */
	private void ExitThisPage()
	{
		try
		{
			EventFragmentOld._isFromPlayback = true;
			_Tunnel.isLeave = true;
			StopVideo();
			_Tunnel.isLeave = false;
			finish();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			
		}
	}

	/**
	 * Only minutes and seconds are shown, so hours are dropped: 3,725,000 ms (1 h 2 min 5 s)
	 * formats as "02:05".
	 */
	private String TimeDuration(long _ms)
	{
		// durations are formatted in UTC so the local zone offset is not added
		SimpleDateFormat format = new SimpleDateFormat("mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(_ms));
	}

	/**
	 * Fits the video to the screen width first, and fits it to the height only if the result would
	 * be too tall.
	 */
	private void ModifyRenderSize()
	{
		try
		{
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			int _screenWidth = dm.widthPixels;
			int _screenHeight = dm.heightPixels;
			ViewGroup.LayoutParams layoutParams = monitor.getLayoutParams();
			
			layoutParams.width = _screenWidth;
			// On a 1080x2340 screen, a 1920x1080 video gives 1080*1080/1920 = 607.5, truncated to
			// 607.
			layoutParams.height = (int) ((float) (_screenWidth * mVideoHeight) / mVideoWidth);

			// On a 2340x1080 screen the first pass gives 1316, which exceeds 1080, so the height
			// becomes 1080 and the width 1080*1920/1080 = 1920.
			if (layoutParams.height > _screenHeight)
			{				
				layoutParams.height = _screenHeight;
				layoutParams.width = (int) ((float) (_screenHeight * mVideoWidth) / mVideoHeight);
			}
			
			monitor.setLayoutParams(layoutParams);
			monitor.requestLayout();
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		}
	}
}

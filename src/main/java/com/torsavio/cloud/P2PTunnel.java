/*
 * Wraps the native peer-to-peer libraries IOTCAPIs and AVAPIs in a tunnel object for one device
 * UID. Static methods load and initialise the shared library once, guarded by IsLibInit, and can
 * search the LAN for devices, returning the results as JSON. The constructor makes sure the
 * library is ready, records library versions, caps the network timeouts and sizes the per-channel
 * arrays to chIndex+1, with every channel id set to -1. Connection state lives in _avSessionID,
 * _avChID and _ConnectStatus; IsAlive, IsConnected and GetConnectStatus read that state and may
 * call Release when a session check fails. _TunnelInfo gathers versions, credentials and session
 * details for callers.
 */
package com.torsavio.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.st_ConnectOption;
import com.tutk.IOTC.st_LanSearchInfo2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class P2PTunnel extends AbstractObject.ITunnel
{
    /**
     * Static flag shared by every tunnel: WaitForP2PLibReady sets it after loading and
     * initialising, and DeInit clears it, so the load runs again only after a DeInit.
     */
    private static boolean IsLibInit = false;
	/**
	 * Remembers the libVersion passed to the last initialisation; 0 selects the default libraries,
	 * as the load log shows.
	 */
	private static int _IOTC_LIB_VERSION = 0;
	
	private static final int _FRAMEINFO_SIZE = 24;	
	public static final int _DefaultCommandTimeOut = 3000;
    private static final int _AVSyncMaxRange = 2000;
    /**
     * IsAlive uses this as the minimum gap in ms between two real session checks.
     */
    private static final int _SessionCheckInterval = 5000;
    private static final int _AudioChannel = 1;

    public static boolean _FrameInfoDebug = false;
    public static final boolean _KeepAliveFlag = true;
    public static int isException = 0;
    public boolean isLeave = false;

    public void setFromLiveView(boolean fromLiveView) {
        isFromLiveView = fromLiveView;
    }

    // true until the session mode has been logged the first time
    private boolean isFirstNetModeLog = true;

    /**
     * Returns a JSONArray of name, uid, ipaddr and port for each device found, or null when
     * nothing is found or a call throws, so callers never get an empty array. The timeOut is
     * passed as is, along with one fifth of it, e.g. 3000 and 600.
     */
    public static JSONArray SearchByLan(int timeOut)
	{
		try
		{
			// One-element array so the native call can write back how many devices it filled in.
			int[] nDeviceNum = { 0 };
			
			st_LanSearchInfo2[] result = IOTCAPIs.IOTC_Lan_Search2_Ex(nDeviceNum, timeOut, timeOut / 5);
			if (result != null && nDeviceNum[0] > 0)
			{
				JSONArray arr = new JSONArray();
				
				for (int i = 0; i < nDeviceNum[0]; ++i)
				{
					// Null slots are skipped, so the array can hold fewer entries than the
					// reported count.
					if (result[i] != null)
					{
						JSONObject deviceInfo = new JSONObject();
						
						deviceInfo.put("name", new String(result[i].DeviceName, "UTF-8"));
						deviceInfo.put("uid", new String(result[i].UID, "UTF-8"));
						deviceInfo.put("ipaddr", new String(result[i].IP, "UTF-8"));
						deviceInfo.put("port", result[i].port);
						
						arr.put(deviceInfo);
					}
				}
				
				// If every slot was null, control falls through to the fail log and null.
				if (arr.length() > 0)
				{
					Tools.Log_2.Print(2, Tools.GetFunctionName(new Object().getClass()) + " success");
					return arr;
				}
			}
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print(4, Tools.GetFunctionName(new Object().getClass()) + " fail");
		return null;
	}		
     
    private boolean isFromLiveView = false;
    private boolean isP2P = true;
	/**
	 * DeInit runs first and does nothing unless IsLibInit is set; IOTC is then initialised before
	 * AV, with a 512 KiB AV client buffer. Exceptions are only logged, so the caller still goes
	 * on.
	 */
	private static void ReInitAndWait(int timeOut)
	{
		try
		{
            DeInit();
            Tools.Log_2.Print(2, "---------------- IOTCAPIs:IOTC_Initialize2 ----------------");
            IOTCAPIs.IOTC_Initialize2(0);
            AVAPIs.avInitialize(16);
            AVAPIs.avClientSetMaxBufSize(512 * 1024);
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
	}
	
	/**
	 * Stops pending connects, then tears down AV before IOTC, the reverse of the init order. If
	 * any call throws before the flag is cleared, IsLibInit stays true.
	 */
	public static void DeInit()
	{
		try
		{
			if (IsLibInit == true)
			{
				IOTCAPIs.IOTC_Connect_Stop();
				IOTCAPIs.IOTC_Connect_Stop();
				IOTCAPIs.IOTC_Connect_Stop();
				AVAPIs.avDeInitialize();
				IOTCAPIs.IOTC_DeInitialize();
				IsLibInit = false;
                Tools.Log_2.Print(2, "---------------- Exit P2P-Lib ----------------");
			}
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
	}
	
	/**
	 * Does nothing once IsLibInit is set, even if a different libVersion is asked for; the native
	 * libraries must be loaded before ReInitAndWait calls into them.
	 */
	public static void WaitForP2PLibReady(int timeOut, int libVersion)
	{
		try
		{		
			if (IsLibInit != true)
			{
                Tools.Log_2.Print(2, "Start with Andoird OS : " + Build.VERSION.SDK_INT);

                Tools.Log_2.Print(2, "---------------- IOTCAPIs Loading ----------------");
                Tools.Log_2.Print(2, "Load Lib Version : " + (libVersion == 0 ? "default" : libVersion));

                IOTCAPIs.LoadLibs(libVersion);
                AVAPIs.LoadLibs(libVersion);

				ReInitAndWait(timeOut);
				
				IsLibInit = true;
				_IOTC_LIB_VERSION = libVersion;

                Tools.Log_2.Print(2, "---------------- IOTCAPIs Init OK ----------------");
			}
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
	}
	
	/**
	 * Same as above with libVersion 0, the default libraries.
	 */
	public static void WaitForP2PLibReady(int timeOut)
	{
		WaitForP2PLibReady(timeOut, 0);
	}


    /**
     * Stops connect attempts in progress but leaves the library initialised, unlike DeInit.
     */
    public static void StopAllConnection()
    {
        try
        {
            IOTCAPIs.IOTC_Connect_Stop();
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }
	
	private int _AudioSampleRate = 16000; //采样率
    private int _AudioBits = 8;      //位数
	
	private String _UID = "";
	private String _Account = "";
	private String _Password = "";
	private int _TimeOut = 3000;
	
	private boolean _CreatingSessionLock = false;
	private int _AllocatedSessionID = -1; //-1=Session为空
	private int _TalkingSessionID = -1;
	private int _avSessionID = -1;

	private int[] _srvType = { -1 };
	private int[] _srvResend = { 1 };
	
	/**
	 * Replaced in Create by chIndex+1 slots; a slot below 0 means that channel is not open, which
	 * is how GetConnectionCount counts.
	 */
	private int[] _avChID = { -1, -1 };
	private int _playbackIndex = -1;
	/**
	 * Starts at 2 from the default array and becomes chIndex+1 in Create.
	 */
	private int _MaxChannelCount = _avChID.length;
	
	/**
	 * Per-channel state: 2 or more counts as connected in IsConnected, and 1 is kept while
	 * IsCreating reports true. -4, -5 and -8 are returned unchanged by GetConnectStatus.
	 */
	private int[] _ConnectStatus = new int[_MaxChannelCount];
	private int _SpeakerIndex = -1;
	
	private boolean _IsTryToPlayback = false;
	
	private boolean _IsVideoForceDecode = false;
	private boolean _IsAVSyncEnable = false;
	private boolean _IsCleanBufferStartup = true;
	private boolean _isAVMuxTogether = false;
	
	private int _VideoBufferFrameTime = 0;
	private VideoThread _VideoThread = null;
	private AudioThread _AudioThread = null;
	private Thread _SendTalkThread = null;
	
	// 网络保活
	private Thread _KeepAliveThread = null;
	/**
	 * While 0, IsAlive never runs a real session check; once set, it limits checks to one per
	 * _SessionCheckInterval ms.
	 */
	private long _prevIsAliveCheckTime = 0;
	public long _AVSyncInterval = 8000;
	private boolean _needSendKeepAlive = _KeepAliveFlag;

	private boolean _forceRLYMode = false;
	private boolean _singleMode = false;	
	private boolean _isGetFirstIFrame2 = false;

	private int _receiveData_ErrorCode = -1;	
	private boolean _IsDropFrame = true;
	
	private long _VideoStartPTS = -1;
	private long _VideoCurrentPTS = -1;
	private long _AudioStartPTS = -1;
	private long _AudioCurrentPTS = -1;
	
	private int _CalcInterval = 1000;
	private int _FPS = 0;
	private int _FailFPS = 0;
	private int _FrameCount = 0;
	private int _FailFrameCount = 0;
	private long _BPS = 0;
	
	private double _AudioVolume = 0;
	private int _AudioPKCount = 0;
	private int _FailAudioPKCount = 0;
	
	private int _OnLineUserCount = 0;
	
	private ArrayList<Integer> _SuccessCommandList = new ArrayList<Integer>();
	private ArrayList<byte[]> _AudioOutList = new ArrayList<byte[]>();
	
	private JSONObject _TunnelInfo = new JSONObject();
	
	// FrameInfo
	private byte[] _FrameInfo = new byte[_FRAMEINFO_SIZE];
	private byte[] _isAliveData = new byte[1];

	/**
	 * Reset to -1 in Create; IsConnected stops scanning at index >= _StreamCount, so while it is 0
	 * or less no channel is checked.
	 */
	private int _StreamCount = -1;
	private int[] _RXFW_hasUpdate ={0,0,0,0};
	
	private AbstractObject.IVideoDataCallback _VideoCallback = null;
	private AbstractObject.IAudioDataCallback _AudioCallback = null;
	private ICommandCallback _CommandCallback = null;

	private Thread _AllCommandCallBackThead = null;
	
	private boolean is16bit = false;    

	/**
	 * Initialises the library if needed with the default timeout, then reads the versions and caps
	 * the timeouts before Create stores the settings. The account argument is not passed on;
	 * Create receives an empty string. No connection is opened here.
	 */
	public P2PTunnel(String uid, int chIndex, String account, String password, int timeOut)
	{
		try
		{
			if (IsLibInit == false)
			{
                WaitForP2PLibReady(_DefaultCommandTimeOut);
			}

            GetLibVersion();
            // Traced through the caps: LAN 3000 ms, P2P 6000 ms, detect 8000 ms, and session alive
            // 15000/1000 = 15, cut to 12 s.
            SetDetectNetworkTimeOut(15000);
			
			Create(uid, chIndex, "", password, timeOut);	
			
			Tools.Log_2.Print(2, "P2PTunnel try create : " + _UID);
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
	}

	/**
	 * Writes into _TunnelInfo only when the library is initialised, holding this object's lock.
	 */
	private void GetLibVersion()
	{
		try
		{
			synchronized (this)
			{
				if (IsLibInit == true)
				{
					String versionIOTCAPIs = IOTCAPIs.GetVersion();
					String versionAVAPIs = AVAPIs.GetVersion();
					_TunnelInfo.put("VersionIOTCAPIs", versionIOTCAPIs);
					_TunnelInfo.put("VersionAVAPIs", versionAVAPIs);
					Tools.Log_2.Print(2, "IOTCAPIs Version : " + versionIOTCAPIs);
					Tools.Log_2.Print(2, "AVAPIs Version : " + versionAVAPIs);
				}
			}
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
	}
	
	private boolean SetDetectNetworkTimeOut(int timeOutms)
	{
		try
		{
			// each timeout is capped at its own upper limit
			IOTCAPIs.IOTC_Setup_LANConnection_Timeout(timeOutms > 3000 ? 3000 : timeOutms);
			IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(timeOutms > 6000 ? 6000 : timeOutms);
			IOTCAPIs.IOTC_Setup_DetectNetwork_Timeout(timeOutms > 8000 ? 8000 : timeOutms);
			// Example with 5000: LAN 3000, P2P 5000, detect 5000, alive 5 s; below 1000 ms,
			// integer division makes the alive timeout 0.
			IOTCAPIs.IOTC_Setup_Session_Alive_Timeout(timeOutms / 1000 > 12 ? 12 : timeOutms / 1000);
			
			return true;
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print(4, Tools.GetFunctionName(new Object().getClass()) + " fail");
		return false;
	}
	
	/**
	 * Only stores settings and resets per-channel state; nothing connects here. Example: chIndex 3
	 * gives 4 slots in _avChID and _ConnectStatus, with _playbackIndex 3; chIndex 0 gives a single
	 * slot.
	 */
	private void Create(String uid, int chIndex, String account, String password, int timeOut)
    {
		try
		{
			// Allows every operation on the calling thread, so blocking network calls there do not
			// trip StrictMode.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			st_ConnectOption connectOption = new st_ConnectOption();  
			connectOption.IsLowConnectionBandwidth = 1;
			connectOption.IsNotToCheckLanIpforP2P = 0;
			connectOption.IsP2PRequestRoundRobin = 0;
			connectOption.IsParallel = 0x01;
			// A static call, not tied to this tunnel's UID, so it applies at library level.
			IOTCAPIs.IOTC_Set_Connection_Option(connectOption);

			_UID = uid;
			
			_Account = account;
			_Password = password;

			_TimeOut = timeOut;

			_TunnelInfo.put("uid", uid);
			_TunnelInfo.put("account", _Account);
			_TunnelInfo.put("password", _Password);
			
			_StreamCount = -1;
			
			_MaxChannelCount = chIndex + 1;
			_playbackIndex = chIndex;
			
			_avChID = new int[_MaxChannelCount];
			_ConnectStatus = new int[_MaxChannelCount];

			for (int i = 0; i < _avChID.length; ++i)
			{
				_avChID[i] = -1;
			}
			
			// Marks every slot of the freshly allocated status array as -1.
			SetConnectStatus(-1, ConnectStatus.Initial);
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
    }
	
	/**
	 * Returns the live object, so callers see later updates from GetSessionInfo.
	 */
	public JSONObject GetInformation()
	{
		try
		{
			return _TunnelInfo;
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		return null;
	}
	
	public int GetOnLineUserCount()
	{
		return _OnLineUserCount;
	}

	/**
	 * A negative chIndex updates every channel; otherwise only that channel changes, and the loop
	 * breaks after logging it. Example: statuses {2,-8,0} with (-1,0) gives ch0 0, then the call
	 * returns at ch1 and ch2 stays 0.
	 */
	private void SetConnectStatus(int chIndex, int status)
	{
		try
		{
			for (int i = 0; i < _ConnectStatus.length; ++i)
			{
				if (chIndex < 0 || chIndex == i)
				{
					if (_ConnectStatus[i] == ConnectStatus.WrongPassword || _ConnectStatus[i] == ConnectStatus.MaxSession)
					{
						// This is a return, not a continue, so during an all-channel update the
						// channels after this one are left untouched too.
						return;
					}
					
					// these states are not reset to 0
					if ((_ConnectStatus[i] == ConnectStatus.WrongPassword && status == ConnectStatus.Disconnect) ||
						(_ConnectStatus[i] == ConnectStatus.SessionFail && status == ConnectStatus.Disconnect) ||
						(_ConnectStatus[i] == ConnectStatus.Offline && status == ConnectStatus.Disconnect))
					{
						continue;
					}
					
					_ConnectStatus[i] = status;
				}
				
				if (chIndex == i)
				{
                    Tools.Log_2.Print(0, _UID + " SetConnectStatus : ch" + i + " -> " + _ConnectStatus[i]);
					break;
				}
			}
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
	}
	
	/**
	 * Out-of-range indexes return 0. In the last branch a channel that IsConnected reports as down
	 * is overwritten with 0, so reading the status can change it.
	 */
	public int GetConnectStatus(int chIndex)
	{
		try
		{
			if (chIndex >= 0 && chIndex < _ConnectStatus.length)
			{
				if (_ConnectStatus[chIndex] == ConnectStatus.MaxSession || _ConnectStatus[chIndex] == ConnectStatus.Offline || _ConnectStatus[chIndex] == ConnectStatus.WrongPassword)
				{
					return _ConnectStatus[chIndex];
				}
				else if (_ConnectStatus[chIndex] == ConnectStatus.Connecting && IsCreating())
				{
					return _ConnectStatus[chIndex];
				}
				else
				{
					if (IsConnected(chIndex) == false)
					{
						_ConnectStatus[chIndex] = ConnectStatus.Disconnect;
					}
					
					return _ConnectStatus[chIndex];
				}
			}
		}
		catch (Exception e)
		{
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		}
		
		return 0;
	}

    /**
     * A negative chIndex scans the open channels below _StreamCount; the first one with a status
     * below 2 triggers a native on/off check and makes the result false. A single index only
     * compares the stored id and status, with no native call. Example: ids {0,1}, statuses {2,1}
     * and _StreamCount 2 give false at ch1.
     */
    public boolean IsConnected(int chIndex) 
    { 
    	try
    	{
    		if (IsAlive() == false)
    		{
    			return false; 
    		}
    		
    		if (chIndex < 0)
    		{
    			for (int i = 0; i < _ConnectStatus.length; ++i)
				{
    				if (i >= _StreamCount)
    				{
    					break;
    				}

					if (_avChID[i] >= 0 && _ConnectStatus[i] < ConnectStatus.Connected)
					{
						int result = IOTCAPIs.IOTC_Sessioin_Channel_Check_ON_OFF(_avSessionID, _avChID[i]);
						
						if (result < 0)
						{
                            Tools.Log_2.Print(4, _UID + " Sessioin_Channel_Check ------------> " + Tools.GetIOTCAPIErrorDescription(result));
						}
						
						// Release runs when a session is allocated or the check failed; in both
						// cases false is returned.
						if (_AllocatedSessionID >= 0 || result < 0)
						{
							Release();
						}						
						return false;
					}
				}
    			return true;
    		}
    		else
    		{
    			if (chIndex < _ConnectStatus.length && _avChID[chIndex] >= 0 && _ConnectStatus[chIndex] >= ConnectStatus.Connected)
    			{
    				return true;
    			}
    		}
    	}
    	catch (Exception e)
    	{
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
    	}
    	
    	return false;
    }

    /**
     * Counts channels whose id is 0 or more; returns -1 only if the loop throws.
     */
    public int GetConnectionCount() 
    { 
    	try
    	{
    		int count = 0;
    		
    		for (int i = 0; i < _avChID.length; ++i)
			{
				if (_avChID[i] >= 0)
				{
					count += 1;
				}
			}
    		
			return count;
    	}
    	catch (Exception e)
    	{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    	
    	return -1;
    }

    /**
     * Starts from IsAlive and ignores channels that are not open. Example: ids {0,-1}, statuses
     * {2,0} gives true, because ch1 is not checked.
     */
    public boolean IsAllChannelConnected()
    {
    	try
    	{
    		boolean connected = IsAlive();
		
			for (int i = 0; i < _ConnectStatus.length; ++i)
			{
				if (connected == false)
				{
					break;
				}
				
				if (_avChID[i] >= 0)
				{
					connected &= _ConnectStatus[i] >= ConnectStatus.Connected;
				}
			}
			
			return connected;
    	}
    	catch (Exception e)
    	{
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
    	}
    	
    	return false;
    }
    
    /**
     * Reads the value GetSessionInfo stored; it stays "Unknown" until a session check succeeds.
     */
    public String GetConnectionMode()
    {
    	try
    	{
    		return _TunnelInfo.optString("NetMode", "Unknown");
    	}
    	catch (Exception e)
    	{
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
    	}
    	
    	return "Unknown";
    }
    
    /**
     * Stays -1 until GetSessionInfo stores a remote port.
     */
    public int GetConnectionPort()
    {
    	try
    	{
    		return _TunnelInfo.optInt("RemotePort", -1);
    	}
    	catch (Exception e)
    	{
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
    	}
    	
    	return -1;
    }
    
    /**
     * Runs only when channel 0 is open and tries the session check up to three times. Mode 255
     * counts as a failure, and modes other than 0, 1 and 2 store the raw mode with NetMode
     * "Unknown". Returns _TunnelInfo itself, or null after three failures, which logs, or when
     * channel 0 is closed, which does not.
     */
    private JSONObject GetSessionInfo()
    {	
    	try
    	{
    		boolean connected = _avChID[0] >= 0;
    		
    		St_SInfo sInfo = new St_SInfo();

			if (connected == true)
	    	{
				int result = -1;
				
		    	for (int times = 0; times < 3; times++)
	    		{
	    			result = IOTCAPIs.IOTC_Session_Check(_avSessionID, sInfo);
	    		
	    			if ((result >= 0) && (sInfo.Mode != 255))
	    			{
	    				String netMode = "Unknown";
	    				
	    				switch (sInfo.Mode)
	    				{
	    					case 0:
	    						netMode = "P2P";
	    						break;
	    					case 1:
	    						netMode = "Relay";
	    						break;
	    					case 2:
	    						netMode = "LAN";
	    						break;
	    				}
                        Log.i("mode", sInfo.Mode + "");
                        _TunnelInfo.put("CorD", sInfo.CorD);
	    				_TunnelInfo.put("GID", sInfo.GID);
	    				_TunnelInfo.put("Mode", sInfo.Mode);
	    				_TunnelInfo.put("NetMode", netMode);
	    				_TunnelInfo.put("NatType", sInfo.NatType);
						_TunnelInfo.put("RemoteIP", sInfo.RemoteIP);
                        _TunnelInfo.put("RemotePort", sInfo.RemotePort);

                        if (isFirstNetModeLog) {
                            isFirstNetModeLog = false;
                            Log.i("TunnelInfo","NetMode:" + netMode + ",RemotePort:" + sInfo.RemotePort);
                        }
	    				
	    				return _TunnelInfo;
	    			}
	    		}

		    	Tools.Log_2.Print(3, _UID + " ------------> Get Session Info FAIL : " + Tools.GetIOTCAPIErrorDescription(result));
	    	}
    	}
    	catch (Exception e)
    	{
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
    	}
    	
    	return null;
    }
    
    /**
     * Example: after a check at t=0, a call at t=4000 returns channel 0's state without any
     * network call; a call at t=6000 runs GetSessionInfo, resets the timer, and calls
     * Release(true) if the check fails.
     */
    @Override
    public boolean IsAlive() 
    { 
    	try
    	{	
			if (_avSessionID >= 0 && _CreatingSessionLock == false)
			{
				if (_prevIsAliveCheckTime > 0)
				{
					try
		    		{	
		    			long nowTime = System.currentTimeMillis();
		    			boolean connected = _avChID[0] >= 0;
		    			
		    			if (connected == true && nowTime - _prevIsAliveCheckTime > _SessionCheckInterval)
		    			{
		    				connected = GetSessionInfo() != null;
		    				
		    				_prevIsAliveCheckTime = nowTime;
		    				
		    				if (connected == false)
		    				{
		    					Release(true);
		    				}
		    			}
		    			
		    			return connected;
		    		}
		    		catch (Exception e)
		    		{
                        Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
		    		}
				}
			}
    	}
    	catch (Exception e)
    	{
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
    	}
    	
		// Reached when the session is invalid, creation is in progress, no check time is set, or
		// the inner block threw.
		return (_avSessionID >= 0) && _avChID[0] >= 0;
    }

    /**
     * Polls every 500 ms for as long as the session id is valid and _KeepAliveThread is set, so
     * clearing either one ends the loop. prevKeepAliveSuccessTime moves only on a successful send,
     * so after 30 s without one Release(true) is called on every pass until the loop ends or a
     * send succeeds.
     */
    private Runnable _KeepAliveTask = new Runnable()
    {
        @Override
        public void run()
        {
            Tools.Log_2.Print(2, _UID + " KeepAliveThread On");
            
            try
            {
            	long prevKeepAliveSuccessTime = System.currentTimeMillis();
            	long prevKeepAliveTime = System.currentTimeMillis();
            	
                while (_avSessionID >= 0 && _KeepAliveThread != null)
                {
                	try
                	{
                		// Checked again because another thread may clear the field after the loop
                		// condition was read.
                		if (_KeepAliveThread != null)
                		{
							Thread.sleep(500);
                		}
                	}
                	catch(Exception e)
                	{
                		// An interrupt or any other exception during the sleep ends the task
                		// without the "Off" log.
                		return;
                	}

               	    long nowTime = System.currentTimeMillis();
                	
               	    // send a keep-alive every 8 seconds
                	if (nowTime - prevKeepAliveTime >= 8000)
                	{
						if (SendKeepAliveCMD() == true)
						{
							prevKeepAliveSuccessTime = nowTime;
						}
						prevKeepAliveTime = nowTime;
                	}
    				
                	// no successful keep-alive for 30 seconds: drop the session
                	if (nowTime - prevKeepAliveSuccessTime >= 30000)
                	{
                        Release(true);
                    }
                }
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
            }
            
            Tools.Log_2.Print(3, _UID + " KeepAliveThread Off");
        }
    };

	/*
	 * Keeps one connection session to a device and the numbered AV channels over it, and feeds their
	 * data to bound video and audio callbacks. Start retries TryToStart, which reserves a session ID,
	 * connects by UID in a loop, and opens channel 0. It then opens one more channel per reported
	 * stream and may start a keep-alive thread. The shared fields _avSessionID, _AllocatedSessionID,
	 * the _avChID slots and the _CreatingSessionLock flag are read and changed from several threads.
	 * Release and Stop tear down channels before closing the session. StartStreamThread and
	 * StopStreamThread own the video and audio reader threads.
	 */

    public void isP2p(boolean p2p){
        isP2P = p2p;
    }

    @Override
    public boolean BindVideoCallback(AbstractObject.IVideoDataCallback callback) {
        _VideoCallback = callback;
        return true;
    }

    @Override
    public boolean BindAudioCallback(AbstractObject.IAudioDataCallback callback) {
        _AudioCallback = callback;
        return true;
    }

    /**
     * Returns the raw type captured by the last avClientStart2 call, or -1 before any channel has
     * opened.
     */
    public int GetServiceType() {
        try {
            return _srvType[0];
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return -1;
    }

    /**
     * True only when bit 1 of the service type is clear. With the initial -1 it returns false.
     */
    public boolean IsSupportMicrophone() {
        try {
            return (_srvType[0] & 1) == 0;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * True only when bit 2 of the service type is clear.
     */
    public boolean IsSupportTalkBack() {
        try {
            return (_srvType[0] & 2) == 0;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * True when bit 0x80000 of the service type is clear.
     */
    public boolean IsSupportPIR() {
        try {
            return (_srvType[0] & 0x80000) == 0;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * True when bit 0x200000 of the service type is clear.
     */
    public boolean IsSupportFW_Resend() {
        try {
            return (_srvType[0] & 0x200000) == 0;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Also stores the answer in _isAVMuxTogether, which StartStreamThread reads. Call it after a
     * channel has opened and before starting the stream threads.
     */
    public boolean IsSupportAVMux() {
        try {
            _isAVMuxTogether = (_srvType[0] & 0x400000) == 0;
            return _isAVMuxTogether;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * When set, TryToStart calls ResetRXFW_Update on the session right after channel 0 opens.
     */
    public void SetAVSingleMode(boolean yes) {
        try {
            _singleMode = yes;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * Returns false and does nothing when the session and channel 0 are up and the UID, account
     * and password all match. Otherwise it stores the new values and returns true at once, before
     * the background reconnect has finished.
     */
    public boolean Reset(String uid, String account, String password) {
        try {
            boolean changed = _avSessionID < 0 || _avChID[0] < 0;
            changed = changed || !_UID.equals(uid);
            changed = changed || !_Account.equals(account);
            changed = changed || !_Password.equals(password);

            if (!changed) {
                return false;
            }

            _UID = uid;
            _Account = account;
            _Password = password;
            // Stop, Create and Start run in this order on a new thread, so the old session is gone
            // before Create runs with the stored timeout and channel count.
            new Tools.SafeThread(Tools.GetFunctionName(new Object() {
            }.getClass())) {
                @Override
                public void Processor() {
                    P2PTunnel.this.Stop();
                    P2PTunnel.this.Create(_UID, _MaxChannelCount - 1, _Account, _Password, _TimeOut);
                    P2PTunnel.this.Start();
                }
            }.start();
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Closes the previous session ID first, then tries up to ten times to get a new one. Because
     * the loop also ends once the ID is non-negative, a reused ID equal to the previous one is
     * returned as well. On failure the last negative value comes back.
     */
    private int NewSessionID(int prevSessionID) {
        int sessionID = -1;

        try {
            if (prevSessionID >= 0) {
                IOTCAPIs.IOTC_Session_Close(prevSessionID);
            }


            for (int i = 0; sessionID < 0 && i < 10; i++) {
                sessionID = IOTCAPIs.IOTC_Get_SessionID();
                if (sessionID >= 0 && sessionID != prevSessionID)
                    break;
            }

            Tools.Log_2.Print(0, _UID + " new session : " + sessionID);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return sessionID;
    }

    /**
     * When turning it off, this waits up to 100 ms for the keep-alive thread, then interrupts it
     * and drops the reference.
     */
    public void EnableKeepAlive(boolean yes) {
        try {
            _needSendKeepAlive = yes;
            if (yes && _KeepAliveThread == null) {
                _KeepAliveThread = new Thread(_KeepAliveTask);
                _KeepAliveThread.start();
            } else {
                if (_KeepAliveThread != null) {
                    _KeepAliveThread.join(100);
                    _KeepAliveThread.interrupt();
                    _KeepAliveThread = null;
                }
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * The flag is read only when a start succeeds, to decide whether the keep-alive thread is
     * launched.
     */
    public boolean Start(boolean sendKeepAlive) {
        try {
            _needSendKeepAlive = sendKeepAlive;
            return Start();
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    public boolean IsCreating() {
        return _CreatingSessionLock;
    }

    /**
     * The sample rate and bit depth set the frame size in StartStreamThread. For example, 16000 Hz
     * at 16 bits gives 16000 bytes per 500 ms frame.
     */
    public void setAudioFomat16bit(boolean is16bit, int sampleRate, int audioBits) {
        this.is16bit = is16bit;
        this._AudioSampleRate = sampleRate;
        this._AudioBits = audioBits;
    }


    /**
     * Makes up to three TryToStart attempts. An exception stops further retries. While another
     * thread is creating the session, all three attempts return false quickly.
     */
    @Override
    public boolean Start() {
        boolean result = false;

        for (int i = 0; i < 3; i++) {
            try {
                result = TryToStart();
                if (result)
                    break;
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object() {
                }.getClass());
                break;
            }
        }

        return result;
    }

    /**
     * The check-and-set of the creating flag happens under the monitor. The slow connect and
     * channel opens run outside it, so Release on another thread can interrupt them by changing
     * the session fields.
     */
    private boolean TryToStart() {
        try {
            synchronized (this) {
                if (IsCreating()) {
                    return false;
                }

                // Returns true without touching an already live session, so repeated Start calls
                // are harmless.
                if (IsAlive()) {//reject multi-operation
                    return true;
                }

                _CreatingSessionLock = true;

                {
                    // Exits any channels left from the previous session before the slots are reset
                    // to -1 for the new one.
                    for (int i = 0; i < _avChID.length; i++) {
                        if (_avSessionID >= 0 && _avChID[i] >= 0) {
                            AVAPIs.avClientExit(_avSessionID, i);

                            Tools.Log_2.Print(2, _UID + " try to close prev channel : " + i);
                        }
                    }
                    for (int i = 0; i < _avChID.length; i++) {
                        _avChID[i] = -1;
                    }
                }
                {
                    IOTCAPIs.IOTC_Connect_Stop();
                    Tools.Log_2.Print(2, _UID + " start to connect session");
                    _AllocatedSessionID = NewSessionID(_AllocatedSessionID);
                    // -1000 marks the session as connecting and keeps the loop below running.
                    _avSessionID = -1000;
                }
            }

            // There is no attempt limit. The loop ends on success, on one of the listed error
            // codes, or when another thread sets _AllocatedSessionID negative.
            while (_AllocatedSessionID >= 0 && _avSessionID < 0) {
                SetConnectStatus(-1, ConnectStatus.Connecting);

                // Forced relay mode zeroes the P2P and LAN timeouts before every attempt.
                if (_forceRLYMode) {
                    IOTCAPIs.IOTC_Setup_P2PConnection_Timeout(0);
                    IOTCAPIs.IOTC_Setup_LANConnection_Timeout(0);
                }

                if (_AllocatedSessionID >= 0) {
                    if (!isP2P){
                        Log.i("TunnelInfo","!p2p");
                        IOTCAPIs.IOTC_TCPRelayOnly_TurnOn();
                        isP2P = true;
                    }
                    _avSessionID = IOTCAPIs.IOTC_Connect_ByUID_Parallel(_UID, _AllocatedSessionID);
                }

                // On success, continue re-checks the loop condition, which now fails, so the loop
                // exits.
                if (_avSessionID >= 0) {
                    continue;
                }

                Tools.Log_2.Print(2, _UID + " session connecting FAIL : " + Tools.GetIOTCAPIErrorDescription(_avSessionID));

                // For -14 a fresh session ID is reserved before the next attempt. Other retryable
                // codes reuse the same ID.
                if (_avSessionID == -14) {
                    _AllocatedSessionID = NewSessionID(_AllocatedSessionID);
                }

                // errors that end the connecting loop
                int result = _avSessionID;
                // The listed codes end the loop. Any other negative code goes round for another
                // attempt.
                if (result == -90 || result == -41 || result == -19 || result == -24 || result == -6 || result == -22
                        || result == -91 || result == -61 || result == -64 || result == -59 || result == -58
                        || result == -57 || result == -52 || result == -48 || result == -45 || result == -10
                        || result == -13 || result == -1) {
                    break;
                }
            }

            _AllocatedSessionID = -1;

            if (_avSessionID >= 0) {
                _TunnelInfo.put("SessionID", _avSessionID);

                Tools.Log_2.Print(2, _UID + " session builded : " + _avSessionID);
                Tools.Log_2.Print(2, _UID + " -------- session init success --------");

                // Starts as the non-negative session ID and is replaced by a channel's error code
                // if an open fails, so a negative value marks the start as failed.
                int result = _avSessionID;
                if (OpenChannel(0)) {
                    if (_singleMode) {
                        ResetRXFW_Update(_avSessionID, 2000);
                    }

                    // The stream count is asked for with a 2000 ms timeout. It is forced to 1 when
                    // the tunnel allows two channels or fewer, or when the reply is not positive.
                    _StreamCount = GetStreamCount(2000);
                    if (_MaxChannelCount <= 2)
                        _StreamCount = 1;

                    if (_StreamCount <= 0) {
                        _StreamCount = 1;
                    }

                    // Opens channels from 1 up to but not including both _StreamCount and the last
                    // slot. For example, with 4 slots and 3 streams it opens channels 1 and 2.
                    for (int i = 1; i < _avChID.length - 1 && i < _StreamCount; i++) {
                        if (!OpenChannel(i)) {
                            result = _avChID[i];
                            break;//start channel fail
                        }
                    }

                    // The creating flag is cleared before GetSessionInfo and the log calls, so
                    // other callers see the session as free once the channels are open.
                    if (result >= 0 && _StreamCount > 0) {
                        if (_needSendKeepAlive) {
                            EnableKeepAlive(true);
                        }

                        _CreatingSessionLock = false;
                        _prevIsAliveCheckTime = System.currentTimeMillis();

                        GetSessionInfo();

                        Tools.Log_2.Print(2, _UID + " Session init OK , channels count : " + _StreamCount);
                        Tools.Log_2.Print(2, _UID + " Session Mode : " + GetConnectionMode());
                        Tools.Log_2.Print(2, _UID + " -------- session start success --------");
                        return true;
                    }
                } else {
                    // Channel 0 failed, so its error code becomes the start result.
                    result = _avChID[0];
                }

                // Release sets _avSessionID to -100 in its finally block. The assignment after it
                // puts the channel error back so the switch below can map it.
                Release(true);

                _avSessionID = result;
            }

            {
                // Maps the final error code to a connect status. -6 also reinitialises the socket,
                // and unlisted codes report status 0.
                switch (_avSessionID) {
                    case -90:
                    case -24:
                    case -12:
                    case -19:
                        SetConnectStatus(-1, ConnectStatus.Offline);
                        break;

                    case -48:
                        SetConnectStatus(-1, ConnectStatus.MaxSession);
                        break;

                    case -10:
                        SetConnectStatus(-1, ConnectStatus.Unlicense);
                        break;

                    case -6:
                        IOTCAPIs.IOTC_ReInitSocket(0);
                        SetConnectStatus(-1, ConnectStatus.SessionFail);
                        break;

                    case -22:
                    case -14:
                    case -1:
                    case -18:
                        SetConnectStatus(-1, ConnectStatus.SessionFail);
                        break;

                    default:
                        SetConnectStatus(-1, ConnectStatus.Disconnect);
                        break;
                }
            }

            Tools.Log_2.Print(4, _UID + " --------> session init FAIL : " + Tools.GetIOTCAPIErrorDescription(_avSessionID));
        } catch (Exception e) {
            // Clears the flag on an exception so later starts are not blocked for good.
            _CreatingSessionLock = false;

            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        _CreatingSessionLock = false;
        return false;
    }

    @Override
    public boolean Release() {
        try {
            return Release(true);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    /**
     * A non-forced release waits up to about 100 ms, in 1 ms sleeps, for a start in progress. A
     * forced release tears down at once. The finally block always leaves the session, reserved ID
     * and stream count at negative values.
     */
    private boolean Release(boolean isForceRelease) {
        try {
            // Setting -100 here makes a connect loop running on another thread stop after its
            // current attempt.
            if (_AllocatedSessionID >= 0) {
                _AllocatedSessionID = -100;
            }

            if (!isForceRelease) {
                int iIndex = 0;

                while (iIndex < 100 && _CreatingSessionLock) {
                    Thread.sleep(1);
                    iIndex++;
                }
            }

            _CreatingSessionLock = false;

            if (_avSessionID >= 0) {
                Tools.Log_2.Print(3, _UID + " try to release session : " + _avSessionID);

                // Closes every slot with a 50 ms pause. An exception on one channel is swallowed
                // so the rest still close.
                for (int i = 0; i < _avChID.length; i++ ) {
                    try {
                        CloseChannel(i);
                        _avChID[i] = -1;
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }

                Tools.Log_2.Print(2, _UID + " release all streams : " + _avSessionID);
                SetConnectStatus(-1, ConnectStatus.Disconnect);

                // Waits up to 100 ms for the keep-alive thread before dropping the reference. It
                // is not interrupted here.
                if (_KeepAliveThread != null) {
                    _KeepAliveThread.join(100);
                    _KeepAliveThread = null;
                }

                Tools.Log_2.Print(2, _UID + " try to stop session : " + _avSessionID);
                if( _avSessionID >= 0 ) {
                    IOTCAPIs.IOTC_Session_Close(_avSessionID);
                }

                if( _avSessionID >= 0 ) {
                    IOTCAPIs.IOTC_Connect_Stop_BySID(_avSessionID);
                }

                if( _avSessionID >= 0 ) {
                    IOTCAPIs.IOTC_Connect_Stop();
                }

                Tools.Log_2.Print(2, _UID + " stop session OK : " + _avSessionID);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());

            return false;
        } finally {
            _CreatingSessionLock = false;
            _StreamCount = -1;

            _avSessionID = -100;
            _AllocatedSessionID = -100;
        }

        return true;
    }

    @Override
    public boolean Stop() {
        try {
            if (_AllocatedSessionID >= 0) {
                _AllocatedSessionID = -1;
            }

            if (_avSessionID >= 0) {
                Release();
            }
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * An already open channel just reports status 2 and returns true. With no session it returns
     * false. An empty account is replaced by "admin" and kept for later calls.
     */
    public boolean OpenChannel(int ch) {
        if (ch < 0) {
            return false;
        }

        try {
            if (ch >= 0 && ch < _MaxChannelCount && _avChID[ch] >= 0) {
                SetConnectStatus( ch, ConnectStatus.Connected);
                return true;
            } else if (_avSessionID < 0) {
                return false;
            } else if (_Account != null && _Account.length() > 0) {
            } else {
                _Account = "admin";
            }

            SetConnectStatus(ch, ConnectStatus.Connecting);
            Tools.Log_2.Print(2, _UID + "  -------- try to open channel : " + ch);

            // Up to three avClientStart2 attempts, the first with flag value 8 and later ones with
            // 0. A success or one of the listed codes ends the retries early.
            for (int i = 0; i < 3; i++) {
                if (ch < _avChID.length && _avChID[ch] < 0) {
                    // Resetting the output slots before each call keeps values from an earlier
                    // channel or attempt from being logged or read as this channel's.
                    _srvType[0] = -1;
                    _srvResend[0] = -1;

                    _avChID[ch] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, i == 0 ? 8 : 0, _srvType, ch, _srvResend);
                    if (_avChID[ch] >= 0 ||
                            _avChID[ch] == -20009 ||
                            _avChID[ch] == -20024 ||
                            _avChID[ch] == -20015 ||
                            _avChID[ch] == -20017 ||
                            _avChID[ch] == -20018 ||
                            _avChID[ch] == -20020 ||
                            _avChID[ch] == -20023 ||
                            _avChID[ch] == -20006 ||
                            _avChID[ch] == -20007
                            ) {
                        break;
                    }

                    Tools.Log_2.Print(2, _UID + " try to open channel fail : " + Tools.GetAVAPIErrorDescription(_avChID[ch]));
                } else {
                    break;
                }
            }

            if (_avChID[ch] >= 0) {
                SetConnectStatus( ch, ConnectStatus.Connected);
                Tools.Log_2.Print(2, _UID + " channel " + ch + " had been builded : ID is " + _avChID[ch]);
                Tools.Log_2.Print(2, _UID + " channel " + ch + " connection type : " + _srvType[0]);
                Tools.Log_2.Print(2, _UID + " channel " + ch + " support resend : " + _srvResend[0]);
                Tools.Log_2.Print(2, _UID + " channel " + ch + " support MultiChannel : " + ((_srvType[0] & 0x800) > 0));
                Tools.Log_2.Print(2, _UID + "  -------- open channel success --------");

                return true;
            }

            Tools.Log_2.Print(4, _UID + " channel can't be builded : " + ch + " -> " + Tools.GetAVAPIErrorDescription(_avChID[ch]) + "/" + _avChID[ch] + "/" + _srvType[0]);
            SetConnectStatus(ch, ConnectStatus.Disconnect);

            // For these two codes the code logs a wrong password, releases the whole session and
            // reports status -4 for the channel.
            if (_avChID[ch] == -20009 || _avChID[ch] == -20024) {
                Release(true);
                SetConnectStatus( ch, ConnectStatus.WrongPassword);
                Tools.Log_2.Print(4, _UID + " used error password : " + _Account);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        Tools.Log_2.Print(4, _UID + "  -------- open channel FAIL --------");
        return false;
    }

    /**
     * The stream is stopped and avClientStop called only for an open channel. avClientExit is
     * always called, and the slot ends at -100.
     */
    public boolean CloseChannel(int ch) {
        try {
            if (ch < 0 || ch >= _avChID.length) {
                return false;
            } else {
                Tools.Log_2.Print(2, _UID + " try to close channel : " + ch);

                if (_avChID[ch] >= 0) {
                    try {
                        StopStream(ch);
                        SetConnectStatus( ch, ConnectStatus.Disconnect);
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object().getClass());
                    }
                    AVAPIs.avClientStop(_avChID[ch]);
                }

                AVAPIs.avClientExit(_avSessionID, ch);
                _avChID[ch] = -100;

                Tools.Log_2.Print(2, _UID + " close channel : " + ch);

                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return false;
    }

    /**
     * channel picks the stream to stop and ch picks the _avChID slot to close. It returns true
     * without doing anything when that slot is already closed.
     */
    public boolean ClosePlaybackChannel(int channel, int ch) {
        if (channel < 0) {
            return false;
        }

        try {
            if (channel >= _avChID.length) {
                return false;
            } else if (ch < 0 || ch >= _avChID.length) {
                return false;
            }

            if (_avChID[ch] < 0) {
                return true;
            }

            Tools.Log_2.Print(2, _UID + " ClosePlaybackChannel");
            StopStream(channel);

            Tools.Log_2.Print(2, _UID + " try to close playback channel : " + channel + "/" + ch);

            // Here the channel is exited before it is stopped, the reverse of the order
            // CloseChannel uses.
            AVAPIs.avClientExit(_avSessionID, ch);
            AVAPIs.avClientStop(_avChID[ch]);
            _avChID[ch] = -100;

            Tools.Log_2.Print(2, _UID + " close playback channel : " + channel + "/" + ch);

            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }

        return false;
    }

    /**
     * Forwards to the three-argument overload with its second argument set to true.
     */
    public boolean RequestVideoLiveStreamAgain(int _ch, boolean risky) {
        try {
            return RequestVideoLiveStreamAgain(_ch, true, risky);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Frame size is rate × 1 channel × bits / 8 × frameCount / 1000. For example, 16000 × 1 × 8 /
     * 8 × 500 / 1000 gives 8000 bytes per 500 ms frame.
     */
    public boolean StartStreamThread(int vs_ch, int as_ch) {
        try {
            int frameCount = 500;
            int audio_size_per_frame = _AudioSampleRate * _AudioChannel * _AudioBits / 8 * frameCount / 1000;
            boolean result = true;

            // A negative video channel falls back to the audio channel.
            if (vs_ch < 0) {
                vs_ch = as_ch;
            }

            // Stops any running reader threads before new ones start, with at most five
            // StopStreamThread calls. Since each call nulls both references, one call normally
            // ends the loop.
            for (int i = 0; true; i++) {
                if (_AudioThread == null && _VideoThread == null) {
                    break;
                } else {
                    StopStreamThread(as_ch);
                }

                if (i > 3) {
                    break;
                }
            }


            // An audio thread starts only when audio is not muxed with video and isFromLiveView is
            // set. Otherwise the result is false until the video branch below.
            if (_AudioThread == null && !_isAVMuxTogether && isFromLiveView) {
                _AudioThread = new AudioThread(this, vs_ch, as_ch, audio_size_per_frame, frameCount);
                _AudioThread.start();
            } else {
                result = false;
            }

            // Starting the video thread sets the result back to true, so a skipped audio thread
            // alone does not make the call fail.
            if (_VideoThread == null) {
                _VideoThread = new VideoThread(this, vs_ch, as_ch);
                _VideoThread.start();

                result = true;
            }

            if (result) {
                if (_AudioCallback != null) {
                    String audioCodec = _AudioBits == 8 ? "pcm_8bits" : "pcm_16bits";
                    // Reports the format to the audio callback as one channel, with the codec name
                    // taken from the bit depth: 8 bits gives "pcm_8bits" and anything else
                    // "pcm_16bits".
                    _AudioCallback.OnProbeAudio(vs_ch, audioCodec, _AudioSampleRate, _AudioChannel, _AudioBits, audio_size_per_frame);
                }
            }

            return result;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        return false;
    }

    /**
     * Setting _avRecvChIndex to -1 tells each reader thread to leave its loop. Each thread gets up
     * to 100 ms to finish before it is interrupted and dropped, and then the buffers for ch are
     * cleared.
     */
    public void StopStreamThread(int ch) {
        try {
            if (_VideoThread != null || _AudioThread != null) {
                if (_VideoThread != null) {
                    _VideoThread._avRecvChIndex = -1;
                    _VideoThread.join(100);
                }

                if (_AudioThread != null) {
                    _AudioThread._avRecvChIndex = -1;
                    _AudioThread.join(100);
                }

                if (_VideoThread != null) {
                    _VideoThread.interrupt();
                }
                if (_AudioThread != null) {
                    _AudioThread.interrupt();
                }

                _VideoThread = null;
                _AudioThread = null;

                ClearAllBuffer(ch);
            } else {
                return;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

	/*
	 * Controls per-channel live audio and video streams over an open P2P session, using the TUTK
	 * AVAPIs calls and the channel IDs kept in _avChID. StartStream and StartVideoStreamOnly check the
	 * session and channel, then start a background thread that clears the buffers, sends the
	 * stream-start commands through SendCommand, starts the stream threads and sets the channel's
	 * _ConnectStatus to 4. StopStream undoes this and always resets that status in a finally block.
	 * The Recv methods read frames directly from the library for one channel, and OnData and OnError
	 * route results to the video or audio callback by one bit of the codec ID. Before any of this
	 * works, _avSessionID and the matching _avChID entry must be zero or more; _ConnectStatus must
	 * have an entry for every index used in _avChID.
	 */

    /////////////////////////////////////////////////////////////////////////////////
    // Public Methods

    /**
     * 重新请求视频流
     * 
     * @param _ch                  通道号
     * @param _stop_before_start   未使用
     * @param _async               是否异步
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean RequestVideoLiveStreamAgain(final int _ch, final boolean _stop_before_start,
            final boolean _async) {
        // The return value only tells whether the request was started or run without an exception
        // escaping. Whether the command worked is only logged, because run() catches its own
        // errors and logs the FAIL line.
        try {
            // The channel's local video buffer is cleared before the start command, so frames
            // received before the new request are dropped.
            Runnable RunMethod = new Runnable() {
                public void run() {
                    try {
                        // 清理视频缓冲区
                        ClearVideoBuffer(_ch);

                        // 开始视频播放
                        if (SendCommand(_ch, 511,
                                P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]))) {

                            // Reached only when SendCommand returns true; the early return below
                            // skips the FAIL log.
                            Tools.Log_2.Print(2, _UID + "  " + "-------- start video stream again success ("
                                    + GetConnectionMode() + ") --------");
                            return;
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                    // Reached when SendCommand returns false or an exception was caught above.
                    Tools.Log_2.Print(3, _UID + "  " + "-------- start video stream again FAIL ("
                            + GetConnectionMode() + ") --------");
                }
            };

            // When _async is true, the caller returns at once and the command is sent on a new
            // thread. When false, the caller waits for the send.
            if (_async)
                new Thread(RunMethod).start();
            else
                RunMethod.run();
            // Returns true in both modes, even if the send failed on the thread.
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 接收原始视频帧
     * 
     * @param _ch                      通道号
     * @param _frame_info_buffer       视频帧信息数据缓冲区
     * @param _frame_data_buffer       视频帧数据缓冲区
     * @param _frame_info_array_buffer 视频帧信息
     * 
     * @return 返回帧数据长度
     */
    public int RecvVideoRawData(int _ch, byte[] _frame_info_buffer, byte[] _frame_data_buffer,
            int[] _frame_info_array_buffer) {
        // Passes both buffers with their full lengths, so the library can fill them up to their
        // capacity. The byte count or error code from the library comes back unchanged.
        try {
            return AVAPIs.avRecvFrameData(_avChID[_ch], _frame_data_buffer, _frame_data_buffer.length,
                    _frame_info_buffer, _frame_info_buffer.length, _frame_info_array_buffer);
        } catch (Exception e) {
            // An exception, for example a _ch outside _avChID, is logged and turned into -1.
            Tools.ExceptionMsgPrintOut(e, (new Object()).getClass());
        }
        return -1;
    }

    /**
     * 接收原始视频帧 2
     * 
     * @param _ch                      通道号
     * @param _frame_info_buffer       视频帧信息数据缓冲区
     * @param _frame_data_buffer       视频帧数据缓冲区
     * @param _frame_info_array_buffer 视频帧信息
     * 
     * @return 返回帧数据长度
     */
    public int RecvVideoRawData2(int _ch, byte[] _frame_info_buffer, byte[] _frame_data_buffer,
            int[] _frame_info_array_buffer) {
        // The one-element arrays act as output parameters that avRecvFrameData2 fills in next to
        // the frame.
        try {
            int len = 0;
            int[] pFrmNo = { 0 };
            int[] pFrmSize = { 0 };
            int[] pFrmLost = { 0 };

            len = AVAPIs.avRecvFrameData2(_avChID[_ch], _frame_data_buffer, _frame_data_buffer.length, pFrmSize,
                    pFrmNo, _frame_info_buffer, _frame_info_buffer.length, pFrmLost, _frame_info_array_buffer);
            // Negative library codes are returned as they are, so callers can tell library errors
            // from the -1 used below.
            if (len < 0)
                return len;

            // A non-negative length is returned only if it equals both the pFrmSize and pFrmNo
            // values the call wrote. For example, len 1200 with pFrmSize 1200 and pFrmNo 1200
            // returns 1200, and any mismatch falls through to -1.
            if (len == pFrmSize[0] && len == pFrmNo[0])
                return len;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, (new Object()).getClass());
        }
        return -1;
    }

    /**
     * 重新请求音频流
     * 
     * @param _ch    通道号
     * @param _async 是否异步
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean RequestAudioLiveStreamAgain(int _ch, boolean _async) {
        // Always asks for a stop before the start by passing true for _stop_before_start.
        try {
            return RequestAudioLiveStreamAgain(_ch, true, _async);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 重新请求音频流
     * 
     * @param _ch                通道号
     * @param _stop_before_start 开启音频流前是否先关闭音频流
     * @param _async             是否异步
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean RequestAudioLiveStreamAgain(final int _ch, final boolean _stop_before_start,
            final boolean _async) {
        try {
            Runnable RunMethod = new Runnable() {
                public void run() {
                    try {
                        // In single mode every command uses _avChID[0] and buffer 0, while _ch is
                        // still passed to SendCommand. In the other mode the channel's own ID and
                        // buffer are used.
                        if (_singleMode) {
                            // 清理音频缓冲区
                            ClearAudioBuffer(0);

                            // 停止音频播放
                            if (_stop_before_start) {
                                // The stop command's result is ignored; only the start command
                                // that follows decides between the success and FAIL logs.
                                SendCommand(_ch, 769,
                                        P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]));
                            }
                            // 开启音频播放
                            if (SendCommand(_ch, 768,
                                    P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]))) {

                                Tools.Log_2.Print(2, _UID + "-------- start audio stream again success --------");
                                return;
                            }

                        } else {
                            // 清理音频缓冲区
                            ClearAudioBuffer(_ch);

                            // 停止音频播放
                            if (_stop_before_start) {
                                // Same stop-then-start order as the single-mode branch, but using
                                // this channel's ID.
                                SendCommand(_ch, 769,
                                        P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]));
                            }
                            // 开启音频播放
                            if (SendCommand(_ch, 768,
                                    P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]))) {

                                Tools.Log_2.Print(2, _UID + "-------- start audio stream again success --------");
                                return;
                            }
                        }
                    } catch (Exception e) {
                        Tools.ExceptionMsgPrintOut(e, new Object() {
                        }.getClass());
                    }
                    // Logged when neither start command returned true or an exception was caught.
                    Tools.Log_2.Print(3, _UID + "-------- start audio stream again FAIL --------");
                }
            };

            // Same threading rule as the video request: with _async the return value does not wait
            // for the command result.
            if (_async)
                new Thread(RunMethod).start();
            else
                RunMethod.run();
            // Returns true even when the command later fails.
            return true;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 接收原始音频帧
     * 
     * @param _ch                通道号
     * @param _frame_info_buffer 音频帧信息数据缓冲区
     * @param _frame_data_buffer 音频帧数据缓冲区
     * @param _frame_info_array  音频帧信息
     * 
     * @return 返回帧数据长度
     */
    public int RecvAudioRawData(int _ch, byte[] _frame_info_buffer, byte[] _frame_data_buffer,
            int[] _frame_info_array) {
        // avRecvAudioData fills the two buffers up to their full lengths, and its result is
        // returned unchanged.
        try {
            return AVAPIs.avRecvAudioData(_avChID[_ch], _frame_data_buffer, _frame_data_buffer.length,
                    _frame_info_buffer, _frame_info_buffer.length, _frame_info_array);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, (new Object()).getClass());
        }
        return -1;
    }

    /**
     * 设置音频, 发送开启音频流命令
     * 
     * @param _ch   通道号
     * @param _open 仅用于日志输出
     */
    public boolean SetAudio(int _ch, boolean _open) {
        // Same routing as RequestAudioLiveStreamAgain without the stop step. Unlike that method,
        // the return value here is the real result of the start command.
        try {
            if (_singleMode) {
                // 清理音频缓冲区
                ClearAudioBuffer(0);

                if (SendCommand(_ch, 768,
                        P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[0]))) {

                    Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _open + "; is Success.");
                    return true;
                }

                // Logged when SendCommand returns false; the method then falls through to false.
                Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _open + "; is Fail.");

            } else {
                // 清理音频缓冲区
                ClearAudioBuffer(_ch);

                if (SendCommand(_ch, 768,
                        P2PCommand.SMsgAVIoctrlAVStream.parseContent(_avChID[_ch]))) {

                    Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _open + "; is Success.");
                    return true;
                }

                Tools.Log_2.Print(2, _UID + "-------- SetAudio : " + _open + "; is Fail.");
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Changes only the flag; it affects the next StartStream call, not a stream already running.
     */
    public void SetAVInOneStream(boolean enable) {
        try {
            _isAVMuxTogether = enable;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 启动指定的音视频流通道
     * 
     * @param _ch                通道号
     * @param _stop_before_start 开始之前先关闭
     * @param _async             是否异步
     * 
     * @return 成功返回 true 失败返回 false
     */
    @Override
    public boolean StartStream(final int _ch, final boolean _stop_before_start, final boolean _async) {
        // The routing on _isAVMuxTogether comes before the session check; StartVideoStreamOnly
        // does its own identical checks.
        try {

            if (_isAVMuxTogether) {
                return StartVideoStreamOnly(_ch, _stop_before_start);
            }

            if (_avSessionID < 0)
                return false;

            // Nothing new is started if the channel ID is negative or either stream thread already
            // exists. A running stream is only logged, and the method still returns true below
            // when the channel ID is valid.
            if (_avChID[_ch] < 0 || _VideoThread != null || _AudioThread != null) {
                if (_VideoThread != null || _AudioThread != null)
                    Tools.Log_2.Print(2, _UID + " stream had been started : " + _avSessionID + "/" + _ch
                            + " (" + _avChID[_ch] + ")");
            } else {

                // A stop is done here, before the stream threads are stopped and the background
                // start begins.
                if (_stop_before_start)
                    StopStream(_ch);

                // 停止流线程
                StopStreamThread(_ch);

                Tools.Log_2.Print(2, _UID + " start stream ch : " + _ch + "[" + _avChID[_ch] + "]");

                // From here on the work runs on its own thread, so the caller's true result does
                // not mean the stream is already running.
                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {

                        // 清空缓冲区
                        ClearAllBuffer(_ch);
                        // ClearAllBuffer already clears the audio and video buffers, so these two
                        // calls clear them once more before the requests.
                        ClearAudioBuffer(_ch);
                        ClearVideoBuffer(_ch);

                        // 重新请求视频流
                        if (!RequestVideoLiveStreamAgain(_ch, _stop_before_start, _async)) {
                            Tools.Log_2.Print(4, _UID + " -------- request video stream FAIL --------");
                            return;
                        }

                        // 重新请求音频流
                        if (!RequestAudioLiveStreamAgain(_ch, _stop_before_start, _async)) {
                            Tools.Log_2.Print(4, _UID + " -------- request audio stream FAIL --------");
                            return;
                        }

                        // 开启流线程
                        if (!StartStreamThread(_ch, _ch)) {
                            Tools.Log_2.Print(4, _UID + " -------- start stream thread FAIL --------");
                            return;
                        }

                        // 重新设置音视频同步状态
                        SetAVSync(GetAVSync());

                        // 设置连接状态
                        SetConnectStatus(_ch, ConnectStatus.Streaming);

                        Tools.Log_2.Print(2, _UID + "  " + "-------- start live stream success --------");
                    }
                }.start();
            }

            // Here true means the channel ID is valid, whether a new start was begun or a stream
            // was already running.
            if (_avChID[_ch] >= 0)
                return true;

            Tools.Log_2.Print(4, _UID + " ChannelID is Illegal : " + _avSessionID + "/" + _ch + " ("
                    + _avChID[_ch] + ")");

        } catch (Exception e) {
            // A _ch outside _avChID throws here and ends in false, because none of the checks
            // above test the bounds.
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
        return false;
    }

    /**
     * 启动指定的音视频流通道
     * 
     * @param _ch                通道号
     * @param _stop_before_start 开始之前先关闭
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean StartStream(int _ch, boolean _stop_before_start) {
        try {
            // Defaults to a synchronous request so each command is sent before its request method
            // returns.
            return StartStream(_ch, _stop_before_start, false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 启动指定的音视频流通道
     * 
     * @param _ch 通道号
     * 
     * @return 成功返回 true 失败返回 false
     */
    @Override
    public boolean StartStream(int _ch) {
        try {
            // The shortest form stops any current stream first and sends the requests
            // synchronously.
            return StartStream(_ch, true, false);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * Follows the same checks and steps as StartStream but sends no audio request and does not
     * reset AV sync. The video request is always asynchronous, whatever the caller wants.
     */
    @Override
    public boolean StartVideoStreamOnly(final int _ch, final boolean _stop_before_start) {
        try {
            if (_avSessionID < 0)
                return false;

            // A running stream or a negative channel ID skips the start; only a running stream is
            // logged.
            if (_avChID[_ch] < 0 || _VideoThread != null || _AudioThread != null) {
                if (_VideoThread != null || _AudioThread != null)
                    Tools.Log_2.Print(2, _UID + " stream had been started : " + _avSessionID + "/" + _ch
                            + " (" + _avChID[_ch] + ")");
            } else {

                if (_stop_before_start)
                    StopStream(_ch);

                // 停止流线程
                StopStreamThread(_ch);

                Tools.Log_2.Print(2, _UID + " start stream ch : " + _ch + "[" + _avChID[_ch] + "]");

                new Tools.SafeThread(Tools.GetFunctionName(new Object().getClass())) {
                    @Override
                    public void Processor() {

                        // 清空缓冲区
                        ClearAllBuffer(_ch);
                        ClearAudioBuffer(_ch);
                        ClearVideoBuffer(_ch);

                        // 重新请求视频流
                        if (!RequestVideoLiveStreamAgain(_ch, _stop_before_start, true)) {
                            Tools.Log_2.Print(4, _UID + " -------- request video stream FAIL --------");
                            return;
                        }
                        // 开启流线程
                        if (!StartStreamThread(_ch, _ch)) {
                            Tools.Log_2.Print(4, _UID + " -------- start stream thread FAIL --------");
                            return;
                        }
                        // 设置连接状态
                        SetConnectStatus(_ch, ConnectStatus.Streaming);

                        Tools.Log_2.Print(2, _UID + "  "
                                + "-------- start live stream success (video stream only) --------");
                    }
                }.start();
            }

            // As in StartStream, true only means the channel ID is valid; the background start may
            // still fail and only log.
            if (_avChID[_ch] >= 0)
                return true;

            Tools.Log_2.Print(4, _UID + " ChannelID is Illegal : " + _avSessionID + "/" + _ch + " ("
                    + _avChID[_ch] + ")");

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 停止指定的音视频流通道
     * 
     * @param _ch 通道号
     * 
     * @return 成功返回 true 失败返回 false
     */
    @Override
    public boolean StopStream(int _ch) {
        // Every return in this try, including the first two, still runs the finally block, which
        // rewrites the channel's status.
        try {
            if (_avSessionID < 0)
                return false;

            if (_ch < 0)
                return false;

            // Unlike StartStream, this checks _ch against the array bounds, so an out-of-range
            // channel goes to the FAIL log instead of throwing.
            if (_avSessionID >= 0 && _ch >= 0 && _ch < _avChID.length && _avChID[_ch] >= 0) {

                // A channel never moved to status 4 by a start counts as already stopped. Because
                // the finally block sets the status to 2 or 0, a second StopStream call on the
                // same channel returns here at once.
                if (_ConnectStatus[_ch] < ConnectStatus.Streaming) {

                    return true;
                }

                Tools.Log_2.Print(2, _UID + " try stop stream thread : " + _ch);

                Tools.Log_2.Print(2, _UID + " try stop audio stream : " + _ch);

                Tools.Log_2.Print(2, _UID + " try stop video stream : " + _ch);

                // 重置音视频同步状态
                SetAVSync(GetAVSync());

                // 停止流线程
                StopStreamThread(_ch);

                Tools.Log_2.Print(2, _UID + " stop stream success : " + _ch);
                return true;
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        } finally {
            // The status drops below 4 on every path, success or failure, with 2 when IsAlive() is
            // true and 0 otherwise.
            SetConnectStatus(_ch, IsAlive() ? ConnectStatus.Connected : ConnectStatus.Disconnect);
        }
        // Reached when _ch is past the end of _avChID or its channel ID is negative.
        Tools.Log_2.Print(4, _UID + " stop stream  FAIL ~");
        return false;
    }

    /**
     * 设置视频丢帧
     * 
     * @param enable 是否启用视频丢帧
     */
    public void SetDropFrameEnable(boolean enable) {
        try {
            // Only stores and logs the flag; nothing reads it.
            _IsDropFrame = enable;
            Tools.Log_2.Print(0, _UID + " SetDropFrameEnable : " + _IsDropFrame);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }
    }

    /**
     * 清理视频缓冲区
     * 
     * @param _ch 通道
     */
    public void ClearVideoBuffer(int _ch) {
        try {
            // When _IOTC_LIB_VERSION is 1, neither library call runs and only the log line is
            // written.
            if (_IOTC_LIB_VERSION != 1) {
                if (_avChID[_ch] >= 0)
                    AVAPIs.avClientCleanLocalVideoBuf(_avChID[_ch]);
            }

            // The general local buffer is cleaned as well, so clearing video also clears what
            // ClearAudioBuffer clears.
            if (_IOTC_LIB_VERSION != 1) {
                if (_avChID[_ch] >= 0)
                    AVAPIs.avClientCleanLocalBuf(_avChID[_ch]);
            }

            Tools.Log_2.Print(0, _UID + " force clear video buffer : " + _ch);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 清理音频缓冲区
     * 
     * @param _ch 通道
     */
    public void ClearAudioBuffer(int _ch) {
        // There is no bounds check on _ch; an out-of-range value throws and is only logged.
        try {
            if (_IOTC_LIB_VERSION != 1) {
                if (_avChID[_ch] >= 0)
                    AVAPIs.avClientCleanLocalBuf(_avChID[_ch]);
            }

            Tools.Log_2.Print(0, _UID + " force clear audio buffer : " + _ch);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 设置缓冲区大小
     * 
     * @param size 大小
     */
    public void SetBufferSize(int size) {
        try {

            // Uses the same lock as ClearAllBuffer, so a size change cannot happen in the middle
            // of a full clear.
            synchronized (this) {
                AVAPIs.avClientSetMaxBufSize(size);
                Tools.Log_2.Print(2, _UID + " SetBufferSize : " + size);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 清理所有缓冲区
     * 
     * @param _ch 通道
     */
    public void ClearAllBuffer(int _ch) {
        try {
            // Out-of-range channels return silently, without a log.
            if (_ch < 0 || _ch >= _avChID.length)
                return;

            synchronized (this) {

                // The two calls below repeat avClientCleanLocalBuf, and avClientCleanBuf then runs
                // even when _IOTC_LIB_VERSION is 1, because it has no version check.
                ClearVideoBuffer(_ch);
                ClearAudioBuffer(_ch);

                if (_avChID[_ch] >= 0)
                    AVAPIs.avClientCleanBuf(_avChID[_ch]);

                Tools.Log_2.Print(0, _UID + " force clear all buffer : " + _ch);
            }
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 设置视频强制解码
     * 
     * @param enable 视频强制解码
     */
    public boolean SetVideoForceDecode(boolean enable) {
        try {
            // Only stores and logs the flag, which the video thread reads; the method always
            // returns true.
            _IsVideoForceDecode = enable;
            Tools.Log_2.Print(0, _UID + " SetVideoForceDecode : " + _IsVideoForceDecode);
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return true;
    }

    /**
     * 设置音视频同步
     * 
     * @param enable 是否启用音视频同步
     */
    @Override
    public boolean SetAVSync(boolean enable) {
        try {
            // The timestamp reset below runs on every call, not just when the flag changes.
            // StartStream and StopStream rely on this when they pass in GetAVSync().
            _IsAVSyncEnable = enable;

            _VideoStartPTS = -1;
            _VideoCurrentPTS = -1;
            _AudioStartPTS = -1;
            _AudioCurrentPTS = -1;

            Tools.Log_2.Print(0, _UID + " SetAVSync : " + _IsAVSyncEnable);

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return true;
    }

    /**
     * 设置音视频同步
     * 
     * @param enable               启用同步
     * @param interval             音视频同步间隙
     * @param cleanBufferStartup   启动时清理缓冲区
     */
    public boolean SetAVSync(boolean enable, long interval, boolean cleanBufferStartup) {
        // The one-argument overload runs first, so the flag is set and the PTS fields are reset
        // before the interval and startup flag are stored.
        try {
            SetAVSync(enable);

            _IsCleanBufferStartup = cleanBufferStartup;
            // This field is public, so code outside the class can change it without going through
            // this method.
            _AVSyncInterval = interval;

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return true;
    }

    /**
     * 获取音视频同步状态
     * 
     * @return 返回开启状态
     */
    @Override
    public boolean GetAVSync() {
        try {
            // Reads the flag with no lock, so a call to SetAVSync on another thread may not be
            // seen at once.
            return _IsAVSyncEnable;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
        return false;
    }

    /**
     * 设置播放视频所需缓冲帧时间
     * 
     * @param frameTime 帧时间
     */
    public void SetVideoBufferTime(int frameTime) {
        // Only stores the value; the video thread reads it.
        try {
            _VideoBufferFrameTime = frameTime;
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Private Methods

    /**
     * 数据回调函数
     * 
     * @param channel         通道
     * @param codecId         编码标识
     * @param data            数据
     * @param length          数据大小
     * @param timestamp       时间戳
     */
    private void OnData(int channel, int codecId, Object data, int length, long timestamp) {
        // Bit 0x80 of the codec ID selects the route. For example, codecId 0x8A masks to 0x80 and
        // goes to audio, while 0x4E masks to 0 and goes to video. The two tests cannot both be
        // true.
        int type = codecId & 0x80;
        try {

            // 视频回调
            if (type == 0) {

                // Zero or negative lengths are dropped, so callbacks never get an empty frame.
                if (_VideoCallback != null && length > 0)
                    _VideoCallback.OnRawData(channel, codecId, data, length, timestamp);
            }

            // 音频回调
            if (type == 0x80) {

                if (_AudioCallback != null && length > 0)
                    _AudioCallback.OnRawData(channel, codecId, data, length, timestamp);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 错误通知
     * 
     * @param channel              通道
     * @param codecId              编码标识
     * @param errorId              错误ID
     * @param errorMsg             错误信息
     */
    private void OnError(int channel, int codecId, int errorId, String errorMsg) {
        // The codec mask is worked out before the error checks, but it is only used when the error
        // is passed on to a callback.
        int type = codecId & 0x80;
        try {

            // Both of these error codes release the connection and return, so no callback is told
            // about them.
            if (errorId == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {

                // 会话已断开, 释放连接
                Release(true);
                return;
            }
            if (errorId == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {

                // 会话已断开, 释放连接
                Release(true);
                return;
            }

            // 视频错误通知
            if (type == 0) {

                // Every other error goes to exactly one callback, chosen by bit 0x80 in the same
                // way as OnData. A missing callback means the error is dropped.
                if (_VideoCallback != null)
                    _VideoCallback.OnError(channel, errorId, errorMsg);
            }

            // 音频错误通知
            if (type == 0x80) {

                if (_AudioCallback != null)
                    _AudioCallback.OnError(channel, errorId, errorMsg);
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
        }
    }

    /**
     * 发送命令
     * 
     * @param _ch_index 通道号
     * @param _cmd      命令
     * @param bs        命令内容
     * 
     * @return 成功返回 true 失败返回 false
     */
    public boolean SendCommand(int _ch_index, int _cmd, byte[] bs) {
        // Passes a fixed fourth argument of 3 to the four-argument SendCommand overload; every
        // stream command in this class goes through here.
        return SendCommand(_ch_index, _cmd, bs, 3);
    }

	/*
	 * Carries commands and talk-back audio over an AV session held in _avSessionID and the per-channel
	 * ids in _avChID. SendCommand is the core sender. It retries, can start a background wait for the
	 * reply code (command + 1), and releases the tunnel on two fatal codes. GetCommand and the
	 * all-command polling thread both read incoming commands and pass every one to the single
	 * _CommandCallback. The SetTalking variants start or stop an audio server on the session, and a
	 * recording thread then runs until _SpeakerIndex goes negative. The talk-back state and the
	 * command callback are fields shared between caller threads and these worker threads.
	 */

	/**
	 * Callback for received commands
	 */
	public static abstract class ICommandCallback extends AbstractObject.ICallback {
		/**
		 * Receives every command read by GetCommand or the polling thread, with the caller-side
		 * channel index.
		 */
		public abstract void OnData(int _cmd, int _ch_index, byte[] data);
	}
	
	/**
	 * Returns false for a bad index, a null payload or a negative session or channel. Returns true
	 * after a send that ends at zero or more, and true whatever the result for the fixed codes
	 * listed below. Returns false on any other negative code except -20021.
	 */
	public boolean SendCommand(final int _ch_index, final int _cmd, final byte[] bs, int _retry_count) {
		try {
			// Guards the array lookups below, so an out-of-range index fails here without
			// throwing.
			if (_ch_index < 0 || _ch_index >= _avChID.length)
				return false;
			
			// Get channel id
			final int _avChIndex = (_ch_index >= 0 && _ch_index < _avChID.length) ? _avChID[_ch_index] : 255;
			if (_avSessionID < 0 || _avChIndex < 0 || bs == null)
				return false;
			
			// Make sure the count of resend is an integer between 1 and 3
			if (_retry_count <= 0)
				_retry_count = 1;
			// Clamps the attempts to 1..3; for example 0 becomes 1 and 7 becomes 3.
			if (_retry_count > 3)
				_retry_count = 3;
			
			// Send command with re-send mechanism
			int _ret = -20000;
			// Each attempt can call the AVAPIs send twice. A -20021 result triggers one more send
			// after 500 ms in the same pass, so three attempts can mean up to six sends.
			for (int ii = 0; ii < _retry_count; ii++) {
				// A closed session or channel uses up an attempt without sending, leaving _ret at
				// -20000.
				if (_avSessionID < 0 || _avChID[_ch_index] < 0)
					continue;
				
				_ret = AVAPIs.avSendIOCtrl(_avChIndex,
											  _cmd,
											  bs,
											  bs.length);
				
				// Command 1096 is left out of the debug log, so it can be sent often without
				// filling it.
				if (_cmd != 1096) {
					Tools.Log_2.Print(0, "SendCommand avSendIOCtrl -> cmd : " + _cmd + ";_ret : " + _ret);
				}
				// Records -20021 in the static field only for these two codes; other codes with
				// the same result leave it unchanged.
				if ((_cmd == 4166 && _ret == -20021) || (_cmd == 1096 && _ret == -20021)) {
					isException = -20021;
				}
				if(_ret == -20021)
				{
					Thread.sleep(500);
					_ret =AVAPIs.avSendIOCtrl(_avChIndex,_cmd,bs,bs.length);
					Tools.Log_2.Print(0, "Resend avSendIOCtrl -> cmd : " + _cmd + "; _ret : " + _ret);
				}
				// Stops on the first result of zero or more; otherwise waits 5 ms before the next
				// attempt.
				if (_ret >= 0)
					break;
		
				Thread.sleep(5);
			}
			
			// These codes report success even when every send failed and never start the reply
			// waiter.
			if (_cmd == 511)
				return true;
			if (_cmd == 767)
				return true;
			if (_cmd == 768)
				return true;
			if (_cmd == 769)
				return true;
			if (_cmd == 848)
				return true;
			if (_cmd == 849)
				return true;
			if (_cmd == 1096)
				return true;
			if (_cmd == 4099)
				return true;
			if (_cmd == 4098)
				return true;
			
			// A last result of -20021 is not counted as a failure here, so the method goes on and
			// returns true.
			if (_ret < 0 && _ret != -20021) {
				Tools.Log_2.Print(4, "SendCommand FAIL : " + _cmd + "/" + Tools.GetAVAPIErrorDescription(_ret));
				// Codes -20015 and -20016 also call Release(true) before returning false.
				if (_ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE)
					Release(true);
				if (_ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT)
					Release(true);
				return false;
			}
			
			// With a callback set, a new thread reads for up to 3000 ms until code _cmd + 1
			// appears, unless the caller waits for that reply itself (SendCommandAndWaitResp
			// holds _avChID). GetCommand passes every command it reads to the callback.
			if (_CommandCallback != null && !Thread.holdsLock(_avChID)) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try
						{
						byte[] _data = new byte[2048];
						if (isLeave) {
							return;
						}
						GetCommand(_ch_index, _cmd + 1, _data, 3000);
						}
						catch (Exception e)
						{
							Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
						}
					}
				}).start();
			}

			return true;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		return false;
	}
	
	/**
	 * Uses a 1024-byte reply buffer.
	 */
	public byte[] SendCommandAndWaitResp(final int _ch_index, final int _cmd, final byte[] bs, final int _timeout) {
		try
		{
		return SendCommandAndWaitResp(_ch_index, _cmd, bs, 1024, _timeout);
		}
		catch (Exception ex)
		{
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		return null;
	}
	
	/**
	 * Returns the whole _maxsize buffer when the reply code _cmd + 1 arrives within _timeout ms,
	 * otherwise null. The buffer is not trimmed to the received length.
	 */
	public byte[] SendCommandAndWaitResp(final int _ch_index, final int _cmd, final byte[] bs, final int _maxsize, final int _timeout) {
		try {
			// Locking on _avChID means only one send-and-wait runs at a time on this tunnel. The
			// background polling thread reads under this lock too, so it cannot take the reply.
			synchronized (_avChID) {
				if (_ch_index >= 0 && _ch_index < _avChID.length && _avChID[_ch_index] >= 0
						&& SendCommand(_ch_index, _cmd, bs, 3)) {
					// SendCommand starts no waiter of its own for the reply code here, as this
					// thread holds _avChID.
					byte[] _data = new byte[_maxsize];
					int _cmd_resp = _cmd + 1;

					// Wait for the response command
					if (GetCommand(_ch_index, _cmd_resp, _data, _timeout)) {
						Tools.Log_2.Print(0, "SendCommandAndWaitResp : " + _cmd_resp + "; data length : " + _maxsize);
						return _data;
					}
				}
			}
		} catch (Exception ex) {
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		Tools.Log_2.Print(4, Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL : " + _cmd);
		return null;
	}
	
	/**
	 * Removes only the first matching entry, so a code queued twice needs two calls.
	 */
	private boolean DequeueSuccessCommand(int _ch_index, int _cmd) {
		try {
			synchronized (_SuccessCommandList) {
				for (int ii = 0; ii < _SuccessCommandList.size(); ii++) {
					if (_SuccessCommandList.get(ii).equals(_cmd)) {
						_SuccessCommandList.remove(ii);
						return true;
					}
				}
				return false;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}
		public void SetGetCommandCallback(ICommandCallback _callback) {
		_CommandCallback = _callback;
	}
	/**
	 * Does nothing unless a callback is set first, and starts at most one polling thread.
	 */
	public void StartAllCommandCallback() {
		try {
			if (_CommandCallback == null)
				return;
			if (_AllCommandCallBackThead != null)
				return;
			
			_AllCommandCallBackThead = new Thread(new Runnable() {
				public void run(){
					try{
						// The loop runs until StopAllCommandCallback sets the field to null.
						while (_AllCommandCallBackThead != null) {
							try {
								// Each round sleeps 1 ms, then polls every open channel with a 30
								// ms receive timeout. With four open channels and no traffic, one
								// round takes about 121 ms.
								Thread.sleep(1);
								
								for (int ii = 0; ii < _avChID.length; ii++) {
									if (_avChID[ii] >= 0) synchronized (_avChID) {
										int[] cmd = { -1 };
										byte[] data = new byte[2048];
										// A new 2048-byte buffer is used for each read, so the
										// callback can keep the array it gets.
										if (AVAPIs.avRecvIOCtrl(_avChID[ii], cmd, data, data.length, 30) >= 0) {
											if (_CommandCallback != null)
												_CommandCallback.OnData(cmd[0], ii, data);
										}
									}
								}
							} catch (Exception ex) {
								Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
							}
						}
					} catch (Exception ex) {
						Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
							}
						}
			});
			
			_AllCommandCallBackThead.start();

		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		
	}
	
	/**
	 * Clears the thread field and the callback before joining, so the loop ends and no further
	 * OnData calls are made. It waits up to 100 ms, then interrupts.
	 */
	public void StopAllCommandCallback() {
		try {
			if (_AllCommandCallBackThead == null)
				return;
			
			Thread _thead = _AllCommandCallBackThead;
			_AllCommandCallBackThead = null;
			_CommandCallback = null;
			
			if (_thead != null && _thead.isAlive())
				_thead.join(100);
			
			if (_thead != null && _thead.isAlive())
				_thead.interrupt();
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	/**
	 * Reads commands until one matches _cmd or the time runs out. An index outside _avChID throws
	 * inside the try and ends as false.
	 */
	public boolean GetCommand(int _ch_index, int _cmd, byte[] data, int _timeout) {
		int _resp = -1;
		try {
			if (_avSessionID >= 0 && _avChID[_ch_index] >= 0) {
				// Timeouts below 100 ms are raised to 100; for example 50 becomes 100.
				if (_timeout <= 100)
					_timeout = 100;
				
				long startTime = System.currentTimeMillis();
				// The total wait is measured from the start. Each receive can itself block up to
				// _timeout, so the call can take almost twice _timeout.
				while (System.currentTimeMillis() - startTime <= _timeout) {
					if (_avSessionID < 0 || _avChID[_ch_index] < 0)
						continue;
					
					int[] cmd = { -1 };
					// Reads into the caller's buffer, so a command that does not match is
					// overwritten by the next read.
					_resp = AVAPIs.avRecvIOCtrl(_avChID[_ch_index], cmd, data, data.length, _timeout);
					
					Tools.Log_2.Print(0, "P2PTunnel GetCommand _cmd is : " + _cmd + "; _resp : " + _resp);
					if (_resp >= 0) {
						ICommandCallback _callback = _CommandCallback;
						if (_callback != null)
							_callback.OnData(cmd[0], _ch_index, data);
						// A match is accepted on the returned command code or on the receive
						// result equal to _cmd.
						if (cmd[0] == _cmd || _resp == _cmd)
							return true;
					}
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		Tools.Log_2.Print(0, "Get command : " + _cmd + " --> Fail : (" + Tools.GetAVAPIErrorDescription(_resp) + ")");
		return false;
	}
	/////////////	Talking	/////////////
	
	public boolean SetTalkingEx(int _ch_index, int _streamChannelID, boolean _on, int _timeout) {
		// Talking on sends 849 and then 848, and starts the AV server on the current session with
		// the given stream channel. It then sets a 1 MB resend size, resets the buffer and starts
		// the recording thread. Talking off sends 849 and stops and exits the server.
		try {
		byte[] bs = P2PCommand.SMsgAVIoctrlAVStream.parseContent(_streamChannelID);
		boolean _ret = true;
		
		synchronized (this) {
			if (_on) {
				Tools.Log_2.Print(1, "Try to start talking service around " + _timeout + " seconds");
				// Stop speaker
				SendCommand(_ch_index, 849, bs);
				// Start speaker
				SendCommand(_ch_index, 848, bs);
				
				// Start to listen talking
				_SpeakerIndex = AVAPIs.avServStart(_TalkingSessionID = _avSessionID, null, null, _timeout, 60, _streamChannelID);
				// If start fails, _ret goes false and the off branch below only logs, because
				// _SpeakerIndex is already negative.
				if (_SpeakerIndex >= 0) {
					AVAPIs.avServSetResendSize(_SpeakerIndex, 1024 * 1024);
					AVAPIs.avServResetBuffer(_SpeakerIndex, 2, 500);
					
					// Start thread to send talking data
					DoTalking();
					Tools.Log_2.Print(1, "Set talking : On ");
					return true;
				} else {
					Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(_SpeakerIndex));
					_ret = false;
				}
			}

			// Resetting _SpeakerIndex to -1 here ends the recording thread's loop, which then
			// releases the recorder.
			if (!_on || !_ret) {
				if (_SpeakerIndex >= 0) {
					// Stop speaker
					SendCommand(_ch_index, 849, bs);
					// Stop to listen talking
					AVAPIs.avServStop(_SpeakerIndex);
					AVAPIs.avServExit(_TalkingSessionID, _streamChannelID);
					
					_TalkingSessionID = -1;
					_SpeakerIndex = -1;
				}

				if (_on)
					Tools.Log_2.Print(1, "Force talking : Off");

				if (!_on)
					Tools.Log_2.Print(1, "Set talking : Off ");
			}
		}

		return _ret;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}
	
	/**
	 * Follows the same steps as SetTalkingEx, but its recording thread reads 256-byte chunks;
	 * _audio_buf is passed on and not used there.
	 */
	public boolean SetTalkingEx_Test(int _ch_index, int _streamChannelID, boolean _on, int _audio_buf, int _timeout) {
		try {
		byte[] bs = P2PCommand.SMsgAVIoctrlAVStream.parseContent(_streamChannelID);
		boolean _ret = true;
		
		synchronized (this) {
			if (_on) {
				Tools.Log_2.Print(1, "Try to start talking service around " + _timeout + " seconds");
				// Stop speaker
				SendCommand(_ch_index, 849, bs);
				// Start speaker
				SendCommand(_ch_index, 848, bs);
				
				// Start to listen talking
				_SpeakerIndex = AVAPIs.avServStart(_TalkingSessionID = _avSessionID, null, null, _timeout, 60, _streamChannelID);
				if (_SpeakerIndex >= 0) {
					AVAPIs.avServSetResendSize(_SpeakerIndex, 1024 * 1024);
					AVAPIs.avServResetBuffer(_SpeakerIndex, 2, 500);
					// Start thread to send talking data
					DoTalking_Test(_audio_buf);
					Tools.Log_2.Print(1, "Set talking : On ");
					return true;
				} else {
					Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(_SpeakerIndex));
					_ret = false;
				}
			}
			
			if (!_on || !_ret) {
				if (_SpeakerIndex >= 0) {
					// Stop speaker
					SendCommand(_ch_index, 849, bs);
					// Stop to listen talking
					AVAPIs.avServStop(_SpeakerIndex);
					AVAPIs.avServExit(_TalkingSessionID, _streamChannelID);
					
					_TalkingSessionID = -1;
					_SpeakerIndex = -1;
				}
				
				if (_on)
					Tools.Log_2.Print(1, "Force talking : Off");
				
				if (!_on)
					Tools.Log_2.Print(1, "Set talking : Off ");
			}
		}
		
		return _ret;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}

	/**
	 * Always uses stream channel 1.
	 */
	public boolean SetTalking(int _ch_index, boolean _on, int _timeout) {
		try {
		return SetTalkingEx(_ch_index, 1, _on, _timeout);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}

	/**
	 * Unlike SetTalkingEx, it sends only 848 before starting, uses avServStart2 with 0 where the
	 * others pass 60, and its recording thread also updates _AudioVolume.
	 */
	public boolean SetTalking_NEW(int _ch_index, boolean _on,int streaming_id, int _timeout) {
		try {
		byte[] bs = P2PCommand.SMsgAVIoctrlAVStream.parseContent(streaming_id);
		boolean _ret = true;
		
		synchronized (this) {
			if (_on) {
				Tools.Log_2.Print(1, "Try to start talking service around " + _timeout + " seconds");
				// Start speaker
				SendCommand(_ch_index, 848, bs);
				
				// Start to listen talking
				_SpeakerIndex = AVAPIs.avServStart2(_TalkingSessionID = _avSessionID, null, null, _timeout, 0, streaming_id);
				if (_SpeakerIndex >= 0) {
					AVAPIs.avServSetResendSize(_SpeakerIndex, 1024 * 1024);
					AVAPIs.avServResetBuffer(_SpeakerIndex, 2, 500);
					
					// Start thread to send talking data
					DoTalking_NEW();
					Tools.Log_2.Print(1, "Set talking : On ");
					return true;
				} else {
					Tools.Log_2.Print(4, "Start talking service fail : " + Tools.GetAVAPIErrorDescription(_SpeakerIndex));
					_ret = false;
				}
			}
		
			if (!_on || !_ret) {
				if (_SpeakerIndex >= 0) {
					// Stop speaker
					SendCommand(_ch_index, 849, bs);
					// Stop to listen talking
					AVAPIs.avServStop(_SpeakerIndex);
					AVAPIs.avServExit(_TalkingSessionID, streaming_id);
					
					_TalkingSessionID = -1;
					_SpeakerIndex = -1;
				}
				
				if (!_on)
					Tools.Log_2.Print(1, "Set talking : Off ");
			}
		}
		
		return _ret;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		return false;
	}

	/**
	 * Always uses stream channel 1.
	 */
	public boolean SetTalking_Test(int _ch_index, boolean _on, int _audio_buf, int _timeout) {
		try {
		return SetTalkingEx_Test(_ch_index, 1, _on, _audio_buf, _timeout);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}

	/**
	 * Reports the server index state only; the recording thread may still be shutting down.
	 */
	public boolean IsTalking() {
		return _SpeakerIndex >= 0;
	}
	
	/**
	 * The do/while(false) block runs once. Its continue jumps to the false condition, so no thread
	 * starts when talking is off or a thread already exists. Always returns false.
	 */
	private boolean DoTalking() {
		try {
		do {
			if (_SpeakerIndex < 0 || _SendTalkThread != null)
				continue;
			
			_SendTalkThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {
				
				public void Processor() {
					synchronized (this) {
						byte[] pcm_buf = new byte[512];
						// Records 8-bit mono PCM at _AudioSampleRate, and the recorder buffer is
						// the same 512 bytes as each read.
						AudioRecord _ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, _AudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, pcm_buf.length);
						
						try {
							_ar.startRecording();
							// Loops until a talking-off call sets _SpeakerIndex to -1.
							while (_SpeakerIndex >= 0) {
								if (_ar.read(pcm_buf, 0, pcm_buf.length) > 0) {
									// Sends a copy, because pcm_buf is overwritten by the next
									// read.
									byte[] bs = pcm_buf.clone();
									SendAudioBuffer(bs, bs.length);
								}
							}
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
						} finally {
							_ar.stop();
							_ar.release();
						}

						// Clears the field so a later SetTalking call can start a new thread.
						_SendTalkThread = null;
						Tools.Log_2.Print(2, "DoTalking Stop");
					}
				}
			};

			_SendTalkThread.start();

		} while (false);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
		
		return false;
	}

	/**
	 * The recorder buffer is five times the 256-byte read size, that is 1280 bytes.
	 */
	private boolean DoTalking_Test(int _audio_buf) {
		try {
		do {
			if (_SpeakerIndex < 0 || _SendTalkThread != null)
				continue;
			
			_SendTalkThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object().getClass())) {
				
				public void Processor() {
					synchronized (this) {
						byte[] pcm_buf = new byte[256];
						AudioRecord _ar = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, _AudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, pcm_buf.length * 5);
						
						try {
							_ar.startRecording();
							while (_SpeakerIndex >= 0) {
								int _read = _ar.read(pcm_buf, 0, pcm_buf.length);
								if (_read > 0) {
									Tools.Log_2.Print(2, "DoTalking  : " + _read);
									byte[] bs = pcm_buf.clone();
									SendAudioBuffer(bs, bs.length);
								}
							}							
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
						} finally {
							_ar.stop();
							_ar.release();
						}

						_SendTalkThread = null;
						Tools.Log_2.Print(2, "DoTalking Stop");
					}
				}
			};

			_SendTalkThread.start();

		} while (false);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		
		return false;
	}

	/**
	 * Same single-start guard as DoTalking, but it uses the MIC source, picks the sample format
	 * from is16bit and updates _AudioVolume after every read.
	 */
	private void DoTalking_NEW() {
		try {
		do {
			if (_SpeakerIndex < 0 || _SendTalkThread != null)
				continue;
			
			_SendTalkThread = new Tools.SafeThread(null, Tools.GetFunctionName(new Object() {}.getClass())) {
				
				public void Processor() {
					synchronized (this) {
						_AudioVolume = 0d;
						
						int size = is16bit ? 1024 : 512;
						byte[] pcm_buf = new byte[size];
						AudioRecord _ar;
						if (is16bit)
						{
							_ar = new AudioRecord(MediaRecorder.AudioSource.MIC, _AudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, pcm_buf.length);
						}
						else
						{
							_ar = new AudioRecord(MediaRecorder.AudioSource.MIC, _AudioSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_8BIT, pcm_buf.length);
						}
						try {
							_ar.startRecording();
							while (_SpeakerIndex >= 0) {
								if (_ar.read(pcm_buf, 0, pcm_buf.length) > 0) {
									byte[] bs = pcm_buf.clone();
									SendAudioBuffer_NEW(bs, bs.length);
								}
								// Each byte pair is read as a little-endian value v, taken as
								// 65535 - v when v is 32768 or more. For a 1024-byte buffer where
								// all 512 pairs give 1000, the sum is 512000. That gives 512000 /
								// 1024 / 2 = 250, and log10(251) * 10 is about 24.0.
								double _sum = 0d;
								for (int i = 0; i < size; i+=2) {
									int value = (pcm_buf[i]&0xFF) + ((pcm_buf[i + 1]&0xFF) << 8); 
									
									short change = 0;
									if(value >= 32768) {
										change = (short) (65535 - value); 
									}
									
									else {
										change = (short) value;
									}
									_sum += Math.abs(change);
								}
								// Gets the volume
								_AudioVolume = Math.log10((_sum / size / 2) + 1) * 10;
							}
						} catch (Exception ex) {
							Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
						} finally {
							_ar.stop();
							_ar.release();
						}

						_SendTalkThread = null;
						Tools.Log_2.Print(2, "DoTalking Stop");
					}
				}
			};

			_SendTalkThread.start();

		} while (false);
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
		}
	}

	/**
	 * Only stores the value; the video thread reads _CalcInterval.
	 */
	public void SetFPSCalcInterval(int _interval) {
		_CalcInterval = _interval;
	}
	
	/**
	 * Returns _FPS, which the video thread writes.
	 */
	public int GetFPS() {
		return _FPS;
	}

	 

	/*
	 * Wraps one device session for a client: it sends audio frames through AVAPIs, sends keep-alives
	 * and request/response commands, and decodes the binary replies into JSON or plain numbers. Each
	 * query builds a request payload, sends it with SendCommandAndWaitResp or SendCommand/GetCommand,
	 * and reads fields at fixed byte offsets, with little-endian integers except in the event list
	 * header. The session ID and per-channel IDs decide whether a request may be sent at all. Audio
	 * counters are changed by sends and read through getters. Failures are logged and come back as
	 * null, -1, 0 or an empty string instead of being thrown.
	 */

	public int GetFailFPS() {
		return _FailFPS;
	}
	
	public int GetAudioPKCount() {
		return _AudioPKCount;
	}
	
	public int GetFailAudioPKCount() {
		return _FailAudioPKCount;
	}
	
	/**
	 * Zeroes both counters that SendAudioBuffer updates, so the next reading counts only sends
	 * made after this call.
	 */
	public void ResetAudioPKCount() {
		_AudioPKCount = 0;
		_FailAudioPKCount = 0;
	}
	
	public int GetFrameCount() {
		return _FrameCount;
	}
	
	public int GetFailFrameCount() {
		return _FailFrameCount;
	}
	
	public long GetBPS() {
		return _BPS;
	}
	
	public double GetAudioVolume() {
		return _AudioVolume;
	}
	
	public boolean GetReceiveFirstIFrame() {
		return _isGetFirstIFrame2;
	}
	
	public void SetForceRLYMode(boolean value) {
		_forceRLYMode = value;
	}
	
	public boolean GetForceRLYMode() {
		return _forceRLYMode;
	}
	
	public int GetReceiveDataCode() {
		return _receiveData_ErrorCode;
	}
	
	/**
	 * Returns the "NetMode" entry of the session info as text, or "" when there is no session info
	 * or reading it throws.
	 */
	public String GetSessionMode() {
		String result = "";
		try {
			JSONObject sessionObj = GetSessionInfo();
			if(sessionObj != null) {
				result = sessionObj.get("NetMode").toString();
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			
		}
		
		return result;
	}
	
	/**
	 * Counts each attempt as a success when avSendAudioData returns zero or more and as a failure
	 * otherwise; an exception adds to neither counter.
	 */
	private boolean SendAudioBuffer(byte[] data, int len)
	{
		try 
		{
			if(_SpeakerIndex >= 0)
			{
				if(AVAPIs.avSendAudioData(_SpeakerIndex, data, len, _FrameInfo, _FRAMEINFO_SIZE) >= 0)
				{
					_AudioPKCount++;
					return true;
				}
				else
					_FailAudioPKCount++;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return false;
	}
	
	/**
	 * Same send as SendAudioBuffer, but it leaves the counters alone and logs the negative return
	 * code instead.
	 */
	private boolean SendAudioBuffer_NEW(byte[] data, int len)
	{
		try 
		{
			if(_SpeakerIndex >= 0)
			{
				int av_ret = AVAPIs.avSendAudioData(_SpeakerIndex, data, len, _FrameInfo, _FRAMEINFO_SIZE);
				if(av_ret >= 0)
					return true;
				Tools.Log_2.Print(2, "SendAudioBuffer_NEW fail : " + av_ret);
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		return false;
	}
		
	/**
	 * Returns true once the command has been handed to SendCommand, whatever SendCommand itself
	 * reports; it returns false only when there is no session or the call throws.
	 */
	public boolean SendKeepAliveCMD() {
		boolean result = false;
		try {
			if(_avSessionID >= 0) {
				SendCommand(0, 1096, _isAliveData, 2);
				Tools.Log_2.Print(0, _UID + " SendKeepAliveCMD");
				result = true;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		return result;
	}
	
	public JSONObject SetFwUpgradeCtrl(int ch, byte state, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// The bounds check comes before the array read, so a bad ch falls through to the FAIL
			// log and null instead of throwing.
			if (ch >= 0 && ch < _avChID.length && _avChID[ch] >= 0) {
				JSONObject result = new JSONObject();
				byte[] recvBuf = SendCommandAndWaitResp(ch, 1030, P2PCommand.SMsgAVIoctrlFwUpgradeCtrlReq.parseContent(_avChID[ch], state), timeout);
				if(recvBuf != null) {
					// Runs only after a reply has arrived and before the reply is decoded.
					ClearAllBuffer(ch);
					P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp fwUpgradeCtrlResp = new P2PCommand.SMsgAVIoctrlFwUpgradeCtrlResp();
					fwUpgradeCtrlResp.status = recvBuf[0];
					fwUpgradeCtrlResp.tx_status = recvBuf[1];
					// Bytes 2 and 3 are skipped; the two versions are little-endian ints at
					// offsets 4 and 8.
					fwUpgradeCtrlResp.version = P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 4);
					fwUpgradeCtrlResp.tx_version = P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 8);
					result.put("rx_status", fwUpgradeCtrlResp.status);
					result.put("tx_status", fwUpgradeCtrlResp.tx_status);
					result.put("rx_version", fwUpgradeCtrlResp.version);
					result.put("tx_version", fwUpgradeCtrlResp.tx_version);
					
					// The four puts above always make this true, so any reply yields a result.
					if(result.length() > 0)
						return result;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		
		Tools.Log_2.Print(4, _UID + " " +  Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
		
		return null;
	}
	
	/**
	 * Combines two independent requests on one channel; either reply can fail alone, and null is
	 * returned only when both fail and result stays empty.
	 */
	public JSONObject GetDeviceInfo(int ch, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			if (ch >= 0 && ch < _avChID.length && _avChID[ch] >= 0) {
				JSONObject result = new JSONObject();
				byte[] byte_Array = new byte[64];
				byte[] pEmpty = new byte[64];
				byte[] recvBuf = SendCommandAndWaitResp(ch, 816, byte_Array, timeout);
				if(recvBuf != null) {
					byte[] modelBuf = new byte[16];
					byte[] venderBuf = new byte[16];
					// Reply layout: model in bytes 0–15, vendor in 16–31, and little-endian ints
					// at 32, 36, 40 and 44.
					int storageTotal = P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 40);
					int storageFree = P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 44);
					
					System.arraycopy(recvBuf, 0, modelBuf, 0, 16);
					System.arraycopy(recvBuf, 16, venderBuf, 0, 16);
					
					result.put("model", Tools.ExtTrim(modelBuf));
					result.put("vender", Tools.ExtTrim(venderBuf));					
					result.put("version", P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 32));
					result.put("tx_version", P2PCommand.Packet.byteArrayToInt_Little(recvBuf, 36));
					result.put("storage_total", storageTotal);
					result.put("storage_free", storageFree);
				}
				
				// Sent even when the first request failed; the addresses are 16-byte text fields
				// at offsets 4, 20 and 36.
				byte[] pRecvData = SendCommandAndWaitResp(ch, 1082, pEmpty, timeout);
				if(pRecvData != null) {
					byte[] deviceIP = new byte[16];
					byte[] gateway = new byte[16];
					byte[] netmask = new byte[16];
					
					System.arraycopy(pRecvData, 4, deviceIP, 0, 16);
					System.arraycopy(pRecvData, 20, gateway, 0, 16);
					System.arraycopy(pRecvData, 36, netmask, 0, 16);
					
					result.put("device_ipaddr", Tools.ExtTrim(deviceIP));					
					result.put("gateway_ipaddr", Tools.ExtTrim(gateway));
					result.put("netmask", Tools.ExtTrim(netmask));
				}
				Tools.Log_2.Print(2, result.toString());
				
				if(result.length() > 0)
					return result;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		
		Tools.Log_2.Print(4, _UID + " " +  Tools.GetFunctionName(new Object() {}.getClass()) + "  FAIL");
		
		return null;
	}
	
	public JSONObject GetDeviceInfoEx(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			JSONObject result = new JSONObject();	
			byte[] IoBuf = new byte[1];			
			// All five version strings are read from one reply at 20-byte strides from offset 0,
			// so field n starts at 20*(n-1).
			byte[] pRecvData = SendCommandAndWaitResp(0, 4144, IoBuf, 90, timeout);
			if(pRecvData != null) {
				P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp stio = new P2PCommand.SMsgAVIoctrlGetTxVersionInfoResp();
				System.arraycopy(pRecvData, 0, stio.Cam1_Version, 0, stio.Cam1_Version.length);
				System.arraycopy(pRecvData, 20, stio.Cam2_Version, 0, stio.Cam2_Version.length);
				System.arraycopy(pRecvData, 40, stio.Cam3_Version, 0, stio.Cam3_Version.length);
				System.arraycopy(pRecvData, 60, stio.Cam4_Version, 0, stio.Cam4_Version.length);
				System.arraycopy(pRecvData, 80, stio.SD_Card_Version, 0, stio.SD_Card_Version.length);
				
				result.put("cam1_version", Tools.ExtTrim(stio.Cam1_Version));
				result.put("cam2_version", Tools.ExtTrim(stio.Cam2_Version));
				result.put("cam3_version", Tools.ExtTrim(stio.Cam3_Version));
				result.put("cam4_version", Tools.ExtTrim(stio.Cam4_Version));
				result.put("sdcard_version", Tools.ExtTrim(stio.SD_Card_Version));				
			}
			
			Tools.Log_2.Print(2, result.toString());
			
			if(result.length() > 0)
				return result;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		
		Tools.Log_2.Print(4, _UID + " " +  Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		
		return null;
	}
		
	public int GetStreamCount(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter P2PTnnel GetStreamCount");

			byte[] pRecvData = SendCommandAndWaitResp(0, 808, P2PCommand.SMsgAVIoctrlGetSupportStreamReq.parseContent(), timeout);
			if(pRecvData != null) {
				P2PCommand.SMsgAVIoctrlGetSupportStreamResp stClient = new P2PCommand.SMsgAVIoctrlGetSupportStreamResp();
				stClient.number = P2PCommand.Packet.byteArrayToInt_Little(pRecvData, 0);				
				Tools.Log_2.Print(2, _UID + " P2PTnnel GetStreamCount SUCCESS : " + stClient.number);
				// A failed reply or an exception falls through to -1, which keeps failure apart
				// from any count read from the reply.
				return stClient.number;
			}
			
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}	
		
		Tools.Log_2.Print(4, _UID + " P2PTnnel GetStreamCount  FAIL");
		
		return -1;
	}
	
	public int GetRXFW_Update() {
		int result = 0;
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			// An uninitialised array or an out-of-range session ID throws here; the catch turns
			// that into a return value of 0.
			result = _RXFW_hasUpdate[_avSessionID];
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			Tools.Log_2.Print(4, _UID +  Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");			
		}
		
		return result;
	}
	
	/**
	 * The request always goes to channel 0; ch only chooses which slot of _RXFW_hasUpdate receives
	 * the result.
	 */
	private void ResetRXFW_Update(int ch, int timeout){
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] pRecvData = SendCommandAndWaitResp(0, 1127, P2PCommand.SMsgAVIoctrlCheckRXFWUpdateReq.parseContent(0), timeout);
			if(pRecvData != null) {
				// the constructor parses the response into the static result field
				new P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp(pRecvData);
				_RXFW_hasUpdate[ch] = P2PCommand.SMsgAVIoctrlCheckRXFWUpdateResp.result;
				Tools.Log_2.Print(2, "ResetRXFW_Update result -> UID : " + _UID + "; _RXFW_hasUpdate[" + ch + "] = " + _RXFW_hasUpdate[ch]);
			} else
				Tools.Log_2.Print(4, _UID +  Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
	}
	
	public JSONArray GetEventList(int ch, long beginTime, long endTime, int day, int weekday, int mounth, int timeout)
	{		
		JSONArray result;
		byte[] srcBuf;
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			// Any negative channel is sent as 255.
			if(ch < 0)
				ch = 255;
			result = new JSONArray();
			srcBuf = P2PCommand.SMsgAVIoctrlListEventReq.parseConent(ch, beginTime, endTime, (byte)0, (byte)0);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");
			// Returns null only when building the request fails; after this point any failure
			// still returns the list, which may be partial or empty.
			return null;
		}
		
		try {
			byte[] dstBuf = new byte[8192];
			P2PCommand.SMsgAVIoctrlListEventResp _resp = null;
			int total = -1;
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd  HH:mm:ss");			
			
			// beginDate and endDate are separate Date objects set to the requested range and used
			// only for the log line.
			Date beginDate = Calendar.getInstance().getTime();
			Date endDate = Calendar.getInstance().getTime();
			
			beginDate.setTime(beginTime);
			endDate.setTime(endTime);
			
			Tools.Log_2.Print(0, "GetEventList -> start : " + dateFormat.format(beginDate) + "; end : " + dateFormat.format(endDate));
			
			// drain pending responses before sending the request
			int clear_i = 0;
			// Removes up to five stale 793 replies, each waiting 20, so leftovers from an earlier
			// query are not taken as replies to this request.
			while(clear_i < 5 && GetCommand(0, 793, dstBuf, 20))
				clear_i++;
			
			if(SendCommand(0, 792, srcBuf, 3))
			{
				JSONObject data;
				// Reads up to five reply packets, each waiting timeout/4; for example, a timeout
				// of 4000 allows 1000 per packet and 5000 in total at most.
				for(int i = 0; i < 5; i++)
				{
					if(GetCommand(0, 793, dstBuf, timeout / 4))
					{					
						_resp = new P2PCommand.SMsgAVIoctrlListEventResp();
						// The header total is read big-endian from bytes 4–7, unlike the
						// little-endian fields elsewhere; index, endflag and count are single
						// bytes at 8–10.
						_resp.total = P2PCommand.Packet.byteArrayToInt_Big(dstBuf, 4, 4);
						_resp.index = dstBuf[8];
						_resp.endflag = dstBuf[9];
						_resp.count = dstBuf[10];
						_resp.reserved = dstBuf[11];
						_resp.stEvent = new P2PCommand.SAvEvent();
						Tools.Log_2.Print(2, (_UID + " get data : " + _resp.index + "/" + _resp.count + "/" + _resp.total));
						// Endflag 2 adds a marker object holding only the flag and stops reading,
						// so a caller can tell this end apart from an empty list.
						if(_resp.endflag == 2)
						{
							data = new JSONObject();
							data.put("endflag", _resp.endflag);
							result.put(data);
							break;
						}
						if(_resp.total > 0)
						{
							if (total < _resp.total) {
								total = _resp.total;
							}	
							int offset = 12;
							// Event j starts at 12 + j * SAvEvent.getTotalSize(); the offset test
							// checks the offset of the previous event, so a record near the end of
							// the 8192-byte buffer can still be read.
							for (int j = 0; j < _resp.count && offset < 8192; j++) 
							{
								// An exception is caught for each record, so one unreadable event
								// is skipped without losing the events already collected.
								try {
									offset = 12 + (j * P2PCommand.SAvEvent.getTotalSize());
									System.arraycopy(dstBuf, offset, _resp.stEvent.utctime, 0, _resp.stEvent.utctime.length);
									P2PCommand.STimeDay utctime = new P2PCommand.STimeDay(_resp.stEvent.utctime);
									_resp.stEvent.event = dstBuf[offset + 8];
									_resp.stEvent.status = dstBuf[offset + 9];
									_resp.channel = dstBuf[offset + 10];
									Tools.Log_2.Print(2, _UID + " get event : " + utctime.year + "/" + utctime.month + "/" + utctime.day + "/" + utctime.hour + "/" + utctime.minute + "/" + utctime.second + "/" + "CH" + ch + "/" + _resp.channel);
									System.arraycopy(dstBuf, offset + 10, _resp.stEvent.reserved, 0, _resp.stEvent.reserved.length);
									data = new JSONObject();									
									data.put("channel", _resp.channel);
									data.put("localtime", utctime.getTimeInMillis(false));
									data.put("utctime", utctime.getTimeInMillis(true));
									data.put("time_buffer", Tools.BytesToBase64(_resp.stEvent.utctime).trim());
									data.put("event", _resp.stEvent.event);
									data.put("status", _resp.stEvent.status);
									result.put(data);
								} catch (Exception e) {
									Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
								}
							}
						}
						else
							break;
						// Any non-zero endflag other than 2 marks the last packet, but its events
						// are still added before the loop stops.
						if(_resp.endflag > 0)
							break;
					}
					else
					{						
						break;
					}
				}
			}
			
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}	
		
		return result;
	}	

	/*
	 * Issues device control requests over a P2P tunnel and decodes the binary replies into Java values
	 * or JSON. Each method logs on entry, builds a request payload through a P2PCommand helper and
	 * passes it to SendCommandAndWaitResp (or SendCommand and GetCommand) with a command
	 * type and a timeout. It then reads fixed offsets of the reply buffer. Per-channel settings are
	 * sent only when the channel index lies inside _avChID and that entry is non-negative, so _avChID
	 * must be filled before these calls. Any failure is caught and logged with a FAIL line, and
	 * reported as null for the event lists or -1 for the integer methods.
	 */

    // Requests the event list on P2P channel 0; a negative channel_index means all channels (0xff)
    public JSONArray GetEventList_NEW( int channel_index, long reserved2, long reserved3, int reserved1, int enum_search_mode, int reserved4, int timeout_ms )
    {
        // Any exception, including an index past the end of a short reply, lands in the catch and
        // makes the result null rather than a partial array.
        try {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName( new Object (){}.getClass() ) );

            // The value 0xff is also what the filter below compares against to keep events from
            // every channel.
            if (channel_index < 0) {
                channel_index = 0xff;
            }
            JSONArray jarr = new JSONArray();

            // Drop responses left over from earlier requests (793 = IOTYPE_USER_IPCAM_LISTEVENT_RESP)
            byte[] tmp_buf = new byte[ 1024 ];
            // Each drain poll passes 20 in the same slot that GetEventList_NEW2 fills with
            // timeout_ms / 4. The loop ends only when no stale response arrives within that wait,
            // and the 1024-byte buffer's contents are thrown away each time.
            while ( GetCommand( 0, 793, tmp_buf, 20 ) ) {
                Tools.Log_2.Print( 0, "GetEventList_NEW -> GetCommand IOTYPE_USER_IPCAM_LISTEVENT_RESP -> Clear last Data : " + tmp_buf.length );
            }

            byte[] tmp_rcv = null;
            {
                // Builds the request from the channel (0xff for all) and the two reserved longs,
                // followed by two zero bytes.
                byte[] tmp_data = P2PCommand.SMsgAVIoctrlListEventReq.parseConent( channel_index, reserved2, reserved3, (byte)0, (byte)0 );
                // Sent on tunnel channel 0 as command type 792. A null reply falls through to the
                // FAIL log and the null return.
                tmp_rcv = SendCommandAndWaitResp( 0, 792, tmp_data, timeout_ms );
            }
            if ( tmp_rcv != null ) {
                final P2PCommand.SMsgAVIoctrlListEventResp stEventResp = new P2PCommand.SMsgAVIoctrlListEventResp();
                // Reply header layout: total is a big-endian int at bytes 4..7, then index,
                // endflag, count and reserved are single bytes at 8..11, read as signed Java
                // bytes.
                stEventResp.total       = P2PCommand.Packet.byteArrayToInt_Big( tmp_rcv, 4, 4 );
                stEventResp.index       = tmp_rcv[ 8 ];
                stEventResp.endflag     = tmp_rcv[ 9 ];
                stEventResp.count       = tmp_rcv[ 10 ];
                stEventResp.reserved    = tmp_rcv[ 11 ];
                stEventResp.stEvent     = new P2PCommand.SAvEvent();

                Tools.Log_2.Print( 2, _UID + " Get event list data : " + stEventResp.index + "/" + stEventResp.count + "/" + stEventResp.total + "/" + stEventResp.endflag );

                // An endflag of 2 returns a one-element array that holds only that flag, so
                // callers can tell this reply apart from an empty list.
                if (stEventResp.endflag == 2) {
                    JSONObject obj = new JSONObject();
                    obj.put( "endflag", stEventResp.endflag );
                    jarr.put( obj );

                    return jarr;
                }
                // A total of zero or less returns an empty array, which is distinct from the null
                // returned on failure.
                if (stEventResp.total <= 0) {
                    return jarr;
                }

                // Events follow the 12-byte response header
                int offset = 12;
                // Each event record is SAvEvent.getTotalSize() bytes long and starts at 12 + ii *
                // size. For example, if the size were 16, the third event (ii = 2) would start at
                // byte 44.
                for (int ii=0; ii<stEventResp.count; ii++)
                {
                    if (offset >= tmp_rcv.length) break;

                    offset = 12 + ii*P2PCommand.SAvEvent.getTotalSize();

                    // The utctime bytes are copied first; within the record, event and status sit
                    // at bytes 8 and 9, and channel at byte 10.
                    System.arraycopy( tmp_rcv, offset, stEventResp.stEvent.utctime, 0, stEventResp.stEvent.utctime.length );
                    stEventResp.stEvent.event   = tmp_rcv[offset+8];
                    stEventResp.stEvent.status  = tmp_rcv[offset+9];
                    stEventResp.channel         = tmp_rcv[offset+10];
                    System.arraycopy( tmp_rcv, offset+10, stEventResp.stEvent.reserved, 0, stEventResp.stEvent.reserved.length );

                    // A decoded year of zero or less marks the record as empty, and it is skipped.
                    final P2PCommand.STimeDay tmDay = new P2PCommand.STimeDay( stEventResp.stEvent.utctime );
                    if ( tmDay.year > 0 )
                    {
                        // The reply channel is compared with channel_index directly here, unlike
                        // the 1-based comparison in GetEventList_NEW2.
                        if (channel_index==0xff || stEventResp.channel==channel_index) {
                            JSONObject obj = new JSONObject();
                            obj.put( "channel", stEventResp.channel );
                            // localtime and utctime are the same timestamp, converted through
                            // getTimeInMillis with false and with true. time_buffer keeps the raw
                            // time bytes as trimmed Base64.
                            obj.put( "localtime", tmDay.getTimeInMillis(false) );
                            obj.put( "utctime", tmDay.getTimeInMillis(true) );
                            obj.put( "time_buffer", Tools.BytesToBase64(stEventResp.stEvent.utctime).trim() );
                            obj.put( "event", stEventResp.stEvent.event );
                            obj.put( "status", stEventResp.stEvent.status );
                            // Every event object also carries the endflag of the reply that held
                            // it.
                            obj.put( "endflag", stEventResp.endflag );
                            jarr.put( obj );
                        }
                    }
                }

                // Only one reply is read here, so events from any later response packets are not
                // collected by this method.
                return jarr;
            }
        }
        catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        // Reached after a null reply or any exception. The null return is how callers tell a
        // failure apart from an empty array.
        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName( new Object (){}.getClass() ) + " FAIL" );
        return null;
    }

    // Sends the event list request and collects up to 5 response packets
    public JSONArray GetEventList_NEW2( int channel_index, long reserved2, long reserved3, int reserved1, int enum_search_mode, int reserved4, int timeout_ms )
    {
        // The outer try guards only logging and request building. Errors during the exchange are
        // caught by the inner try, which still returns the events gathered so far.
        try {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName( new Object (){}.getClass() ) );

            if (channel_index < 0) {
                channel_index = 0xff;
            }
            JSONArray jarr = new JSONArray();

            // Same payload as in GetEventList_NEW: the channel, the two reserved longs and two
            // zero bytes.
            byte[] tmp_data = P2PCommand.SMsgAVIoctrlListEventReq.parseConent( channel_index, reserved2, reserved3, (byte)0, (byte)0 );
            try {
                // One 8 KB buffer is shared by the drain loop and every reply, so each GetCommand
                // overwrites the previous packet. A packet's events are therefore decoded before
                // the next read.
                byte[] buf = new byte[ 1024*8 ];
                // Drop responses left over from earlier requests
                for (int ii=0; ii<5; ii++)
                {
                    // Unlike GetEventList_NEW, draining stops after at most five stale packets,
                    // even if more are still waiting.
                    if ( !GetCommand( 0, 793, buf, 20 ) ) {
                        break;
                    }
                }

                // SendCommand only sends, with 3 as its last argument, and responses are read in
                // the separate loop below. When it returns false, nothing is read and an empty
                // array is returned.
                boolean ret = SendCommand( 0, 792, tmp_data, 3 );
                if ( ret )
                {
                    int total = -1;
                    // At most five response packets are read, and each read waits a quarter of
                    // timeout_ms. For example, with timeout_ms = 4000 each wait is 1000, so the
                    // whole loop waits up to about 5000.
                    for (int ii=0; ii<5; ii++)
                    {
                        // A missed read yields null, which ends the loop through the else branch.
                        byte[] tmp_buf = ( GetCommand( 0, 793, buf, timeout_ms / 4 ) ? buf : null );
                        if (tmp_buf != null)
                        {
                            final P2PCommand.SMsgAVIoctrlListEventResp stEventResp = new P2PCommand.SMsgAVIoctrlListEventResp();
                            // The header is decoded with the same layout as in GetEventList_NEW: a
                            // big-endian total at bytes 4..7, then the index, endflag, count and
                            // reserved bytes.
                            stEventResp.total   = P2PCommand.Packet.byteArrayToInt_Big( tmp_buf, 4, 4 );
                            stEventResp.index   = tmp_buf[ 8 ];
                            stEventResp.endflag = tmp_buf[ 9 ];
                            stEventResp.count   = tmp_buf[ 10 ];
                            stEventResp.reserved= tmp_buf[ 11 ];
                            stEventResp.stEvent = new P2PCommand.SAvEvent();

                            Tools.Log_2.Print( 2, _UID + " get data : " + stEventResp.index + "/" + stEventResp.count + "/" + stEventResp.total );

                            // An endflag of 2 appends a lone endflag object after any events
                            // already collected from earlier packets, and stops reading.
                            if (stEventResp.endflag == 2) {
                                JSONObject obj = new JSONObject();
                                obj.put( "endflag", stEventResp.endflag );
                                jarr.put( obj );
                                break;
                            }
                            // A non-positive total stops reading but keeps the events already
                            // gathered.
                            if (stEventResp.total <= 0) {
                                break;
                            }
                            if ( total < stEventResp.total ) {
                                total = stEventResp.total;
                            }

                            int offset = 12;
                            // Records are decoded from buf, the same array tmp_buf refers to, at
                            // 12 + ii2 * SAvEvent.getTotalSize().
                            for (int ii2=0; ii2<stEventResp.count; ii2++)
                            {
                                // The per-record try lets a bad record be logged and skipped
                                // without losing the rest of the packet.
                                try {
                                    if (offset >= buf.length) break;

                                    offset = 12 + ii2*P2PCommand.SAvEvent.getTotalSize();

                                    System.arraycopy( buf, offset, stEventResp.stEvent.utctime, 0, stEventResp.stEvent.utctime.length );
                                    stEventResp.stEvent.event   = buf[offset+8];
                                    stEventResp.stEvent.status  = buf[offset+9];
                                    stEventResp.channel         = buf[offset + 10];
                                    System.arraycopy( buf, offset+10, stEventResp.stEvent.reserved, 0, stEventResp.stEvent.reserved.length );

                                    final P2PCommand.STimeDay tmDay = new P2PCommand.STimeDay( stEventResp.stEvent.utctime );
                                    // Records with a year of zero or less are skipped. With
                                    // channel_index 0, only records whose channel byte is 1 are
                                    // kept; with 0xff, every record is kept.
                                    if ( tmDay.year > 0 )
                                    {
                                        // Channels in the response are 1-based here
                                        if (channel_index==0xff || stEventResp.channel==channel_index+1)
                                        {
                                            // Unlike GetEventList_NEW, the objects built here have
                                            // no endflag field.
                                            JSONObject obj = new JSONObject();
                                            obj.put( "channel", stEventResp.channel );
                                            obj.put( "localtime", tmDay.getTimeInMillis(false) );
                                            obj.put( "utctime", tmDay.getTimeInMillis(true) );
                                            obj.put( "time_buffer", Tools.BytesToBase64(stEventResp.stEvent.utctime).trim() );
                                            obj.put( "event", stEventResp.stEvent.event );
                                            obj.put( "status", stEventResp.stEvent.status );
                                            jarr.put( obj );
                                        }
                                    }
                                }
                                catch (Exception e) {
                                    Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                                }
                            }
                            // Any positive endflag ends the read loop once this packet's events
                            // are added; an endflag of zero leads to reading another packet.
                            if (stEventResp.endflag > 0)
                            {
                                break;
                            }
                        }
                        else {
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }

            // The array is returned even when the send failed or no packet arrived, so here an
            // empty array can also mean failure. Null comes only from an exception outside the
            // inner try.
            return jarr;
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName( new Object (){}.getClass() ) + " FAIL" );
        return null;
    }

    /**
     * Requests a channel's resolution with command type 1068 and returns the byte at reply offset
     * 5, sign-extended to int. It returns -1 for an out-of-range channel, a negative _avChID
     * entry, no reply or an exception.
     */
    public int GetResolution( int channel, int timeout_ms )
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            // The channel must index _avChID, and the same index selects the tunnel channel used
            // for the send.
            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetResolutionReq.parseContent( _avChID[ channel ], channel );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 1068, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetResolutionResp stRes = new P2PCommand.SMsgAVIoctrlGetResolutionResp();
                        // The reply holds a little-endian channel int at bytes 0..3. The
                        // resolution is read from byte 5, so byte 4 is skipped.
                        stRes.channel       = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stRes.nResolution   = tmp_rcv[5];

                        Tools.Log_2.Print( 2, _UID + " Get Resolution  : " + stRes.nResolution );

                        return stRes.nResolution;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    /**
     * Sends command type 1066 for the channel and returns the little-endian int at reply bytes
     * 4..7, or -1 on any failure.
     */
    public int SetResolution( int channel, byte res, int timeout_ms )
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlSetResolutionReq.parseContent( _avChID[channel], res );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 1066, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlSetResolutionResp stRes = new P2PCommand.SMsgAVIoctrlSetResolutionResp();
                        stRes.nResolution = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 4 );

                        Tools.Log_2.Print( 2, _UID + " Set Resolution : " + res );

                        return stRes.nResolution;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    /**
     * Queries stream quality with command type 802. The reply holds a little-endian channel at
     * bytes 0..3 and the quality byte at 4, which is what gets returned.
     */
    public int GetStreamCtrl(int channel, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object() { }.getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetStreamCtrlReq.parseContent( _avChID[channel] );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 802, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetStreamCtrlResp stStream = new P2PCommand.SMsgAVIoctrlGetStreamCtrlResp();
                        stStream.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stStream.quality = tmp_rcv[4];

                        Tools.Log_2.Print( 2, _UID + " Get StreamCtrl  : " + stStream.quality );

                        return stStream.quality;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object() { }.getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object() { }.getClass()) + "  FAIL" );
        return -1;
    }

    /**
     * Sends the quality with command type 800 and returns the little-endian int at reply bytes
     * 0..3.
     */
    public int SetStreamCtrl(int channel, byte quality, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName( new Object( ).getClass() ) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlSetStreamCtrlReq.parseContent( _avChID[channel], quality );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 800, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        // ClearAllBuffer runs only once a reply has arrived; when there is no
                        // reply, the channel's buffers are left as they are.
                        ClearAllBuffer(channel);

                        P2PCommand.SMsgAVIoctrlSetStreamCtrlResp stRes = new P2PCommand.SMsgAVIoctrlSetStreamCtrlResp();
                        stRes.result = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );

                        Tools.Log_2.Print( 2, _UID + " Set StreamCtrl : " + quality );

                        return stRes.result;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Get video flip mode
    public int GetVideoFlipMode(int channel, int timeout_ms)
    {
        // Uses command type 882. The mode is the byte at reply offset 5, with byte 4 skipped, as
        // in GetResolution.
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetVideoModeReq.parseContent( _avChID[channel] );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 882, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetVideoModeResp stFlipping = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                        stFlipping.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stFlipping.mode = tmp_rcv[5];

                        Tools.Log_2.Print( 2, _UID + " Get video flip mode  : " + stFlipping.mode );

                        return stFlipping.mode;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Set video flip mode
    public int SetVideoFlipMode(int channel, byte flip_mode, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    // The flip mode goes into the payload under command type 880. The reply is
                    // decoded with the same layout as the get request, so the returned value is
                    // the mode byte at offset 5.
                    byte[] pDataBuf = P2PCommand.SMsgAVIoctrlSetVideoModeReq.parseContent( _avChID[channel], flip_mode );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 880, pDataBuf, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetVideoModeResp stFlipping = new P2PCommand.SMsgAVIoctrlGetVideoModeResp();
                        stFlipping.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stFlipping.mode = tmp_rcv[5];

                        Tools.Log_2.Print( 2, _UID + " Get video flip mode  : " + stFlipping.mode );

                        return stFlipping.mode;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Gets the video environment mode of the camera
    public int GetVideoEnvironmentMode(int channel, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetEnvironmentReq.parseContent( _avChID[channel] );
                    // Uses command type 866. Unlike the flip and resolution replies, the mode byte
                    // here sits at offset 4.
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 866, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetEnvironmentResp stMode = new P2PCommand.SMsgAVIoctrlGetEnvironmentResp();
                        stMode.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stMode.mode = tmp_rcv[4];

                        Tools.Log_2.Print( 2, _UID + " Get video environment mode  : " + stMode.mode );

                        return stMode.mode;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Sets the camera working mode, such as indoor or night vision
    public int SetVideoEnviromentMode(int channel, byte mode, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] pDataBuf = P2PCommand.SMsgAVIoctrlSetEnvironmentReq.parseContent( _avChID[channel], mode );
                    // Uses command type 864. The returned result is the byte at reply offset 4,
                    // right after the little-endian channel.
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 864, pDataBuf, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlSetEnvironmentResp stMode = new P2PCommand.SMsgAVIoctrlSetEnvironmentResp();
                        stMode.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stMode.result = tmp_rcv[4];

                        Tools.Log_2.Print( 2, _UID + " Set video enviroment mode  : " + stMode.result );

                        return stMode.result;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Gets the motion detection sensitivity
    public int GetMoitionDetectMode(int channel, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetMotionDetectReq.parseContent( _avChID[channel]);
                    // Uses command type 806. Both channel and sensitivity are little-endian ints,
                    // at bytes 0..3 and 4..7, so the full int is returned rather than a single
                    // byte.
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 806, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetMotionDetectResp stMDMode = new P2PCommand.SMsgAVIoctrlGetMotionDetectResp();
                        stMDMode.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stMDMode.sensitivity = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 4 );

                        Tools.Log_2.Print( 2, _UID + " GetMoitionDetectMode  : " + stMDMode.sensitivity );

                        return stMDMode.sensitivity;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    // Sets the motion detection sensitivity
    public int SetMoitionDetectMode(int channel, int sensitivity, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    // The sensitivity is passed as an int into the payload, and the request goes
                    // out as command type 804.
                    byte[] pDataBuf = P2PCommand.SMsgAVIoctrlSetMotionDetectReq.parseContent( _avChID[channel], sensitivity );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 804, pDataBuf, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlSetMotionDetectResp stMDMode = new P2PCommand.SMsgAVIoctrlSetMotionDetectResp();
                        // Only the first reply byte is read as the result.
                        stMDMode.result = tmp_rcv[0];

                        Tools.Log_2.Print( 2, _UID + " SetMoitionDetectMode  : " + stMDMode.result );

                        return stMDMode.result;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

    /**
     * Reads the recording type with command type 786, as the little-endian int at reply bytes 4..7
     * after the channel at 0..3. It returns -1 on failure, the same as the other getters.
     */
    public int GetRecordingMode(int channel, int timeout_ms)
    {
        try
        {
            Tools.Log_2.Print( 2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) );

            if (channel >= 0 && channel < _avChID.length)
            {
                if (_avChID[channel] >= 0)
                {
                    byte[] tmp_data = P2PCommand.SMsgAVIoctrlGetRecordReq.parseContent( _avChID[channel] );
                    byte[] tmp_rcv  = SendCommandAndWaitResp( channel, 786, tmp_data, timeout_ms );
                    if (tmp_rcv != null)
                    {
                        final P2PCommand.SMsgAVIoctrlGetRecordResp stMode = new P2PCommand.SMsgAVIoctrlGetRecordResp();
                        stMode.channel = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 0 );
                        stMode.recordType = P2PCommand.Packet.byteArrayToInt_Little( tmp_rcv, 4 );

                        Tools.Log_2.Print( 2, _UID + " GetRecordingMode  : " + stMode.recordType );

                        return stMode.recordType;
                    }
                }
            }

        }
        catch (Exception e)
        {
            Tools.ExceptionMsgPrintOut(e, new Object().getClass());
        }

        Tools.Log_2.Print( 4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL" );
        return -1;
    }

	/*
	 * Sends device-setting commands through a peer-to-peer tunnel and turns the binary replies into
	 * Java values. Every public method follows the same path. It logs entry, checks that the caller's
	 * channel maps to a non-negative entry in _avChID, and builds the request with a P2PCommand
	 * parseContent helper. It then sends the request through SendCommandAndWaitResp with a command
	 * code and timeout, and reads fixed byte offsets of the reply. A rejected channel, a null reply or
	 * any exception ends in one FAIL log line and a failure value of -1, false or null. The only state
	 * the methods share is the _UID log prefix and the channel table.
	 */

    private boolean _bActive = true;

    /**
     * Sends a recording mode for one channel and returns the result byte at the start of the
     * reply, or -1 on failure. The mapped index from _avChID goes into the request body, while the
     * caller's own channel number is what SendCommandAndWaitResp receives.
     */
    public int SetRecordingMode(int channel, int nMode, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            // Both bounds are checked before indexing. Channel -1, or a channel equal to the table
            // length, skips straight to the failure log instead of throwing.
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] msg = P2PCommand.SMsgAVIoctrlSetRecordReq.parseContent(avChIndex, nMode);

                    // A null return means no usable reply and falls through to the failure path
                    // below; any non-null array is taken as an answer.
                    byte[] response = SendCommandAndWaitResp(channel, 784, msg, nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetRecordResp resp = new P2PCommand.SMsgAVIoctrlSetRecordResp();
                        // Widened to int on return with sign extension, so reply bytes above 127
                        // come back negative; for example, 0x80 gives -128.
                        resp.result = response[0];
                        Tools.Log_2.Print(2, _UID + " SetRecordingMode  : " + resp.result);
                        return resp.result;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, including an index error from a reply that is too short, is logged
            // here and becomes the -1 return instead of reaching the caller.
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        // Reached on every failure: channel out of range, negative mapping, null reply or caught
        // exception.
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Lists the access points the device reports, always asking on channel 0 and never consulting
     * the channel table. Each entry becomes a JSON object with ssid, mode, enctype, signal and
     * status. Entries whose SSID trims to empty are left out. The result is an empty array when
     * the count is zero, and null when no reply arrives or decoding throws.
     */
    public JSONArray GetWifiList(int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] msg = P2PCommand.SMsgAVIoctrlListWifiApReq.parseContent();
            // The reply buffer is 2048 bytes here, passed ahead of the timeout, instead of the
            // default 1024.
            byte[] response = SendCommandAndWaitResp(0, 832, msg, 2048, nTimeout);
            if (response != null) {
                JSONArray jsonArray = new JSONArray();
                P2PCommand.SMsgAVIoctrlListWifiApResp resp = new P2PCommand.SMsgAVIoctrlListWifiApResp();
                // These one-byte buffers are reused on every pass of the loop. Each value is
                // copied into its JSONObject by put, so reuse does not change entries already
                // added.
                byte[] enctype = new byte[1];
                byte[] mode = new byte[1];
                byte[] status = new byte[1];
                // The 32-byte arraycopy overwrites this buffer completely on every pass, so bytes
                // from a longer earlier SSID never carry into a later one.
                byte[] ssid = new byte[32];
                byte[] signal = new byte[1];
                int mStructSize = P2PCommand.SWifiAp.getTotalSize();
                // The first four bytes hold the entry count and the entries follow from offset 4.
                // A count of zero or below skips the loop and returns an empty array.
                resp.number = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                for (int nIndex = 0; nIndex < resp.number; nIndex++) {
                    // each entry: 32-byte SSID followed by mode, enctype, signal and status bytes
                    int nIndexToStart = nIndex * mStructSize + 4;
                    // Entry n starts at n times the struct size plus 4. With a 36-byte struct,
                    // entry 2 starts at 76: its SSID spans 76 to 107, mode is at 108 and status at
                    // 111. Stopping once the start reaches the reply length limits a count larger
                    // than the data. A reply that ends inside an entry raises an index exception,
                    // and the catch turns that into a null result for the whole call.
                    if (nIndexToStart >= response.length)
                        break;
                    mode[0] = response[nIndexToStart + 32];
                    enctype[0] = response[nIndexToStart + 33];
                    signal[0] = response[nIndexToStart + 34];
                    status[0] = response[nIndexToStart + 35];

                    System.arraycopy(response, nIndexToStart, ssid, 0, 32);
                    // This UTF-8 decode is only for the log and keeps any padding bytes; the SSID
                    // that is stored comes from Tools.ExtTrim below.
                    Tools.Log_2.Print(2, "SSID : " + new String(ssid, "UTF-8"));

                    JSONObject jsonObject = new JSONObject();
                    String szSSID = Tools.ExtTrim(ssid);
                    // Because empty SSIDs are skipped, the array can hold fewer entries than the
                    // reported count.
                    if (szSSID.length() > 0) {
                        jsonObject.put("ssid", szSSID);
                        jsonObject.put("mode", mode[0]);
                        jsonObject.put("enctype", enctype[0]);
                        jsonObject.put("signal", signal[0]);
                        jsonObject.put("status", status[0]);
                        jsonArray.put(jsonObject);
                    }
                }
                return jsonArray;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Sets the device Wi-Fi on channel 0 without checking the channel table. Any non-null reply
     * counts as success, and its bytes are not read. getBytes encodes the SSID and password with
     * the platform default charset. Mode and enctype are narrowed to a byte, so 300 becomes 44. A
     * null ssid or password throws inside the try and gives false.
     */
    public boolean SetWifi(String ssid, String password, int mode, int enctype, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

            byte[] msg = P2PCommand.SMsgAVIoctrlSetWifiReq.parseContent(ssid.getBytes(), password.getBytes(), (byte) mode, (byte) enctype);
            byte[] response = SendCommandAndWaitResp(0, 834, msg, nTimeout);
            if (response != null) {
                Tools.Log_2.Print(2, _UID + " set wifi to : " + ssid);
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Sends a user name and password. The channel must map to a non-negative index, but only the
     * user and password go into the request, not the mapped index. Any non-null reply returns true
     * without being read.
     */
    public boolean SetPassword(int channel, String szUser, String szPass, int nTimeout) {
        try {
            // The empty braces declare an anonymous class inside this method, so its Class object
            // records this method as its enclosing method.
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    byte[] response = SendCommandAndWaitResp(channel, 818, P2PCommand.SMsgAVIoctrlSetPasswdReq.parseContent(szUser, szPass), nTimeout);
                    if (response != null) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return false;
    }

    /**
     * Asks the device to format its storage for the mapped channel, and reports success when byte
     * 5 of the reply is positive. A zero byte gives false, and so does any byte from 0x80 to 0xFF,
     * because it is negative as a signed byte.
     */
    public boolean SetFormatStorage(int channel, int nSize, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 896, P2PCommand.SMsgAVIoctrlFormatExtStorageReq.parseContent(avChIndex), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlFormatExtStorageResp resp = new P2PCommand.SMsgAVIoctrlFormatExtStorageResp();
                        // A single byte is read at offset 5. A reply shorter than six bytes
                        // throws, is caught, and the method returns false.
                        resp.result = response[5];

                        return (resp.result > 0);
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Reads the overwrite setting for the mapped channel, sending 0 as the request's second value.
     * It returns only the single byte at offset 4 of the reply, sign-extended, or -1 on failure.
     */
    public int GetOverWritingMode(int channel, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1044, P2PCommand.SMsgAVIoctrlGetOverWritingReq.parseContent(avChIndex, 0), nTimeout);
                    if (response != null) {
                        return response[4];
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends the requested overwrite mode and returns the second four-byte value of the reply, at
     * bytes 4 to 7. The first value, the channel, is decoded into resp but never compared with the
     * channel that was asked for.
     */
    public int SetOverWritingMode(int channel, int nMode, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1046, P2PCommand.SMsgAVIoctrlSetOverWritingReq.parseContent(avChIndex, nMode), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetOverWritingResp resp = new P2PCommand.SMsgAVIoctrlSetOverWritingResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isOverWriting = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isOverWriting;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends nDurationType for the mapped channel and returns the single byte at offset 4 of the
     * reply, sign-extended, or -1 when no reply arrives.
     */
    public int GetRecordingDuration(int channel, int nDurationType, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1050, P2PCommand.SMsgAVIoctrlGetRecordingDurationReq.parseContent(avChIndex, nDurationType), nTimeout);
                    if (response != null) {
                        return response[4];
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Builds a SetRecordingDurationReq from nDurationType, sends it under command code 1052, and
     * returns the four-byte value at offset 4 of the reply. The channel value at offset 0 is
     * decoded but not checked.
     */
    public int SetRecordingDuration(int channel, int nDurationType, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1052, P2PCommand.SMsgAVIoctrlSetRecordingDurationReq.parseContent(avChIndex, nDurationType), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetRecordingDurationResp resp = new P2PCommand.SMsgAVIoctrlSetRecordingDurationResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.bRecordingDuration = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.bRecordingDuration;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends the caller's enable argument inside the request, then returns the four-byte recording
     * setup value from offset 4 of the reply, or -1 on failure.
     */
    public int GetRecordingEnable(int channel, int enable, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1058, P2PCommand.SMsgAVIoctrlGetRecordingSetupReq.parseContent(avChIndex, enable), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetRecordingSetupResp resp = new P2PCommand.SMsgAVIoctrlGetRecordingSetupResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.recordingSetup = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.recordingSetup;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends enable for the mapped channel and returns the setup value found in the reply. A caller
     * can compare that value with enable to see what the device reports after the change.
     */
    public int SetRecordingEnable(int channel, int enable, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1060, P2PCommand.SMsgAVIoctrlSetRecordingSetupReq.parseContent(avChIndex, enable), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetRecordingSetupResp resp = new P2PCommand.SMsgAVIoctrlSetRecordingSetupResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.recordingSetup = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.recordingSetup;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends nvalue along with this read and returns the four-byte value at offset 4 of the reply.
     * The value is logged before it is returned, and -1 means failure.
     */
    public int GetVideoBrighness(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1064, P2PCommand.SMsgAVIoctrlGetBrightnessReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlGetBrightnessResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.nBresoluationValue = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()) + " SUCCESS : " + resp.nBresoluationValue);
                        return resp.nBresoluationValue;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends nvalue as the new brightness and returns the four-byte value at offset 4 of the reply.
     * A reply that carries -1 there looks the same to the caller as a failed call.
     */
    public int SetVideoBrighness(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1062, P2PCommand.SMsgAVIoctrlSetBrightnessReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetBrightnessResp resp = new P2PCommand.SMsgAVIoctrlSetBrightnessResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.nBrightnessValue = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.nBrightnessValue;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends nvalue with command code 1074 and returns the alarm value from bytes 4 to 7 of the
     * reply. The setter below uses a different code, 1072.
     */
    public int GetDeviceAlarm(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1074, P2PCommand.SMsgAVIoctrlGetDeviceAlarmReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp resp = new P2PCommand.SMsgAVIoctrlGetDeviceAlarmResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isDeviceAlarm = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isDeviceAlarm;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends the new alarm value for the mapped channel and returns the value the reply carries at
     * offset 4, or -1 when the channel is rejected, no reply arrives or parsing throws.
     */
    public int SetDeviceAlarm(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1072, P2PCommand.SMsgAVIoctrlSetDeviceAlarmReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp resp = new P2PCommand.SMsgAVIoctrlSetDeviceAlarmResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isDeviceAlarm = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isDeviceAlarm;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends nvalue with command code 1090 and returns the buzzer value from bytes 4 to 7 of the
     * reply. The setter below uses code 1088.
     */
    public int GetDeviceBuzzer(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1090, P2PCommand.SMsgAVIoctrlGetDeviceBuzzerReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp resp = new P2PCommand.SMsgAVIoctrlGetDeviceBuzzerResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isDeviceBuzzer = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isDeviceBuzzer;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends the new buzzer value for the mapped channel and returns the value at offset 4 of the
     * reply, so a reply too short to hold two four-byte values ends in the caught exception and
     * -1.
     */
    public int SetDeviceBuzzer(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1088, P2PCommand.SMsgAVIoctrlSetDeviceBuzzerReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp resp = new P2PCommand.SMsgAVIoctrlSetDeviceBuzzerResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isDeviceBuzzer = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isDeviceBuzzer;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

    /**
     * Sends nvalue with command code 1078 and returns the video-out value from bytes 4 to 7 of the
     * reply, or -1 on any failure.
     */
    public int GetVideoOut(int channel, int nvalue, int nTimeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if ((channel >= 0) && (channel < _avChID.length)) {
                if (_avChID[channel] >= 0) {
                    int avChIndex = _avChID[channel];
                    byte[] response = SendCommandAndWaitResp(channel, 1078, P2PCommand.SMsgAVIoctrlGetVideoOutReq.parseContent(avChIndex, nvalue), nTimeout);
                    if (response != null) {
                        P2PCommand.SMsgAVIoctrlGetVideoOutResp resp = new P2PCommand.SMsgAVIoctrlGetVideoOutResp();
                        resp.channel = P2PCommand.Packet.byteArrayToInt_Little(response, 0);
                        resp.isVideoOut = P2PCommand.Packet.byteArrayToInt_Little(response, 4);
                        return resp.isVideoOut;
                    }
                }
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return -1;
    }

	/*
	 * Builds little-endian request payloads through P2PCommand, sends them with the
	 * SendCommand, SendCommandAndWaitResp and GetCommand calls, and turns the fixed-layout binary
	 * replies into JSON arrays of rooms, sensors and scenes. Each method catches its own exceptions,
	 * logs them, and reports failure as -1, false or null instead of throwing. SensorToByte fixes the
	 * 48-byte sensor record, and GetSensorInfo and GetSceneDetail both use its length as the stride
	 * when they walk a reply. GetSceneInfo calls GetSceneDetail once per scene it parsed, so one call
	 * can cost several round trips.
	 */

	/**
	 * Returns the isVideoOut value from the device's reply, or -1 when the channel is out of
	 * range, is not mapped, gets no reply, or throws. A null _avChID throws at the length check
	 * and ends in -1.
	 */
	public int SetVideoOut(int channel, int videoOut, int timeout) {

		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			if (channel >= 0 && channel < _avChID.length) {
				int avChoutID = _avChID[channel];
				if (avChoutID >= 0) {
					// The request carries the mapped AV channel id, not the caller's index, but
					// the command itself goes out on the caller's channel.
					byte[] ret = SendCommandAndWaitResp(channel, 1076, P2PCommand.SMsgAVIoctrlSetVideoOutReq.parseContent(avChoutID, videoOut), timeout);
					if (ret != null) {
						P2PCommand.SMsgAVIoctrlSetVideoOutResp sMsgAVIoctrlVideoOutQueryResp = new P2PCommand.SMsgAVIoctrlSetVideoOutResp();
						// The reply holds the channel at bytes 0 to 3 and the video-out flag at
						// bytes 4 to 7. Only the flag is returned.
						sMsgAVIoctrlVideoOutQueryResp.channel = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
						sMsgAVIoctrlVideoOutQueryResp.isVideoOut = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
						return sMsgAVIoctrlVideoOutQueryResp.isVideoOut;
					}
				}
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return -1;
	}


	/**
	 * The name is copied as UTF-8 into a zero-padded 256-byte field. A name longer than 256 bytes
	 * makes arraycopy throw, which ends in false. Any non-null reply counts as success, and its
	 * content is never read.
	 */
	public boolean AddRoomInfo(int channelID, String roomName, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			byte[] tmp = roomName.getBytes("UTF-8");
			byte[] name = new byte[256];
			System.arraycopy(tmp, 0, name, 0, tmp.length);
			byte[] ret = SendCommandAndWaitResp(0, 1550, P2PCommand.SMsgAVIoctrlSetAddRoomReq.parseContent(channelID, name), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " add room :  " + roomName
						+ " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	public boolean RemoveRoomInfo(int channelID, int roomID, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// Success means only that a non-null reply came back within timeout. The reply body is
			// not checked.
			byte[] ret = SendCommandAndWaitResp(0, 1554, P2PCommand.SMsgAVIoctrlSetDelRoomReq.parseContent(channelID, roomID), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " remove room :  " + roomID	+ " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	/**
	 * Returns null only when the request cannot be sent or an exception occurs. Once the request
	 * has gone out, it returns the rooms gathered so far, which may be an empty array.
	 */
	public JSONArray GetRoomInfo(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (SendCommand(0, 1548, P2PCommand.SMsgAVIoctrlGetRoomLstReq.parseContent(channel))) {
				JSONArray rooms = new JSONArray();
				int total = 0;
				byte[] data_buffer = new byte[2048];
				int room_id = 0;
				String room_name = null;
				JSONArray room_sids = null;
				byte[] room_name_bytes = new byte[64];
				byte[] room_sids_bytes = new byte[128];
				// the room list may arrive in several response packets
				while (GetCommand(0, 1549, data_buffer, timeout)) {
					// Each reply packet has total at byte 4 and the number of records in this
					// packet at byte 12. A count of zero or less, or one at least as large as
					// total, is treated as total.
					total = P2PCommand.Packet.byteArrayToInt_Little(data_buffer, 4);
					int count = P2PCommand.Packet.byteArrayToInt_Little(data_buffer, 12);
					if (count <= 0 || count >= total) {
						count = total;
					}
					Tools.Log_2.Print(2, _UID + " GetRoomInfo : " + channel + "/" + count + "/" + total);
					// 16-byte header, then 200-byte records: id, 64-byte name, sensor count, up to 32 sensor ids
					for (int i = 0; i < count; i++) {
						int off = 16 + i * 200;
						// This caps each packet at ten records. For i = 9, off is 1816 and 1816 +
						// 200 = 2016 fits in the buffer; for i = 10, off + 200 = 2216, so the loop
						// stops.
						if (off + 200 >= 2048) {
							break;
						}
						System.arraycopy(data_buffer, off + 4, room_name_bytes, 0, 64);
						System.arraycopy(data_buffer, off + 4 + 64 + 4, room_sids_bytes, 0, room_sids_bytes.length);
						room_id = P2PCommand.Packet.byteArrayToInt_Little(data_buffer, off);
						int sensorsLength = P2PCommand.Packet.byteArrayToInt_Little(data_buffer, off + 4 + 64);
						// Records with an id of zero or less are dropped. They never count toward
						// total, so the outer loop may then end only when GetCommand returns
						// false.
						if (room_id > 0) {
							room_name = Tools.ExtTrim(room_name_bytes);
							room_sids = new JSONArray();
							// The 128-byte id block holds at most 32 four-byte ids. The loop stops
							// at 32 whatever the sensor count says, and ids of zero or less are
							// dropped.
							for (int j = 0; j < sensorsLength && j < 32; j++) {
								int sensor_id = P2PCommand.Packet.byteArrayToInt_Little(room_sids_bytes, j * 4);
								if (sensor_id > 0) {
									room_sids.put(sensor_id);
								}
							}
							JSONObject room = new JSONObject();
							room.put("id", room_id);
							room.put("name", room_name);
							room.put("sensors", room_sids);
							rooms.put(room);
						}
					}
					// Once total rooms have been collected, the loop returns without waiting for
					// another packet.
					if (rooms.length() >= total) {
						break;
					}
				}
				return rooms;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}


	/**
	 * A missing or non-positive id returns false before anything is sent. A missing name or
	 * sensors array throws a NullPointerException, which ends in false.
	 */
	public boolean SetRoomInfo(int channel, JSONObject room_info, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			int room_id = room_info.optInt("id",-1);
			JSONArray sensors = room_info.optJSONArray("sensors");
			if (room_id <= 0) return false;
			String room_name = room_info.optString("name",null);


			// layout: id, 64-byte name, sensor count, sensor ids
			byte[] mData = new byte[1024];
			byte[] room_name_bytes = room_name.getBytes("UTF-8");
			// For id 5 with two sensors, bytes 0 to 3 hold 5, bytes 4 to 67 hold the name, bytes
			// 68 to 71 hold 2, and the ids follow from byte 72. Everything after the last id stays
			// zero up to 1024 bytes.
			System.arraycopy(P2PCommand.Packet.intToByteArray_Little(room_id), 0, mData, 0, 4);
			System.arraycopy(room_name_bytes, 0, mData, 4, room_name_bytes.length);
			int sensor_index = 4 + 64 + 4;


			System.arraycopy(P2PCommand.Packet.intToByteArray_Little(sensors.length()), 0, mData, sensor_index - 4, 4);

			// Only positive ids are written. Each one moves the write position forward by four
			// bytes.
			for (int i=0;i<sensors.length();i++) {
				int sid = sensors.optInt(i,0);
				if (sid>0) {
					byte[] sid_bytes = P2PCommand.Packet.intToByteArray_Little(sid);
					System.arraycopy(sid_bytes, 0, mData, sensor_index, 4);
					sensor_index += 4;
				}
			}

			// The command goes out on channel 0, and the channel argument travels inside the
			// payload.
			byte[] ret = SendCommandAndWaitResp(0, 1552, P2PCommand.SMsgAVIoctrlSetEditRoomReq.parseContent(channel, mData), timeout);
			if (ret != null) {
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	public JSONArray GetSensorInfo(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// The reply is read into a 4096-byte buffer. It has total at byte 4 and count at byte
			// 12, with the same rule as the room list: a count of zero or less, or at least total,
			// means total.
			byte[] ret = SendCommandAndWaitResp(0, 1536, P2PCommand.SMsgAVIoctrlGetSensorLstReq.parseContent(channel), 4096, timeout);
			if (ret != null) {
				int total = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
				int count = P2PCommand.Packet.byteArrayToInt_Little(ret, 12);
				JSONArray sensors = new JSONArray();
				if (count <= 0 || count >= total) count = total;
				Tools.Log_2.Print(2, _UID + " GetSensorInfo : " + count + "/" + total);
				byte[] sensor_name_bytes = new byte[16];
				byte[] otherbytes = new byte[7];
				byte[] sensor_bytes = SensorToByte(null);
				int sensor_id = 0;
				String sensor_name = null;
				// 16-byte header, then sensor records as built by SensorToByte
				for (int i=0;i<count;i++) {
					// The stride is 48 bytes, so record i = 2 starts at 16 + 96 = 112. A record
					// that would reach the end of ret stops the loop.
					int off = i*sensor_bytes.length+16;
					if (off + sensor_bytes.length >= ret.length) break;
					System.arraycopy(ret, off + 4, sensor_name_bytes, 0, 16);
					System.arraycopy(ret, off + 4 + 16, otherbytes, 0, 7);
					sensor_id =  P2PCommand.Packet.byteArrayToInt_Little(ret, off);
					sensor_name = Tools.ExtTrim(sensor_name_bytes);

					JSONObject s = new JSONObject();
					s.put("id", sensor_id);
					s.put("name", sensor_name);
					// The flags are Java signed bytes, so a raw value above 127 shows up as
					// negative in the JSON. For example, 200 reads as -56.
					s.put("type", otherbytes[0]);
					s.put("status", otherbytes[1]);
					s.put("is_push_alarm_on", otherbytes[2]);
					s.put("battery", otherbytes[3]);
					s.put("is_siren_alarm_on", otherbytes[4]);
					s.put("is_health_type", otherbytes[5]);
					s.put("is_scene_affect", otherbytes[6]);
					sensors.put(s);

				}
				return sensors;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}


	public boolean AddSensorInfo(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));

			// The request carries only the channel. A non-null reply is treated as success.
			byte[] ret = SendCommandAndWaitResp(0, 1538, P2PCommand.SMsgAVIoctrlSetAddSensorReq.parseContent(channel), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " add sensor :  SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	public boolean RemoveSensorInfo(int channel, int sensorID, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			byte[] ret = SendCommandAndWaitResp(0, 1542, P2PCommand.SMsgAVIoctrlSetDelSensorReq.parseContent(channel, sensorID), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " remove sensor : " + sensorID + " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	/**
	 * With a null argument it returns an all-zero 48-byte template, which callers use only for its
	 * length. Otherwise it writes the id at byte 0, the name from byte 4, and seven flag bytes at
	 * bytes 20 to 26. A missing name throws, and the method then returns null.
	 */
	public byte[] SensorToByte(JSONObject sensor) {
		try {
			// 48-byte record: id, 16-byte name, then one byte per flag
			byte[] mData= new byte[48];
			if (sensor!=null) {
				byte[] id_byte = P2PCommand.Packet.intToByteArray_Little(sensor.optInt("id",-1));
				String sensor_name = sensor.optString("name",null);
				System.arraycopy(id_byte, 0, mData, 0, id_byte.length);
				System.arraycopy(sensor_name.getBytes(), 0, mData, 4, sensor_name.getBytes().length);
				// The default of -1 for type and status is stored as the byte 0xFF.
				mData[20] = (byte)sensor.optInt("type",-1);
				mData[21] = (byte)sensor.optInt("status",-1);
				mData[22] = (byte)sensor.optInt("is_push_alarm_on",0);
				mData[23] = (byte)sensor.optInt("battery",0);
				mData[24] = (byte)sensor.optInt("is_siren_alarm_on",0);
				mData[25] = (byte)sensor.optInt("is_health_type",0);
				mData[26] = (byte)sensor.optInt("is_scene_affect",0);
			}
			return mData;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			return null;
		}
	}
	public boolean SetSensorInfo(int channel, JSONObject sensor, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// Sensors without a positive id are rejected before SensorToByte is called.
			if (sensor.optInt("id",-1)<=0) return false;
			return SendCommandAndWaitResp(0, 1540, P2PCommand.SMsgAVIoctrlSetEditSensorReq.parseContent(channel, SensorToByte(sensor)), timeout) != null;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
			Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
			return false;
		}
	}

	public boolean AddSceneInfo(int channel, String sceneName, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			byte[] name = new byte[256];
			// The name is encoded with the platform default charset, unlike AddRoomInfo, and
			// padded to 256 bytes. A longer name throws, which ends in false.
			byte[] scene_name = sceneName.getBytes();
			System.arraycopy(scene_name, 0, name, 0, scene_name.length);
			byte[] ret = SendCommandAndWaitResp(0, 1562, P2PCommand.SMsgAVIoctrlSetAddSceneHeadReq.parseContent(channel, name), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " add scene :  " + sceneName
						+ " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	public boolean RemoveSceneInfo(int channel, int sceneID, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			// Success depends only on a non-null reply.
			byte[] ret = SendCommandAndWaitResp(0, 1570, P2PCommand.SMsgAVIoctrlSetDelSceneReq.parseContent(channel, sceneID), 2048, timeout);
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " remove scene : " + sceneID
						+ " SUCCESS");
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	/**
	 * Returns null both on failure and when the device reports no scenes. Callers cannot tell an
	 * empty list from an error.
	 */
	public JSONArray GetSceneInfo(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			JSONArray scenes = new JSONArray();
			byte[] ret = SendCommandAndWaitResp(0, 1560, P2PCommand.SMsgAVIoctrlGetSceneLstReq.parseContent(channel), 2048, timeout);
			if (ret != null) {
				// first header field is the currently selected scene
				int SceneID = P2PCommand.Packet.byteArrayToInt_Little(ret, 0);
				int TotalScene = P2PCommand.Packet.byteArrayToInt_Little(ret, 4);
				int count = P2PCommand.Packet.byteArrayToInt_Little(ret, 12);
				if (count <= 0 || count >= TotalScene) count = TotalScene;
				Tools.Log_2.Print(2, _UID + " GetSceneInfo : " + SceneID + "/" + count + "/" + TotalScene);
				byte[] scene_name_byte = new byte[64];

				// 16-byte header, then 68-byte records: id and 64-byte name
				for (int i=0;i < count;i++) {
					int off =16+i*68;
					// Records are 68 bytes, so record 1 starts at 84. A record that would reach
					// the end of ret ends parsing.
					if (off + 68 >= ret.length) break;
					System.arraycopy(ret, off + 4, scene_name_byte, 0, 64);
					int scene_id = P2PCommand.Packet.byteArrayToInt_Little(ret, off);
					String scene_name = Tools.ExtTrim(scene_name_byte);

					JSONObject s = new JSONObject();
					s.put("id",scene_id);
					s.put("name",scene_name);
					// Exactly the scene whose id matches header byte 0 is flagged. If none
					// matches, no scene is selected.
					s.put("selected",scene_id == SceneID);
					s.put("sensors",new JSONArray());
					scenes.put(s);
				}
			}
			// Each parsed scene gets its own GetSceneDetail round trip with a fixed 3000 timeout,
			// independent of the caller's timeout. If the detail call returns null, the empty
			// sensors array set earlier stays in place.
			for (int i = 0; i < scenes.length(); i++) {
				JSONObject sc = scenes.getJSONObject(i);
				JSONArray sd = GetSceneDetail(channel, sc.optInt("id", -1), 3000);
				if (sd != null) {
					sc.put("sensors", sd);
				}
			}
			if (scenes.length() > 0) return scenes;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}

		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;

	}

	/**
	 * Only count at byte 12 is used; no total is clamped against it. Records use the 48-byte
	 * sensor layout. The method returns null when the reply is missing, holds no records, or
	 * throws.
	 */
	public JSONArray GetSceneDetail(int channel, int scene_id, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " Get Sensors of Scene : " + scene_id);
			JSONArray sensors = new JSONArray();
			byte[] ret = SendCommandAndWaitResp(0, 1564, P2PCommand.SMsgAVIoctrlGetSceneReq.parseContent(channel, scene_id), 2048, timeout);
			if (ret != null) {
				int count = P2PCommand.Packet.byteArrayToInt_Little(ret, 12);
				byte[] sensor_name_bytes = new byte[16];
				byte[] otherbytes = new byte[7];
				byte[] sensor_bytes = SensorToByte(null);
				for (int i=0;i<count;i++) {
					int off=16+sensor_bytes.length*i;
					if (off + sensor_bytes.length >= ret.length) break;
					System.arraycopy(ret, off + 4, sensor_name_bytes, 0, 16);
					System.arraycopy(ret, off + 4 + 16, otherbytes, 0, 7);
					int sensor_id = P2PCommand.Packet.byteArrayToInt_Little(ret, off);
					String sensor_name = Tools.ExtTrim(sensor_name_bytes);
					JSONObject sensor_temperary = new JSONObject();

					sensor_temperary.put("id", sensor_id);
					sensor_temperary.put("name", sensor_name);
					sensor_temperary.put("type", otherbytes[0]);
					sensor_temperary.put("status", otherbytes[1]);
					sensor_temperary.put("is_push_alarm_on", otherbytes[2]);
					sensor_temperary.put("battery", otherbytes[3]);
					sensor_temperary.put("is_siren_alarm_on", otherbytes[4]);
					sensor_temperary.put("is_health_type", otherbytes[5]);
					sensor_temperary.put("is_scene_affect", otherbytes[6]);
					sensors.put(sensor_temperary);
				}
				Tools.Log_2.Print(2, "GetSceneDetail : " + sensors.toString());
			}
			if (sensors.length()>0) return sensors;
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return null;
	}

	public boolean SetSceneInfo(int channel, JSONObject scene, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			
			// The id defaults to -1 and the name to "none". The name is copied with the default
			// charset into a zero-padded 256-byte head.
			int sceneID = scene.optInt("id",-1);
			String sceneName = scene.optString("name","none");
			byte[] sceneHead = new byte[256];
			byte[] scene_name_byte=sceneName.getBytes();
			System.arraycopy(scene_name_byte, 0, sceneHead, 0, scene_name_byte.length);
			byte[] ret = SendCommandAndWaitResp(0, 1566, P2PCommand.SMsgAVIoctrlSetEditSceneHeadReq.parseContent(sceneID, sceneHead), 2048, timeout);
			// A non-null reply also sends the scene's sensors, then returns true.
			if (ret != null) {
				Tools.Log_2.Print(2, _UID + " edit scene :  " + sceneName + " SUCCESS");
				SetSceneDetail(channel, scene, timeout);
				return true;
			}
		} catch (Exception ex) {
			Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
		return false;
	}

	/*
	 * Wraps a device session in request/response helpers. Each getter or setter packs a body through a
	 * P2PCommand struct and sends it with SendCommandAndWaitResp, or with SendCommand when no reply is
	 * needed. It then decodes fixed little-endian offsets of the reply into JSON, a byte array or a
	 * boolean. Every method catches all exceptions, logs them and reports failure as null or false
	 * instead of throwing. The playback methods share state: _playbackIndex picks the _avChID slot
	 * that receives the handle from AVAPIs.avClientStart2, and _IsTryToPlayback lets a stop cut short
	 * the connect retries. The video and audio thread fields decide whether a stop has anything to
	 * undo.
	 */

    /**
     * Sends every sensor of SetJson in one edit-scene request and returns true only when a reply
     * comes back; the reply content itself is ignored.
     */
    public boolean SetSceneDetail(int SceneId, final JSONObject SetJson, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            final JSONArray sensors = SetJson.optJSONArray("sensors");
            // This early return skips the FAIL log at the end, so a missing sensors array fails
            // silently.
            if (sensors == null)
                return false;
            // every sensor is serialized into a fixed-size slot of the request buffer
            byte[] content = null;
            for (int i = 0; i < sensors.length(); i++) {
                byte[] buff = SensorToByte(sensors.getJSONObject(i));
                if (content == null) {
                    // The buffer is sized on the first sensor because the slot length is only
                    // known from SensorToByte's output. Every sensor is taken to encode to that
                    // same length: 3 sensors of 40 bytes give 120 bytes, with sensor 2 copied at
                    // offset 80.
                    content = new byte[sensors.length() * buff.length];
                }
                System.arraycopy(buff, 0, content, i * buff.length, buff.length);
            }
            byte[] dataout = null;
            // An empty sensors array leaves content null, so content.length throws and the method
            // returns false through the catch. The scene id comes from the "id" key of SetJson, or
            // -1 when it is absent.
            dataout = SendCommandAndWaitResp(0, 1568, P2PCommand.SMsgAVIoctrlSetEditSceneReq.parseContent(SceneId, SetJson.optInt("id", -1), sensors.length(), 0, 10, content.length, content), 2048, Timeout);
            if (dataout != null) {
                Tools.Log_2.Print(2, _UID + " SetSceneDetail :  " + SetJson.optInt("id", -1) + "/" + SetJson.optString("name", "") + " SUCCESS");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Asks for the SD card state with a 512-byte reply limit and returns the first two reply bytes
     * as JSON, or null on no reply or error.
     */
    public JSONObject GetSDcardStatus(final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;
            dataout = SendCommandAndWaitResp(0, 4188, P2PCommand.SMsgAVIoctrlSDcard.parseContent(), 512, Timeout);
            if (dataout != null) {
                P2PCommand.SMsgAVIoctrlSDcard in = new P2PCommand.SMsgAVIoctrlSDcard();
                // Only bytes 0 and 1 of the reply are read; anything after them is ignored.
                in.Sdcard_status = dataout[0];
                in.SdcardNeedManualFormat = dataout[1];
                JSONObject json = new JSONObject();
                json.put("Sdcard_status", in.Sdcard_status);
                json.put("SdcardNeedManualFormat", in.SdcardNeedManualFormat);
                return json;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Decodes the time-zone reply as three little-endian ints at offsets 0, 4 and 8, followed by a
     * fixed-length string. cbSize is read but not put into the returned JSON.
     */
    public JSONObject GetTimeZone(final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;

            dataout = SendCommandAndWaitResp(0, 928, P2PCommand.SMsgAVIoctrlTimeZone.parseContent(), 512, Timeout);
            if (dataout != null) {
                P2PCommand.SMsgAVIoctrlTimeZone retObj = new P2PCommand.SMsgAVIoctrlTimeZone();
                retObj.cbSize = P2PCommand.Packet.byteArrayToInt_Little(dataout, 0);
                retObj.nIsSupportTimeZone = P2PCommand.Packet.byteArrayToInt_Little(dataout, 4);
                retObj.nGMTDiff = P2PCommand.Packet.byteArrayToInt_Little(dataout, 8);

                // Offset 12 is the first byte after the three ints. The copy length comes from
                // szTimeZoneString itself, so a reply shorter than 12 plus that length throws and
                // the method returns null.
                System.arraycopy(dataout, 8 + 4, retObj.szTimeZoneString, 0, retObj.szTimeZoneString.length);
                JSONObject json = new JSONObject();
                json.put("support_timezone", retObj.nIsSupportTimeZone);
                json.put("gmt_offset", retObj.nGMTDiff);
                // The fixed-size string field goes through Tools.ExtTrim before it becomes the
                // "time_zone" value.
                json.put("time_zone", Tools.ExtTrim(retObj.szTimeZoneString));

                return json;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return null;
    }

    /**
     * Packs the time-zone fields with 268 as the leading argument and waits for any reply; the
     * reply content is not inspected, so a non-null reply alone means success.
     */
    public boolean SetTimeZone(final int support_timezone, final int gmt_offset, final byte[] time_zone, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;
            byte[] buff = P2PCommand.SMsgAVIoctrlTimeZone.parseContent(268, support_timezone, gmt_offset, time_zone);

            dataout = SendCommandAndWaitResp(0, 944, buff, buff.length, Timeout);
            if (dataout != null) {
                // new String(time_zone) decodes with the platform charset and only feeds this log
                // line.
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS : " + new String(time_zone) + "/" + gmt_offset);
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Requests the event recording time with a single zero byte as body and returns the first
     * RecTime.length reply bytes; a shorter reply throws and yields null.
     */
    public byte[] GetEventRecordingTime(final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;
            // Uses the SendCommandAndWaitResp overload that takes no explicit reply size.
            dataout = SendCommandAndWaitResp(0, 4134, P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent((byte) 0), Timeout);
            if (dataout != null) {
                P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp in = new P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp();
                // The bytes are copied into a fresh struct's RecTime array, so the returned array
                // is separate from the raw reply buffer.
                System.arraycopy(dataout, 0, in.RecTime, 0, in.RecTime.length);

                return in.RecTime;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return null;
    }

    /**
     * Sends the caller's bytes wrapped by the same struct that GetEventRecordingTime uses; any
     * reply counts as success.
     */
    public boolean SetEventRecordingTime(final byte[] data, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] dataout = null;
            byte[] buff = P2PCommand.SMsgAVIoctrlSetIsPirRecSecResp.parseContent(data);

            dataout = SendCommandAndWaitResp(0, 4132, buff, buff.length, Timeout);
            if (dataout != null)
                return true;
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Fire-and-forget: true means only that SendCommand reported the send as done, not that the
     * device acted. control, preset, point and channel are narrowed to bytes, so 256 would be sent as 0.
     */
    public boolean SetPTZ(final int channel, final int control, final int preset, final int point) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            if (SendCommand(channel, 4097, P2PCommand.SMsgAVIoctrlPtzCmd.parseContent((byte) control, (byte) preset, (byte) point, (byte) 0, (byte) 0, (byte) channel))) {
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Asks the device to start playback from an STimeDay, then opens an AV client channel for the
     * stream and starts the stream threads. The result holds the local slot and the duration. A
     * negative device index is returned as JSON instead of null. Any other failure closes the slot
     * and returns null.
     */
    public JSONObject StartPlayback(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] out = null;

            // channel and command are added into one field, so channel 1 with command 5 sends 6.
            // This variant passes 1 with the STimeDay bytes, where the timestamp variant passes 0
            // with a long.
            byte[] buff = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + command, 16, 1, StDay_Start.toByteArray());
            // These reads decode the request just built, only for the log line below; nAVChannel
            // is overwritten from the reply afterwards.
            int nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(buff, 0);
            int Command = P2PCommand.Packet.byteArrayToInt_Little(buff, 4);

            Tools.Log_2.Print(2, _UID + " AVIOCTRL_RECORD_PLAY_START : " + nAVChannel + " / " + Command);
            out = SendCommandAndWaitResp(channel, 794, buff, Timeout);

            if (out != null) {
                JSONObject json = new JSONObject();

                // response: state, AV channel index, duration
                int state = P2PCommand.Packet.byteArrayToInt_Little(out, 0);
                nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(out, 4);
                int nDuration = P2PCommand.Packet.byteArrayToInt_Little(out, 8);
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " : " + StDay_Start.getTimeInMillis(true));
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " parse playback --> index = " + nAVChannel + ", state = " + state + ", duration = " + nDuration);
                // Here a negative device index is not treated as an error: the caller gets it
                // under "channel", no AV client is started, and the slot is left untouched.
                if (nAVChannel < 0) {
                    json.put("channel", nAVChannel);
                    json.put("duration", nDuration);
                    return json;
                }

                _IsTryToPlayback = true;
                // Up to three connect attempts, each after a 300 ms sleep, so a full failure costs
                // at least 900 ms plus three connect timeouts. A stop clearing _IsTryToPlayback
                // ends the loop before the next attempt.
                for (int i = 0; i < 3; i++) {
                    if (!_IsTryToPlayback)
                        break;
                    Thread.sleep(300);
                    // Timeout is taken as milliseconds and turned into whole seconds plus one:
                    // 5000 gives 6 and 500 gives 1, so the connect never gets zero seconds. A new
                    // int array is passed on each attempt and then dropped.
                    _avChID[_playbackIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, Timeout / 1000 + 1, new int[]{-1}, nAVChannel, _srvResend);
                    if (_avChID[_playbackIndex] >= 0)
                        break;
                    Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " Try avClientStart FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                }

                // Success needs no stop since the retries began, a non-negative handle and a
                // started stream thread. Otherwise a valid handle is closed below.
                if (_IsTryToPlayback && (_avChID[_playbackIndex] >= 0) && (StartStreamThread(channel, _playbackIndex))) {
                    // A zero or negative duration from the device becomes 1000, so a successful
                    // result never carries a non-positive duration.
                    if (nDuration <= 0) {
                        nDuration = 1000;
                    }

                    // The returned channel is the local slot _playbackIndex, not the
                    // device-reported index.
                    json.put("channel", _playbackIndex);
                    json.put("duration", nDuration);
                    SetAVSync(false);
                    Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " SUCCESS --> ch " + channel + "[" + _playbackIndex + "] = " + _avChID[_playbackIndex] + " / " + nDuration);
                    return json;
                }

                Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                // Puts the device index back in a slot left negative before closing, so
                // ClosePlaybackChannel sees the device's channel number rather than a negative
                // avClientStart2 error code; a handle opened before a stop is closed itself.
                if (_avChID[_playbackIndex] < 0)
                    _avChID[_playbackIndex] = nAVChannel;
                ClosePlaybackChannel(channel, _playbackIndex);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        // Null covers a missing reply, a failed connect or stream thread, and any exception.
        return null;
    }

    /**
     * Same flow as the STimeDay overload, but the start point is a timestamp with 0 in the third
     * field, and failed attempts are not logged one by one. A negative device index counts as
     * failure here: it falls through to the close path and returns null.
     */
    public JSONObject StartPlayback(final int channel, final long timestamp, final int command, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] buff = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + command, 16, 0, timestamp);
            byte[] out = SendCommandAndWaitResp(channel, 794, buff, Timeout);
            if (out != null) {
                JSONObject json = new JSONObject();

                // response: state, AV channel index, duration
                int state = P2PCommand.Packet.byteArrayToInt_Little(out, 0);
                int nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(out, 4);
                int nDuration = P2PCommand.Packet.byteArrayToInt_Little(out, 8);
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " : " + timestamp);
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " parse playback --> index = " + nAVChannel + ", state = " + state + ", duration = " + nDuration);

                if (nAVChannel >= 0) {
                    _IsTryToPlayback = true;
                    for (int i = 0; i < 3; i++) {
                        if (!_IsTryToPlayback)
                            break;
                        Thread.sleep(300);
                        _avChID[_playbackIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, Timeout / 1000 + 1, new int[]{-1}, nAVChannel, _srvResend);
                        if (_avChID[_playbackIndex] >= 0)
                            break;
                    }

                    if (_IsTryToPlayback && (_avChID[_playbackIndex] >= 0) && (StartStreamThread(channel, _playbackIndex))) {
                        if (nDuration <= 0) {
                            nDuration = 1000;
                        }

                        json.put("channel", _playbackIndex);
                        json.put("duration", nDuration);
                        SetAVSync(false);
                        Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " SUCCESS --> ch " + _playbackIndex + "[" + _avChID[_playbackIndex] + "] / " + nDuration);
                        return json;
                    }
                }

                Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                // When the device index was negative, that negative value is what lands in a
                // negative slot before ClosePlaybackChannel runs.
                if (_avChID[_playbackIndex] < 0)
                    _avChID[_playbackIndex] = nAVChannel;
                ClosePlaybackChannel(channel, _playbackIndex);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }

        return null;
    }

    /**
     * Repeats the STimeDay StartPlayback step for step, including returning JSON rather than null
     * for a negative device index.
     */
    public JSONObject StartPlayback_NEW(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {
            }.getClass()));
            byte[] out = null;

            byte[] buff = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(channel + command, 16, 1, StDay_Start.toByteArray());
            int nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(buff, 0);
            int Command = P2PCommand.Packet.byteArrayToInt_Little(buff, 4);

            Tools.Log_2.Print(2, _UID + " AVIOCTRL_RECORD_PLAY_START : " + nAVChannel + " / " + Command);
            out = SendCommandAndWaitResp(channel, 794, buff, Timeout);

            if (out != null) {
                JSONObject json = new JSONObject();

                // response: state, AV channel index, duration
                int state = P2PCommand.Packet.byteArrayToInt_Little(out, 0);
                nAVChannel = P2PCommand.Packet.byteArrayToInt_Little(out, 4);
                int nDuration = P2PCommand.Packet.byteArrayToInt_Little(out, 8);
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " : " + StDay_Start.getTimeInMillis(true));
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " parse playback --> index = " + nAVChannel + ", state = " + state + ", duration = " + nDuration);
                if (nAVChannel < 0) {
                    json.put("channel", nAVChannel);
                    json.put("duration", nDuration);
                    return json;
                }

                _IsTryToPlayback = true;
                for (int i = 0; i < 3; i++) {
                    if (!_IsTryToPlayback)
                        break;
                    Thread.sleep(300);
                    _avChID[_playbackIndex] = AVAPIs.avClientStart2(_avSessionID, _Account, _Password, Timeout / 1000 + 1, new int[]{-1}, nAVChannel, _srvResend);
                    if (_avChID[_playbackIndex] >= 0)
                        break;
                    Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " Try avClientStart FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                }

                if (_IsTryToPlayback && (_avChID[_playbackIndex] >= 0) && (StartStreamThread(channel, _playbackIndex))) {
                    if (nDuration <= 0) {
                        nDuration = 1000;
                    }

                    json.put("channel", _playbackIndex);
                    json.put("duration", nDuration);
                    SetAVSync(false);
                    Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                    }.getClass()) + " SUCCESS --> ch " + channel + "[" + _playbackIndex + "] = " + _avChID[_playbackIndex] + " / " + nDuration);
                    return json;
                }

                Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + " FAIL : " + Tools.GetAVAPIErrorDescription(_avChID[_playbackIndex]));
                if (_avChID[_playbackIndex] < 0)
                    _avChID[_playbackIndex] = nAVChannel;
                ClosePlaybackChannel(channel, _playbackIndex);
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }

        return null;
    }

    /**
     * Stops stream threads for both the playback slot and the caller's channel, then sends the
     * stop request. If neither thread field is set, it returns true at once without sending
     * anything.
     */
    public boolean StopPlayback(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            // Cleared first, also when no thread runs yet, so a start still inside its retry loop
            // stops trying and starts no threads.
            _IsTryToPlayback = false;
            if ((_VideoThread == null) && (_AudioThread == null)) {
                return true;
            }
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            StopStreamThread(_playbackIndex);
            StopStreamThread(channel);
            // Without a start time, a zero-filled 16-byte block is sent instead.
            byte[] buff = new byte[16];
            if (StDay_Start != null) {
                buff = StDay_Start.toByteArray();
            }
            // ClosePlaybackChannel runs only when the send succeeds. If the send fails, the
            // threads are already stopped but the playback channel is not closed, and the method
            // returns false.
            if (SendCommand(channel, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(command + channel, 1, 0, buff), 3)) {
                ClosePlaybackChannel(channel, _playbackIndex);

                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

    /**
     * Same sequence as StopPlayback: threads down, stop request sent, channel closed only after a
     * successful send.
     */
    public boolean StopPlayback_NEW(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            _IsTryToPlayback = false;
            if ((_VideoThread == null) && (_AudioThread == null)) {
                return true;
            }
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
            StopStreamThread(_playbackIndex);
            StopStreamThread(channel);
            byte[] buff = new byte[16];
            if (StDay_Start != null) {
                buff = StDay_Start.toByteArray();
            }
            if (SendCommand(channel, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(command + channel, 1, 0, buff), 3)) {
                ClosePlaybackChannel(channel, _playbackIndex);

                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object() {
                }.getClass()) + "  SUCCESS");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object() {
            }.getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {
        }.getClass()) + "  FAIL");
        return false;
    }

    /**
     * Unlike stop, sends on channel 0 with 0 as the second field and waits for a reply within
     * Timeout. Stream threads and the playback slot are left as they are, and any reply counts as
     * success.
     */
    public boolean PausePlayback(final int channel, final P2PCommand.STimeDay StDay_Start, final int command, final int Timeout) {
        try {
            Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
            byte[] buff = new byte[16];
            if (StDay_Start != null) {
                buff = StDay_Start.toByteArray();
            }
            if (SendCommandAndWaitResp(0, 794, P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(command + channel, 0, 0, buff), Timeout) != null) {
                Tools.Log_2.Print(2, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  SUCCESS");
                return true;
            }
        } catch (Exception ex) {
            Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
        }
        Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + "  FAIL");
        return false;
    }

	/*
	 * Sends device commands through the tunnel, one public method per operation: each builds a
	 * small request byte array, sends it with the SendCommand,
	 * SendCommandAndWaitResp or GetCommand calls, and turns the reply into a boolean, an int, a raw
	 * byte array or JSON. Most requests go out on channel 0. The playback, motion, PIR, audio and
	 * file-playing calls use the caller's channel, and most of those first check it against the
	 * _avChID table. _UID only labels log lines, and _TimeOut is the fixed wait for the arm/disarm
	 * schedule calls. Every method catches its own exceptions, logs them, and reports failure as
	 * false, null, -1 or 0 instead of throwing.
	 */

	/**
	 * Builds the request from fileType + channel, the value 8 and 0, and succeeds only if reply
	 * byte 0 equals that same 8 and reply byte 4 is zero; no reply, any other bytes or an
	 * exception end in the FAIL log and false.
	 */
	public boolean DeletePlayback(int channel, P2PCommand.STimeDay date, int fileType, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			// The first field is a sum, so fileType 2 and channel 1 send 3; a null date is sent as
			// 16 zero bytes instead of throwing.
			byte[] data = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(fileType + channel, 8, 0,
					(date == null) ? new byte[16] : date.toByteArray());
			byte[] recvdata = SendCommandAndWaitResp(channel, 794, data, timeout);

			if (recvdata != null)
				if ((recvdata[0] == 8) && (recvdata[4] == 0))
					return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return false;
	}

	/**
	 * Same command code as DeletePlayback but with 17 in place of 8, and success is read only from
	 * reply byte 8 being 1. There is no null guard here, so a null date throws a
	 * NullPointerException, which is caught and gives false.
	 */
	public boolean DeletePlayback_FW2(int channel,P2PCommand.STimeDay date, int fileType, int timeout){
		try{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] data = P2PCommand.SMsgAVIoctrlPlayRecord.parseContent(fileType + channel, 17, 0, date.toByteArray());
			byte[] recvdata=SendCommandAndWaitResp(channel, 794, data, timeout);
			Tools.Log_2.Print(2,"data:"+recvdata);
			if (recvdata != null)
				if ((recvdata[8] == 1))
					return true;
		}catch(Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return false;
	}
	
	/**
	 * Sends four zero bytes on channel 0 and hands back the reply unparsed; the caller decodes it.
	 * Null means no reply or an exception.
	 */
	public byte[] GetArm_DisArmSchedule() {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			byte[] req = { 0x0, 0x0, 0x0, 0x0 };
			byte[] resp = SendCommandAndWaitResp(0,4154, req, 4, _TimeOut);
			if (resp != null)
				return resp;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return null;
	}

	/**
	 * The packet is passed through as given, and true means only that SendCommand returned without
	 * throwing, since its return value is not examined.
	 */
	public boolean SetArm_DisArmSchedule(byte[] packet) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			SendCommand(0,4152, packet, _TimeOut);
			return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}
	
	/**
	 * The reply is a 36-byte block: byte 0 is the camera, then five columns of seven day entries,
	 * namely week at 1+i, start hour at 8+i, start minute at 15+i, end hour at 22+i and end minute
	 * at 29+i. For day i = 2 the bytes read are 3, 10, 17, 24 and 31. The last index read is 35,
	 * so a shorter reply throws, is caught, and gives null.
	 */
	public JSONArray GetPirSchedule(int channel, int timeout){
		try{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = new byte[36];
			req[0]=(byte)channel;
			byte[] resp = SendCommandAndWaitResp(0,4130, req, 36, timeout);
			if(resp!=null){
				JSONObject json;
				JSONArray array = new JSONArray();
					for(int i=0;i<7;i++){
						json= new JSONObject();
						// The single camera byte is copied into all seven day objects so that each
						// entry is self-contained.
						json.put("Camera", resp[0]);
						json.put("week", resp[1+i]);
						json.put("StartDateHour", resp[1+i+7]);
						json.put("StartDateMinute", resp[1+i+14]);
						json.put("EndDateHour", resp[1+i+21]);
						json.put("EndDateMinute", resp[1+i+28]);
						array.put(json);
					}
				return array;
			}
		}catch(Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return null;
	}
	
	/**
	 * Inverse of GetPirSchedule, using the same 36-byte layout. The array must hold at least seven
	 * objects, and Camera is read only from the first. Each value is parsed from its string form
	 * and cast to byte, which keeps the low 8 bits, so 300 is sent as 44.
	 */
	public boolean SetPirSchedule(int channel, int status, JSONArray array,int timeout){
		try{
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = new byte[36];
			req[0]=(byte) Integer.parseInt(array.getJSONObject(0).get("Camera").toString());
			for(int i=0;i<7;i++){
				req[1+i]=(byte) Integer.parseInt(array.getJSONObject(i).get("week").toString());
				req[1+i+7]=(byte) Integer.parseInt(array.getJSONObject(i).get("StartDateHour").toString());
				req[1+i+14]=(byte) Integer.parseInt(array.getJSONObject(i).get("StartDateMinute").toString());
				req[1+i+21]=(byte) Integer.parseInt(array.getJSONObject(i).get("EndDateHour").toString());
				req[1+i+28]=(byte) Integer.parseInt(array.getJSONObject(i).get("EndDateMinute").toString());
			}
			// Any reply counts as success; its content is not inspected.
			return SendCommandAndWaitResp(0, 4128, req, 36, timeout) != null;
		}catch(Exception e){
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return false;
	}
	
	
	/**
	 * Places the channel at offset 14 of an otherwise zero 24-byte request and returns the raw
	 * reply, which may be null.
	 */
	public byte[] GetBatteryStatus(int channel, int timeout) {
		try {
			Tools.Log_2.Print(0, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = new byte[24];
			req[14] = (byte) channel;
			return SendCommandAndWaitResp(0, 4106, req, 24, timeout);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
			Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
			return null;
		}
	}

	/**
	 * Decodes the reply as a little-endian long starting at offset 0. Any exception, for example
	 * from a missing or short reply, is logged and 0 is returned, the same value a device
	 * reporting 0 would give.
	 */
	public long GetPlaybackCBR(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = new byte[4];
			byte[] resp = SendCommandAndWaitResp(0, 4166, req, 4, timeout);
			return P2PCommand.Packet.byteArrayToLong_Little(resp, 0);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return 0;
	}

	/**
	 * Encodes max with longToByteArray_Little; success means some reply arrived, and its contents
	 * are not checked.
	 */
	public boolean SetPlaybackCBR(long max, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = P2PCommand.Packet.longToByteArray_Little(max);
			if (SendCommandAndWaitResp(0, 4164, req, 4, timeout) != null)
				return true;
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return false;
	}

	/**
	 * Works in two steps: it sends the device byte with command 4138, then, only if that send
	 * succeeded, waits for command 4139 to fill a 5-byte buffer.
	 */
	public boolean GetFwUpdateVersion(int updateDevice, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if (SendCommand(0, 4138, new byte[] { (byte) updateDevice }, 2)) {
				// Version : 5bytes
				byte[] version = new byte[5];
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");
				if (GetCommand(0, 4139, version, timeout)) {
					Tools.Log_2.Print(2, "GetCommend RwUpdate Version success");
					try {
						// An all-zero reply yields false; any nonzero byte among the five yields
						// true.
						if (version[0] == 0 && version[1] == 0 && version[2] == 0 && version[3] == 0 && version[4] == 0)
							return false;
						else
							return true;
					} catch (Exception e2) {
						Tools.ExceptionMsgPrintOut(e2, new Object().getClass());
					}
				}
				Tools.Log_2.Print(2, "GetCommend RwUpdate Version fail");
				return false;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass()) + " FAIL");
		return false;
	}

	/**
	 * Sends the firmware type with 4136, then repeatedly reads 7 status bytes with 4137 and passes
	 * each set to the callback as JSON. The loop ends when byte 6 equals 2, which returns true, or
	 * when GetCommand reports failure. An exception inside one pass, including one thrown by the
	 * callback, is logged and the loop keeps reading.
	 */
	public boolean setFwUpdateStatus(byte updateFwType, AbstractObject.IFwUpdateCallback callback, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			if (SendCommand(0, 4136, new byte[] { updateFwType }, 2)) {
				// Reused on every pass; each GetCommand overwrites all seven bytes before they are
				// copied into a fresh JSONObject.
				byte[] status = new byte[7];
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object() {}.getClass()) + " success");
				// Report each status update until the update is finished
				while (GetCommand(0, 4137, status, timeout)) {
					JSONObject json;
					try {
						json = new JSONObject();
						json.put("ServerDownload", status[0]);
						json.put("DownloadSchedule", status[1]);
						json.put("MD5Check", status[2]);
						json.put("UpdateTx", status[3]);
						json.put("UpdateCam_Number", status[4]);
						json.put("UpdateTxStatus", status[5]);
						json.put("RxTxUpdateFinish", status[6]);
						callback.OnResults(json);
						if (status[6] == 2)
							return true;
					} catch (Exception e) {
						Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
					}
				}
				return true;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass()) + " FAIL");
		return false;
	}

	/**
	 * Sends the single byte 1 with command 4142 and reports true.
	 */
	public boolean GetFwUpdateReboot(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			SendCommand(0, 4142, new byte[] { (byte) 1 }, 2);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return true;
	}

	/**
	 * Sends four zero bytes with 64 as the extra argument and returns the raw reply, or null.
	 */
	public byte[] GetPairCamera(int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = { 0x0, 0x0, 0x0, 0x0 };
			byte[] resp = SendCommandAndWaitResp(0, 4148, req, 64, timeout);
			if (resp != null) {
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");
				return resp;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return null;
	}

	/**
	 * The channel is narrowed to one byte, so only its low 8 bits reach the device; the raw reply
	 * is returned, or null.
	 */
	public byte[] SetPairCamera(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = { (byte) channel };
			byte[] resp = SendCommandAndWaitResp(0, 4146, req, 64, timeout);
			if (resp != null) {
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " success");
				return resp;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return null;
	}

	/**
	 * Same shape as SetPairCamera but uses command 4150 and passes 65 instead of 64.
	 */
	public byte[] DeletePairCamera(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			byte[] req = { (byte) channel };
			byte[] resp = SendCommandAndWaitResp(0, 4150, req, 65, timeout);
			if (resp != null) {
				Tools.Log_2.Print(2, _UID + " send " + Tools.GetFunctionName(new Object().getClass()) + " successsuccess");
				return resp;
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object() {}.getClass())+"  FAIL");
		return null;
	}

	public boolean SetLiveViewTimeOut(byte[] req, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object() {}.getClass()));
			// A clone is sent so that later changes the caller makes to its array cannot alter
			// what was handed to SendCommand.
			SendCommand(0, 4140, req.clone(), 2);
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object() {}.getClass());
		}
		return true;
	}

	/**
	 * Returns 1 when reply byte 0 is positive and 0 otherwise. Because Java bytes are signed, 0x80
	 * reads as -128 and maps to 0. A failed channel check, no reply or an exception gives -1.
	 */
	public int CheckFilePlayingMode(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp.parseContent();
				byte[] recvdata = SendCommandAndWaitResp(channel, 4194, data, timeout);

				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp resp = new P2PCommand.SMsgAVIoctrlCheckFileplaingStatus_Resp();
					resp.CheckFileplaingStatus = recvdata[0];

					return (resp.CheckFileplaingStatus > 0) ? 1 : 0;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	/**
	 * Decodes little-endian ints from the reply at offsets 0 and 4 and returns the one from offset
	 * 4; -1 on a failed channel check, no reply or an exception.
	 */
	public int GetMDStatus(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlGetIsMD_EnableReq.parseContent(channel, 0);
				byte[] recvdata = SendCommandAndWaitResp(channel, 4199, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp resp = new P2PCommand.SMsgAVIoctrlGetIsMD_EnableResp();
					resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 0);
					resp.status = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 4);
					return resp.status;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	/**
	 * Success means only that a reply arrived; the decoded channel and status are filled in but
	 * not returned or compared with what was sent.
	 */
	public boolean SetMDStatus(int channel, int status, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlSetIsMD_EnableReq.parseContent(channel, status);
				byte[] recvdata = SendCommandAndWaitResp(channel, 4197, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp resp = new P2PCommand.SMsgAVIoctrlSetIsMD_EnableResp();
					resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 0);
					resp.status = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 1);
					return true;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}

	/**
	 * Same pattern as GetMDStatus with command 4203 and the PIR sensitivity message types; the
	 * returned value is the int decoded at offset 4.
	 */
	public int GetPIRStatus(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlGetIsPirSensitivityReq.parseContent(channel, 0);
				byte[] recvdata = SendCommandAndWaitResp(channel, 4203, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp resp = new P2PCommand.SMsgAVIoctrlGetIsPirSensitivityResp();
					resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 0);
					resp.pir_status = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 4);
					return resp.pir_status;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	/**
	 * Like SetMDStatus: true as soon as any reply arrives, and the decoded fields are discarded.
	 */
	public boolean SetPIRStatus(int channel, int status, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlSetIsPirSensitivityReq.parseContent(channel, status);
				byte[] recvdata = SendCommandAndWaitResp(channel, 4201, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp resp = new P2PCommand.SMsgAVIoctrlSetIsPirSensitivityResp();
					resp.channel = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 0);
					resp.reserved = P2PCommand.Packet.byteArrayToInt_Little(recvdata, 1);
					return true;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return false;
	}

	/**
	 * Same positive-to-1 mapping as CheckFilePlayingMode, applied to reply byte 0; -1 on any
	 * failure.
	 */
	public int GetRECaudiogMode(int channel, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {
				byte[] data = P2PCommand.SMsgAVIoctrlGetRECaudioResp.parseContent();

				byte[] recvdata = SendCommandAndWaitResp(channel, 4192, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlGetRECaudioResp resp = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();
					resp.RecDisableAudio = recvdata[0];
					return (resp.RecDisableAudio > 0) ? 1 : 0;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	/**
	 * The payload carries _avChID[channel], not the channel number, while the channel argument
	 * still selects where the command is sent. The reply is decoded with the Get response type and
	 * mapped the same way, so 1, 0 or -1 is returned.
	 */
	public int SetRECaudiogMode(int channel, byte mode, int timeout) {
		try {
			Tools.Log_2.Print(2, _UID + " enter " + Tools.GetFunctionName(new Object().getClass()));
			if ((channel >= 0) && (channel < _avChID.length) && (_avChID[channel] >= 0)) {

				byte[] data = P2PCommand.SMsgAVIoctrlSetRECaudioReq.parseContent(_avChID[channel], mode);

				byte[] recvdata = SendCommandAndWaitResp(channel, 4190, data, timeout);
				if (recvdata != null) {
					P2PCommand.SMsgAVIoctrlGetRECaudioResp resp = new P2PCommand.SMsgAVIoctrlGetRECaudioResp();

					resp.RecDisableAudio = recvdata[0];

					return (resp.RecDisableAudio > 0) ? 1 : 0;
				}
			}
		} catch (Exception e) {
			Tools.ExceptionMsgPrintOut(e, new Object().getClass());
		}
		Tools.Log_2.Print(4, _UID + " " + Tools.GetFunctionName(new Object().getClass())+"  FAIL");
		return -1;
	}

	

	/*
	 * Bridges a TUTK AV session to the AbstractObject.ITunnel callbacks. Numbered control commands are
	 * sent through SendCommandAndWaitResp, and their reply bytes become JSON, an int or a boolean.
	 * Background threads read from the channel ids in _avChID and push audio and video to OnData, and
	 * failures to OnError. The audio thread measures timestamps from its first frame through
	 * _AudioStartPTS and stores the result in _AudioCurrentPTS. It stops when its indexes are set to
	 * -1 by finish() or when _isAVMuxTogether becomes true. _avChID must be filled before any thread
	 * or buffer-clearing call indexes into it.
	 */

    public boolean IsOnly2_Camera()
    {
        return true;
    }


    /**
     * Sends command 4170 with the index as one byte and accepts a reply of up to 512 bytes. Reply
     * bytes 1 to 7 become Sun to Sat, and byte 0 is not used. Values are signed Java bytes, so a
     * reply of {i,1,0,0,0,0,0,1} gives Sun=1 and Sat=1, and 0xFF would appear as -1. Returns null
     * when there is no reply or on any exception.
     */
    public JSONObject GetWeekSchedule(int index, int activeTime)
    {
        try {

            Tools.Log_2.Print(2, this._UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] sendBuffer= P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte)index);

            int maxResponseBufFront= 512;
            // The activeTime argument is passed through as the wait limit for the reply.
            byte[] responseBuffer=SendCommandAndWaitResp(0, 4170, sendBuffer, maxResponseBufFront, activeTime);
            if(responseBuffer != null) {

                // The command object only carries the reply bytes here; the fields are read
                // straight from the array.
                P2PCommand.SMsgAVIoctrlWeekSchedule response = new P2PCommand.SMsgAVIoctrlWeekSchedule();
                JSONObject obj= new JSONObject();
                response.buffer=responseBuffer;
                obj.put("Sun", response.buffer[1]);
                obj.put("Mon", response.buffer[2]);
                obj.put("Tue", response.buffer[3]);
                obj.put("Wed", response.buffer[4]);
                obj.put("Thu", response.buffer[5]);
                obj.put("Fri", response.buffer[6]);
                obj.put("Sat", response.buffer[7]);
                return obj;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        // Reached both when the reply is null and after a caught exception.
        Tools.Log_2.Print(4, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
        return null;
    }

    /**
     * Sends command 4168 with the index and the caller's schedule bytes. It decodes the reply with
     * the same byte 1 to 7 mapping as GetWeekSchedule and returns null on failure.
     */
    public JSONObject SetWeekSchedule(int index,byte []send_buffer,int timeout)
    {
        try {

            Tools.Log_2.Print(2, this._UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] sendBuffer= P2PCommand.SMsgAVIoctrlWeekSchedule.parseContent((byte)index,send_buffer);

            int maxResponseBufFront= 512;
            byte[] responseBuffer = SendCommandAndWaitResp(0, 4168, sendBuffer, maxResponseBufFront, timeout);
            if(responseBuffer != null) {

                P2PCommand.SMsgAVIoctrlWeekSchedule response = new P2PCommand.SMsgAVIoctrlWeekSchedule();
                response.buffer=responseBuffer;

                JSONObject obj= new JSONObject();
                obj.put("Sun", response.buffer[1]);
                obj.put("Mon", response.buffer[2]);
                obj.put("Tue", response.buffer[3]);
                obj.put("Wed", response.buffer[4]);
                obj.put("Thu", response.buffer[5]);
                obj.put("Fri", response.buffer[6]);
                obj.put("Sat", response.buffer[7]);

                return obj;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
        return null;
    }

    /**
     * Sends command 4186 and reads the first four reply bytes as a little-endian int. For example,
     * 01 00 00 00 gives 1. A failure returns -1, so a device status of -1 cannot be told apart
     * from a failure.
     */
    public int GetDaylight(int activeTime)
    {
        try {

            Tools.Log_2.Print(2, this._UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] sendBuffer= P2PCommand.SMsgAVIoctrlGetDaylightReq.parseContent();

            byte[] responseBuffer=SendCommandAndWaitResp(0, 4186, sendBuffer, activeTime);
            if(responseBuffer != null) {

                P2PCommand.SMsgAVIoctrlGetDaylightResp response = new P2PCommand.SMsgAVIoctrlGetDaylightResp();
                response.dst_status=P2PCommand.Packet.byteArrayToInt_Little(responseBuffer, 0);
                return response.dst_status;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
        return -1;
    }

    /**
     * Sends command 4184 with the status. Any non-null reply counts as success, and its contents
     * are never inspected.
     */
    public boolean SetDaylight(int status,int activeTime)
    {
        try {

            Tools.Log_2.Print(2, this._UID+" enter "+Tools.GetFunctionName(new Object(){}.getClass()));

            byte[] sendBuffer= P2PCommand.SMsgAVIoctrlSetDaylightReq.parseContent(status);

            byte[] responseBuffer=SendCommandAndWaitResp(0, 4184, sendBuffer, activeTime);
            if(responseBuffer != null) {

                Tools.Log_2.Print(2, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  SUCCESS : ");
                return true;
            }

        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
        }
        Tools.Log_2.Print(4, this._UID+" "+Tools.GetFunctionName(new Object(){}.getClass())+"  FAIL");
        return false;

    }

    private class AudioThread extends Thread
    {
        private P2PTunnel _Parent;
        private int _avRecvChIndex;
        private int _avDisplayChIndex;
        /**
         * Stays at 2048 unless the five-argument constructor sets it.
         */
        private int _BUF_SIZE= 2048;

        public AudioThread(P2PTunnel parent, int avDisplayChIndex, int avRecvChIndex, int bufSize)
        {
            this._Parent= parent;
            this._avDisplayChIndex= avDisplayChIndex;
            this._avRecvChIndex= avRecvChIndex;
        }
        /**
         * Stores the buffer size and both channel indexes exactly as given.
         */
        public AudioThread(P2PTunnel parent, int avDisplayChIndex, int avRecvChIndex, int bufSize, int frameCount)
        {
            this._Parent= parent;
            this._BUF_SIZE= bufSize;
            this._avDisplayChIndex= avDisplayChIndex;
            this._avRecvChIndex= avRecvChIndex;
        }

        /**
         * Only marks the thread as finished. The run loop sees -1 at its next check and breaks,
         * and ClearRemainBuffer returns early; nothing is interrupted or joined.
         */
        public void finish()
        {
            try
            {
                this._avDisplayChIndex= -1;
                this._avRecvChIndex = -1;
            }
            catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        }

        /**
         * Drains queued audio by reading until avRecvAudioData returns zero or less, sleeping 1 ms
         * between reads, and discards the data. It always uses _avRecvChIndex, even in single
         * mode.
         */
        public void ClearRemainBuffer()
        {
            try
            {
                if(this._avRecvChIndex==-1)
                    return;

                byte []frameData= new byte[this._BUF_SIZE]; //处理后的编码音视频帧
                byte []frameInfo= new byte[_FRAMEINFO_SIZE];		        //自定义的信息帧结构体字节数组
                int []frameIndex= new int[1];

                int _ret= AVAPIs.avRecvAudioData(this._Parent._avChID[this._avRecvChIndex],
                        frameData,
                        frameData.length,
                        frameInfo,
                        frameInfo.length,
                        frameIndex);
                while(_ret>0)
                {
                    Thread.sleep(1);
                    _ret= AVAPIs.avRecvAudioData(this._Parent._avChID[this._avRecvChIndex],
                            frameData,
                            frameData.length,
                            frameInfo,
                            frameInfo.length,
                            frameIndex);
                }
            }
            catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        }

        /**
         * Loops roughly once per millisecond: check the buffer, read one frame, then deliver it
         * with its timestamp relative to the first frame. A failed check and three read errors end
         * the loop, and the finally block always drains and resets the shared audio state.
         */
        @Override
        public void run()
        {
            try
            {
                Tools.Log_2.Print(2, this._Parent._UID+" audio thread start : ch "+this._avDisplayChIndex+"["+this._Parent._avChID[this._avDisplayChIndex]+"]");

                byte []frameData= new byte[this._BUF_SIZE]; //处理后的编码音视频帧
                byte []frameInfo= new byte[_FRAMEINFO_SIZE];		        //自定义的信息帧结构体字节数组
                int []frameIndex= new int[1];
                p2pFrameInfo frameInf= new p2pFrameInfo();
                ArrayList<StreamFrame> frameBuffer= new ArrayList<>();

                // Resetting here makes the first frame this thread receives the zero point for
                // every later timestamp.
                this._Parent._AudioStartPTS= -1;

                while(true)
                    try {
                        // finish() sets the index to -1, which is how an outside caller stops this
                        // loop.
                        if (this._avRecvChIndex < 0 || this._Parent == null) break; // devices deleted
                        if (this._Parent._isAVMuxTogether) break; //Audio, Video mux in one thread
                        Thread.sleep(1);
                        int _ret;
                        if(P2PTunnel.this._singleMode)
                            _ret= AVAPIs.avCheckAudioBuf(this._Parent._avChID[0]);
                        else
                            _ret= AVAPIs.avCheckAudioBuf(this._Parent._avChID[this._avRecvChIndex]);

                        // A negative check result other than not-ready is reported through
                        // OnError once and ends the thread. Not-ready and results of 0 or 1 are
                        // treated as not ready; a frame is read only once the check returns at
                        // least 2.
                        if ( _ret  < 0 && _ret != AVAPIs.AV_ER_DATA_NOREADY) {
                            Tools.Log_2.Print(0, "Get Audio Frame : _ret < 0");
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, this._Parent._UID + " init audio Fail");
                            break;

                        }else if(_ret==AVAPIs.AV_ER_DATA_NOREADY || _ret < 2) {
                            if(_ret==AVAPIs.AV_ER_DATA_NOREADY)
                                Tools.Log_2.Print(0, "Get Audio Frame : AV_ER_DATA_NOREADY");

                            Thread.sleep(1);
                            continue;
                        }

                        // frameIndex[0] receives the frame number, and the return value is the frame
                        // length in bytes, which StreamFrame uses to size its copy.
                        if(P2PTunnel.this._singleMode)
                            _ret= AVAPIs.avRecvAudioData(this._Parent._avChID[0], frameData, frameData.length, frameInfo, frameInfo.length, frameIndex);
                        else
                            _ret= AVAPIs.avRecvAudioData(this._Parent._avChID[this._avRecvChIndex], frameData, frameData.length, frameInfo, frameInfo.length, frameIndex);
                        // These three results end the thread; cleanup is left to the finally
                        // block.
                        if (_ret == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE) {
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;

                        } else if (_ret == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT) {
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;

                        } else if (_ret == AVAPIs.AV_ER_INVALID_SID) {
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            break;

                        } else if (_ret == -20014) {
                            // reported, but the thread keeps running
                            this._Parent.OnError(this._avDisplayChIndex, 128, _ret, Tools.GetAVAPIErrorDescription(_ret));
                            continue;

                        }

                        // Any other negative read result is dropped without a report.
                        if (_ret < 0)
                            continue;

                        // The frame is copied because frameData and frameInfo are overwritten by
                        // the next read.
                        if (_ret > 0) {
                            frameInf.Update(frameInfo);
                            frameBuffer.add(new StreamFrame(frameIndex[0], frameInf._CodecID, false, frameData, _ret, frameInf._TimeStamp));
                            if(this._Parent._AudioStartPTS<0)
                                this._Parent._AudioStartPTS= frameInf._TimeStamp;
                        }

                        // Caps the backlog by discarding every queued frame at once rather than
                        // only the oldest.
                        if(frameBuffer.size()>500)
                            frameBuffer.clear();

                        if(frameBuffer.size()>0) {
                            StreamFrame frame = frameBuffer.get(0);
                            // The timestamp is made relative to the first frame. For example, a
                            // start of 1000 and a frame stamped 1600 give 600.
                            long currentPTS= (frame._TimeStamp-this._Parent._AudioStartPTS);
                            long diff= Math.abs(currentPTS-this._Parent._VideoCurrentPTS);
                            Tools.Log_2.Print(0, "Get Audio Frame : "+frame._Index+" -> "+frame._TimeStamp+"/"+currentPTS);
                            // Stored on the parent so other code can read the latest audio
                            // position.
                            this._Parent._AudioCurrentPTS = currentPTS;
                            frameBuffer.remove(0);
                            Tools.Log_2.Print(0, "Get Audio Frame : "+frameInf._CodecID+"/140");
                            // Only codec 140 is passed on, with type 128; frames with any other
                            // codec are dequeued and dropped.
                            if(frameInf._CodecID==140 ) {
                                this._Parent.OnData(this._avDisplayChIndex, 128, frame._Buf, frame._Buf.length, this._Parent._AudioCurrentPTS);
                            }
                        }

                    }
                    catch (Exception e) {
                        // An exception in one pass is logged, and the loop continues with the next
                        // pass.
                        Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
                    }

                frameBuffer.clear();

            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
            finally
            {
                // The finally block clears _AudioThread on the parent, so a new audio thread can
                // be tracked after this one ends.
                Tools.Log_2.Print(2, "AudioThread : finally");
                this.ClearRemainBuffer();
                if(this._Parent!=null) {
                    this._Parent._AudioStartPTS= -1;
                    this._Parent._AudioThread = null;
                }
            }
            Tools.Log_2.Print(2, "AudioThread : Close");
        }
    }

	/*
	 * Receives a video stream on an AVAPIs channel in a background VideoThread, queues the complete
	 * frames and passes them to DeliverFrame with timestamps measured from a start PTS. Each pass of
	 * the loop fetches at most one frame with avRecvFrameData2 and refreshes the FPS and bitrate
	 * fields of the enclosing P2PTunnel. It then releases at most one queued StreamFrame once the
	 * buffering, AV-sync and key-frame rules allow it. Frames are dropped until the next key frame
	 * after a loss (unless _IsVideoForceDecode is set), when the queue passes 500 entries, or when an
	 * AV-sync window expires. With _isAVMuxTogether set, audio carried at the front of a frame is
	 * split off and sent to OnData. When the thread ends it resets _VideoStartPTS to -1 and clears
	 * _VideoThread.
	 */
    /**
     * Holds per-channel video state, with its own 1 MiB receive buffer, and passes frames to the
     * parent with a type chosen from the frame type.
     */
    private class VideoThread extends Thread
    {
        private P2PTunnel _Parent;
        private int _avRecvChIndex;
        private int _avDisplayChIndex;
        private int _BUF_SIZE= 1024*1024; //頻道使用，編碼音視頻幀緩衝區溢出的時候会出现裂屏
        /**
         * The highest frame index delivered so far; DeliverFrame only ever raises it.
         */
        private int _PrevFrameIndex=-1;
        private boolean _IsWaitForTimeStamp=false;
        private byte []_videoBuffer= new byte[this._BUF_SIZE]; //存储av的数据
        private byte []_audioBuffer= null;

        /**
         * When display and receive indexes match, the parent's buffers for that channel are
         * cleared during construction. When they differ, nothing is cleared and
         * _IsWaitForTimeStamp is set.
         */
        public VideoThread(P2PTunnel parent, int avDisplayChIndex, int avRecvChIndex)
        {
            this._Parent= parent;
            this._avDisplayChIndex = avDisplayChIndex;
            this._avRecvChIndex= avRecvChIndex;
            if(avDisplayChIndex!=avRecvChIndex)
                this._IsWaitForTimeStamp=true;
            if(this._IsWaitForTimeStamp==false)
                parent.ClearAllBuffer(avRecvChIndex);
        }

        /**
         * Marks the indexes as -1; after this, ClearRemainBuffer's range check skips all channel
         * calls.
         */
        public void finish()
        {
            try
            {
                this._avDisplayChIndex= -1;
                this._avRecvChIndex= -1;

            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }

        /**
         * Returns early on null data or a size of zero or less. Frame type 76 goes to OnData as
         * type 2, and every other frame type goes as type 0.
         */
        private void DeliverFrame(int avDisplayChIndex, int frameType, byte []frameData, int frameSize, long microseconds, int frameindex)
        {
            try {

                Tools.Log_2.Print(2,"DeliverFrame : "+frameType+",76,"+frameSize);

                if(frameSize <= 0 || frameData == null) return;
                if(_PrevFrameIndex < frameindex)
                    _PrevFrameIndex=frameindex;

                if(frameType==76)
                    _Parent.OnData(avDisplayChIndex, 2, frameData, frameSize, microseconds);

                if(frameType!=76)
                    _Parent.OnData(avDisplayChIndex, 0, frameData, frameSize, microseconds);

            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }
        }

        /**
         * Does nothing unless _avChID exists and the receive index is in range. It cleans the
         * local and remote video buffers, then reads and discards up to 100 frames, stopping early
         * once no data is ready. With a 1 ms sleep per read, this can take about 100 ms.
         */
        public void ClearRemainBuffer()
        {
            try
            {
                if(this._Parent!=null && this._Parent._avChID!=null) {
                    if(this._avRecvChIndex>=0 && this._avRecvChIndex<this._Parent._avChID.length) {
                        AVAPIs.avClientCleanLocalVideoBuf(this._Parent._avChID[this._avRecvChIndex]);
                        AVAPIs.avClientCleanVideoBuf(this._Parent._avChID[this._avRecvChIndex]);

                        byte[] frameData = new byte[this._BUF_SIZE]; //处理后的编码音视频帧
                        byte[] frameInfo = new byte[_FRAMEINFO_SIZE];                //自定义的信息帧结构体字节数组
                        int[] frameSize = new int[1];
                        int[] frameType = new int[1];
                        int[] pts = new int[1];
                        int[] index = new int[1];

                        int i = 0;
                        while (i < 100) {
                            Thread.sleep(1);
                            int _ret = AVAPIs.avRecvFrameData2(this._Parent._avChID[this._avRecvChIndex],
                                    frameData,
                                    frameData.length,
                                    frameSize,
                                    frameType,
                                    frameInfo,
                                    frameInfo.length,
                                    pts,
                                    index);
                            if (_ret == AVAPIs.AV_ER_DATA_NOREADY)
                                break;
                            i++;
                        }
                        Tools.Log_2.Print(2, this._Parent._UID + " video thread ClearRemainBuffer : " + this._avDisplayChIndex + "/" + this._avRecvChIndex + "[" + this._Parent._avChID[this._avRecvChIndex] + "]");
                    }
                }
            }
            catch (Exception e) { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        }

    	/**
    	 * Runs the receive, queue and deliver loop until _avRecvChIndex becomes negative or the
    	 * channel reports one of the errors that end the thread.
    	 */
	    @Override
	    public void run()
	    {
	        long iLastTick;
	        int FrameCount = 0;
	        int FailFrameCount = 0;
	        iLastTick = 0;
	        boolean isIFrame = false;
	        int iLastIndex;
	        int[] outBufSize;
	        int[] outFrmSize;
	        byte[] frameInfo;
	        int[] outFrmInfoSize;
	        int[] outFrmIdx;
	        p2pFrameInfo avFrmInfo;
	        // FIFO of frames waiting to be delivered; index 0 is always the next frame out.
	        ArrayList<StreamFrame> a_StreamFrames = new ArrayList<>();

	        try
	        {
	        	long iVideoBitrateCalcTmp, iLastStamp, iStampTick;
	        	
	        	// iLastStamp starts the AV-sync window, iStampTick records when the first frame
	        	// left the buffer wait, and iVideoBitrateCalcTmp sums delivered bytes within the
	        	// current stats window.
	        	iVideoBitrateCalcTmp = iLastStamp = iStampTick = 0;

	        	outBufSize = new int[1];
	            outFrmSize = new int[1];
	            frameInfo = new byte[_FRAMEINFO_SIZE];
	            outFrmInfoSize = new int[1];
	            outFrmIdx = new int[1];
	            avFrmInfo = new p2pFrameInfo();
	            boolean isGetIFrame = false;
	            iLastIndex = 0;
	            // 1: frames are dropped until the next key frame
	            int _status_ = 1;
	            // The parent's statistics and start PTS are reset so that values from an earlier
	            // run don't carry over.
	            _Parent._BPS = 0;
				_Parent._FrameCount = 0;
				_Parent._FailFrameCount = 0;
				_Parent._VideoStartPTS = -1;
				Tools.Log_2.Print(2, _Parent._UID + " video thread start : ch " + _avDisplayChIndex + "/" + _avRecvChIndex + "[" + _Parent._avChID[_avRecvChIndex] + "]");
	            // The loop also checks _avRecvChIndex again inside each pass; setting it to -1
	            // from outside stops the thread on its next pass.
	            while (_avRecvChIndex >= 0 && _Parent != null)
	            {
	            	try
	            	{
		                Thread.sleep(1); 
		                long current_FPS_Tick = System.currentTimeMillis();
		                if(current_FPS_Tick - iLastTick >= _Parent._CalcInterval)
		                {
		                    //Bitrate calculate
		                    _Parent._FPS = FrameCount * 1000 / _Parent._CalcInterval;
		                    // The stats are recomputed once per _CalcInterval ms. Example: with
		                    // _CalcInterval 1000, 30 frames and 250000 bytes give FPS 30 and BPS
		                    // 250000*8*1000/1000 = 2000000. Because iLastTick starts at 0, the
		                    // first pass publishes zeros.
		                    _Parent._FailFPS = FailFrameCount * 1000 / _Parent._CalcInterval;

		                    _Parent._BPS = (iVideoBitrateCalcTmp * 8 * 1000) / _Parent._CalcInterval;
		                    iVideoBitrateCalcTmp = 0;
		                    FrameCount = FailFrameCount = 0;
		                    iLastTick = current_FPS_Tick;
		                }

		                // The output sizes are cleared so that a failed call can't leave the
		                // previous frame's size looking valid for the completeness check below.
		                outBufSize[0] = 0;
		                outFrmSize[0] = 0;
		                outFrmIdx[0] = 0;

		                if(_avRecvChIndex == -1)//停止接收
		                {
		                	return;
		                }

		                int fetch_result;
		                // Both branches make the same call; only the channel ID differs.
		                if(!_singleMode)
		                {
		                	fetch_result = AVAPIs.avRecvFrameData2(_Parent._avChID[_avRecvChIndex], _videoBuffer, _BUF_SIZE, outBufSize, outFrmSize, frameInfo, frameInfo.length, outFrmInfoSize, outFrmIdx);
		                }
		                else
		                {
		                	fetch_result = AVAPIs.avRecvFrameData2(_Parent._avChID[0], _videoBuffer, _BUF_SIZE, outBufSize, outFrmSize, frameInfo, frameInfo.length, outFrmInfoSize, outFrmIdx);
		                }
		                _receiveData_ErrorCode = fetch_result;
		                
		                // A result of -20012 is treated as routine and is not logged; every other
		                // negative result is.
		                if(fetch_result < 0 && fetch_result != AVAPIs.AV_ER_DATA_NOREADY)
		                {
		                	Tools.Log_2.Print(4, "VideoThread avRecvFrame Error : " + Tools.GetAVAPIErrorDescription(fetch_result));
		                }

		                // these errors end the thread
		                if (fetch_result == AVAPIs.AV_ER_SESSION_CLOSE_BY_REMOTE)
		            	{
		                    // -20015, -20016 and -20010 are reported through OnError and break out
		                    // of the loop, which ends the thread.
		                    _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    break;
		            	}
		            	else if(fetch_result == AVAPIs.AV_ER_REMOTE_TIMEOUT_DISCONNECT)
		            	{
		                    _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    break;
		            	}
		            	else if (fetch_result == AVAPIs.AV_ER_INVALID_SID)
		            	{
		                    _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    break;
		            	}
		            	else
		            	{
		                    // -20014 and -20013 count as failed frames. Unless _IsVideoForceDecode
		                    // is set, they switch to dropping frames until the next key frame.
		                    if (fetch_result == -20014)
		                    {
		                    	if(!_Parent._IsVideoForceDecode)
		                    	{
			                        _status_ = 1;
		                    	}
		                    	else
		                    	{
		                    		_status_ = 0;
		                    	}
		                        FailFrameCount++;
		                        _Parent._FrameCount++;
		                        _Parent._FailFrameCount++;
		                    }
		                    if (fetch_result == -20013)
		                    {
		                    	if(!_Parent._IsVideoForceDecode)
		                    	{
			                        _status_ = 1;
		                    	}
		                    	else
		                    	{
		                    		_status_ = 0;
		                    	}
		                        FailFrameCount++;
		                        _Parent._FrameCount++;
		                        _Parent._FailFrameCount++;
		                    }
		                    
		                    // The same two codes are also reported through OnError, but the loop
		                    // goes on.
		                    if (fetch_result == -20014)
		                    {
		                        _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    }
		                    else if (fetch_result == -20013)
		                    {
		                        _Parent.OnError(_avDisplayChIndex, 0, fetch_result, Tools.GetAVAPIErrorDescription(fetch_result));
		                    }
		                    else if(fetch_result > 0 && fetch_result == outBufSize[0] && outBufSize[0] == outFrmSize[0])
		                    {
		                        // The 24-byte frame info is parsed into avFrmInfo; a _Flags value
		                        // of 1 marks a key frame.
		                        avFrmInfo.Update(frameInfo);
		                        long iPTS = avFrmInfo._TimeStamp;

		                        int codecType = avFrmInfo._CodecID;
		                        int iOffset = 0;

		                        isIFrame = avFrmInfo._Flags == 1;
		                        if (isIFrame)
		                        {
		                        	Tools.Log_2.Print(0, "Get video_2x Key Frame: " + outFrmIdx[0] + " -> " + codecType + "/" + outBufSize[0] + "/" + iPTS + "/" + isGetIFrame);
		                        
		                        	// The start PTS is re-anchored on the first key frame ever
		                        	// seen, and again on any key frame whose index is 0. It is set
		                        	// to the frame's timestamp minus _Reserve2.
		                        	if(!isGetIFrame || outFrmIdx[0] == 0)
		                        	{
		                        		_Parent._VideoStartPTS = iPTS - avFrmInfo._Reserve2;
		                        		// Command 4098 with a one-byte payload is sent on its own
		                        		// thread, so the send doesn't hold up the receive loop.
		                        		new Thread(new Runnable()
		                				{
		                					@Override
		                					public void run() 
		                					{
		                				        try
		                				        {
		                				        	_Parent.SendCommand(_avRecvChIndex, 4098, new byte[1]);
		                				        }
		                				        catch(Exception ex)
		                				        {
		                				        	Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		                				        }
		                					}
		                				}).start();
		                                isGetIFrame = true;
		                                Tools.Log_2.Print(2, "video_2x stream get first KEY frame : time --> " + avFrmInfo._CamID + "/" + outFrmIdx[0] + "/" + avFrmInfo._TimeStamp + " , size --> " + fetch_result);
		                        	}
		                        }
		                    	_isGetFirstIFrame2 = isGetIFrame;
		                    	_Parent._OnLineUserCount = avFrmInfo._OnlineClientNum;
		                    	
		                        // Relative PTS must not go negative, so a start PTS that lies
		                        // after this frame's timestamp is pulled back to it.
		                        if(_Parent._VideoStartPTS > avFrmInfo._TimeStamp)
		                        {
		                        	Tools.Log_2.Print(3, "video_2x start time is incorrect : " + _Parent._VideoStartPTS + " < - > " + avFrmInfo._TimeStamp);
		                        	_Parent._VideoStartPTS = avFrmInfo._TimeStamp;
		                        }

		                        // Nothing is queued until the first key frame has arrived; after
		                        // that every complete frame is queued.
		                        if (isGetIFrame)
		                        {
		                            byte[] tmp = new byte[outBufSize[0]];
		                    		System.arraycopy(_videoBuffer, iOffset, tmp, 0, outBufSize[0]);
		                    		a_StreamFrames.add(new StreamFrame(outFrmIdx[0], avFrmInfo._CodecID, isIFrame, tmp, outBufSize[0], avFrmInfo._TimeStamp));
		                        }
		                    }
		                        
		                    // Beyond 500 queued frames the whole queue is discarded and delivery
		                    // waits for a new key frame.
		                    if(a_StreamFrames.size() > 500)
		                    {
		                    	a_StreamFrames.clear();
		                    	_status_ = 1;
		                    }

		                    // This runs on every pass that doesn't end the thread, so queued
		                    // frames keep draining even when no new frame arrived.
		                    if (a_StreamFrames.size() > 0)
		                    {
		                        StreamFrame[] streamBufs = new StreamFrame[1];
		                        streamBufs[0] = a_StreamFrames.get(0);

		                        if (!_Parent._IsCleanBufferStartup && iLastStamp <= 0)
		                        {
		                       		iLastStamp = current_FPS_Tick;
		                        }
		                        // If no key frame has set the start PTS yet, the head frame's
		                        // timestamp becomes the start, so the first relative PTS is 0.
		                        if (_Parent._VideoStartPTS < 0)
		                        {
		                        	_Parent._VideoStartPTS = streamBufs[0]._TimeStamp;
		                        	_Parent._VideoCurrentPTS = 0;
		                        }

		                        long iPTS = (streamBufs[0]._TimeStamp - _Parent._VideoStartPTS);

		                    	// The sync window is measured in wall-clock ms from iLastStamp.
		                    	// With AV sync on, each expiry clears the buffers and restarts the
		                    	// window at the current time.
		                    	boolean isTimeoutSync = (current_FPS_Tick - iLastStamp >= _Parent._AVSyncInterval);
		                    	boolean isAVSync = _Parent.GetAVSync();
		                        if (isAVSync && isTimeoutSync)
		                        {
		                            _status_ = 1;
		                            _Parent.ClearAllBuffer(_avRecvChIndex);
		                    		if(!isTimeoutSync)
		                    		{
		                                	Tools.Log_2.Print(4, "AV Sync out of range (video) : " + streamBufs[0]._Index + "/" + streamBufs[0]._TimeStamp);
		                    		}
		                			iLastStamp = current_FPS_Tick;
		                			_status_ = 1;
		                        }
		                        
		                        long interval_for_buffer = (current_FPS_Tick - iStampTick);
		                        long iBufferPTS = _Parent._VideoBufferFrameTime + iPTS;
		                            
		                        _IsWaitForTimeStamp = false;
		                        // Buffering applies only when _VideoBufferFrameTime > 0. The head
		                        // frame is held while the queued frames span less than that time,
		                        // and also either no frame has left the wait yet or less wall time
		                        // has passed than the buffer time plus its relative PTS. Example:
		                        // buffer 500, head PTS 1000, first release 1200 ms ago gives 1200
		                        // < 1500, so it waits unless the queue already spans 500.
		                        if(_Parent._VideoBufferFrameTime > 0)
		                        {
		                        	StreamFrame _lastFrame = a_StreamFrames.get(a_StreamFrames.size() - 1);
		                        	if (_lastFrame._TimeStamp - streamBufs[0]._TimeStamp < _Parent._VideoBufferFrameTime) // buffer length must reach VideoBufferFrameTime
		                        	{
		                        		if(iStampTick <= 0 || interval_for_buffer < iBufferPTS)
		                        		{
		                        			_IsWaitForTimeStamp = true;
		                        		}
		                        	}
		                        }
		                        
		                    	Tools.Log_2.Print(0, "Buffer video_2x Frame : " + interval_for_buffer + "/" + iBufferPTS + "/" + a_StreamFrames.size() + "/" + _IsWaitForTimeStamp);
		                        
		                        // continue skips the rest of this pass, so the head frame is
		                        // checked again on the next one.
		                        if (_IsWaitForTimeStamp)
		                        {
		                            continue;
		                        }
		                        
		                        // An index that goes backwards is only logged; the frame is still
		                        // handled.
		                        if(streamBufs[0]._Index < iLastIndex)
		                        {
		                        	Tools.Log_2.Print(3, "video_2x Frame Index Error : " + iLastIndex + " -> " + streamBufs[0]._Index);
		                        }
		                        iLastIndex = streamBufs[0]._Index;
		                        
		                        // The first frame to pass the wait fixes the wall-clock origin
		                        // that later buffering checks measure against.
		                        if (iStampTick <= 0)
		                        {
		                        	iStampTick = current_FPS_Tick;
		                        }
		                        _Parent._VideoCurrentPTS = iPTS;
		                        _Parent._FrameCount++;
		                        FrameCount++;
		                        // The frame leaves the queue before the drop check, so frames
		                        // skipped while waiting for a key frame are gone for good.
		                        a_StreamFrames.remove(0);
		                        
		                        try
		                        {
			                        // Muxed layout: 00 00 01 B8 (B8 is -72 as a signed byte), then
			                        // a big-endian 2-byte audio length, the audio, and the video.
			                        // Example: a 1000-byte frame with length bytes 01 00 holds 256
			                        // audio bytes at 6..261 and 738 video bytes from offset 262.
			                        if(_Parent._isAVMuxTogether)
			                        {
			                            // muxed frame: 00 00 01 B8, 2-byte audio length, audio data, video data
			                            if (streamBufs[0]._Buf.length > 6 && streamBufs[0]._Buf[0] == 0 && streamBufs[0]._Buf[1] == 0 && streamBufs[0]._Buf[2] == 1 && streamBufs[0]._Buf[3] == -72)
			                            {
			                                int temp = (((streamBufs[0]._Buf[4] & 0xff) << 8) | (streamBufs[0]._Buf[5] & 0xff));
			                                int iAudioLength = temp;
			                                int iVideoOffset = iAudioLength + 6;
			                                int iVideoLength = streamBufs[0]._Buf.length - iVideoOffset;
			                    			Tools.Log_2.Print(0, "Get AV Frame : " + avFrmInfo._CamID + "/" + streamBufs[0]._Index + " -> " + streamBufs[0]._Buf.length + "/" + iVideoLength + "/" + iAudioLength);
			                               
			                                // A negative video length means the declared audio
			                                // size runs past the frame end, and then the frame is
			                                // left unchanged.
			                                if (iVideoLength >= 0)
			                                {
				                                // Audio of 1 to 4096 bytes is sent to OnData as type
				                                // 128 on a new thread. This happens before the
				                                // key-frame drop check, so audio still goes out
				                                // while video is being skipped.
				                                if (temp > 0 && temp < 4097)
				                                {
				                                	_audioBuffer = new byte[temp];
				                                    System.arraycopy(streamBufs[0]._Buf, 6, _audioBuffer, 0, _audioBuffer.length);
				                                    new Thread(new Runnable()
				                    				{
				                    					@Override
				                    					public void run() 
				                    					{
				                        					try
				                        					{
				                        						_Parent.OnData(_avDisplayChIndex, 128, _audioBuffer, _audioBuffer.length, 0);
				                        					}
				                        					catch(Exception ex)
				                        					{
				                        		            	Tools.ExceptionMsgPrintOut(ex, new Object().getClass());
				                        					}
				                    					}
				                    				}).start();
				                                }
				                                	
				                            	// The frame's buffer is replaced by the video part
				                            	// alone, so the bitrate and DeliverFrame see only
				                            	// video bytes.
				                            	if(iVideoOffset >= 0)
				                            	{
				                            		byte[] videoPart = new byte[iVideoLength];
				                            		System.arraycopy(streamBufs[0]._Buf, iVideoOffset, videoPart, 0, iVideoLength);
				                            		streamBufs[0]._Buf = videoPart;
				                            	}
			                                }
			                            }	                            	
			                        }
		                        }
		                        catch (Exception ex)
		                        {
		                        	Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
		                        }
		                        // In drop mode, a key frame ends the wait and is itself delivered;
		                        // any other frame is skipped.
		                        if(_status_ == 1)
		                        {
		                        	if(streamBufs[0]._isKeyFrame)
		                        	{	                            		
		                        		_status_ = 0;
		                        	}
		                        }
		                        if(_status_ == 1)
		                        {
		                        	continue;
		                        }
		                        
		                        // Empty buffers are not delivered, for example a muxed frame with
		                        // no video bytes or a frame whose copy failed.
		                        if (streamBufs[0]._Buf != null && streamBufs[0]._Buf.length > 0)
		                        {
		                            // Only delivered bytes count toward the bitrate; dropped
		                            // frames and split-off audio do not.
		                            iVideoBitrateCalcTmp += streamBufs[0]._Buf.length;
		                        	if(_FrameInfoDebug)
		                        	{
		                        		Tools.Log_2.Print(3, "Get video_2x Frame : " + avFrmInfo._CamID + "/" + streamBufs[0]._Index + " -> " + streamBufs[0]._isKeyFrame + "/" + streamBufs[0]._Buf.length + "/" + streamBufs[0]._TimeStamp + "/" + iPTS);
		                        	}
		                            // Delivery uses the display channel index, while receiving
		                            // uses the receive channel index.
		                            DeliverFrame(_avDisplayChIndex, streamBufs[0]._Codec, streamBufs[0]._Buf, streamBufs[0]._Buf.length, iPTS, streamBufs[0]._Index);
		                        }
		                    }
		                }
	            	}
	            	catch (Exception ex)
	            	{
	            		// Any exception in one pass is logged and the loop goes on with the next
	            		// pass.
	            		Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
	            	}
	            }
	            // Reached only after a terminal error breaks the loop; the return on a stopped
	            // channel skips it, though the finally block still runs.
	            a_StreamFrames.clear();
	        }
	        catch (Exception ex)
	        {
	            Tools.ExceptionMsgPrintOut(ex, new Object() { }.getClass());
	        }
	        finally
	        {
	            // Resetting the start PTS makes the next thread take its start from its own first
	            // frames.
	            if(_Parent != null)
	            {
	            	_Parent._VideoStartPTS = -1;
	            	_Parent._VideoThread = null;
	            }
	        }
	        Tools.Log_2.Print(2, "VideoThread : Close");
	    }

	    
    }

	/*
	 * Defines the data holders a tunnel works with. StreamFrame keeps a private copy of one received
	 * frame's payload along with its index, codec, key-frame flag and timestamp. p2pFrameInfo decodes
	 * a frame header from a raw byte buffer into typed fields. ICommandCallback lets callers receive
	 * command data through OnData, and ConnectStatus defines the integer connection states: positive
	 * values mark progress from Connecting to Streaming, while negative values mark reset or failure.
	 */

	
	/****************************************************************************************************************
	 *	  Internal Class & Definitions 
	 ****************************************************************************************************************/

	/**
	 * Holds one frame detached from the caller's buffer, so the source array can be reused or
	 * overwritten once the constructor returns.
	 */
	private class StreamFrame{
		public byte[] _Buf = null;
		public int _Index = 0;
		boolean _isKeyFrame = false;
		public int _Codec = 0;
		public long _TimeStamp = 0;
		
		
		/**
		 * Constructor / Deep copy of the payload
		 * 
		 * @param index index
		 * @param type codec type
		 * @param isKeyFrame video I Frame
		 * @param buf payload buffer
		 * @param length payload length
		 * @param timestamp frame timestamp
		 */
		public StreamFrame(int index, int type, boolean isKeyFrame ,byte[] buf, int length, long timestamp) {
			
			try
			{
				_Index = index;
				_isKeyFrame = isKeyFrame;
				_Codec = type;
				_TimeStamp = timestamp;
				
				// The array is allocated before the copy, and exceptions are swallowed. So a null
				// or short source leaves a zero-filled array of the requested length, and a
				// negative length leaves _Buf null. For length 1000, the first 1000 bytes of buf
				// are copied.
				_Buf = new byte[length];				
				System.arraycopy(buf, 0, _Buf, 0, _Buf.length);					
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public static class p2pFrameInfo{
		
		/** 코덱 매칭 ID */
		public short _CodecID = 0;
		/** 프레임 플래그 */
		public byte _Flags = 0;
		/** 카메라 고유 ID */
		public byte _CamID = -1;
		/** 클라이언트 접속 수 */
		public byte _OnlineClientNum = 0;
		/** 예약 필드 1 */
		public byte[] _Reserve1 = new byte[3];
		/** 예약 필드 2 */
		public int _Reserve2 = 0;
		/** 프레임 타임스템프 */
		public long _TimeStamp = 0;
		
		public p2pFrameInfo()
		{
		}
		
		/**
		 * Constructor / 프레임 헤더 데이터 저장
		 * @param buf 원문 버퍼
		 */
		public p2pFrameInfo(byte[] buf)
		{
			try {			
				// The result of Update is ignored, so a null or short buffer leaves every field at
				// its default, for example _CamID at -1.
				Update(buf);				
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
		}
		
		/**
		 * boolean Update(byte[]) 메소드 / 원본 바이트 데이터 업데이트
		 * @param buf 원문 버퍼
		 * @return 버퍼가 24바이트 이상이고 파싱에 성공하면 true
		 */
		public boolean Update(byte[] buf)
		{
			try {			
				// A buffer under 24 bytes is rejected whole rather than partly parsed; every field
				// read below lies within the first 16 bytes.
				if (buf != null && buf.length >= _FRAMEINFO_SIZE)
				{
					// The two bytes at offset 0 are converted and then narrowed to short to give
					// the codec ID.
					_CodecID = (short) P2PCommand.Packet.byteArrayToInt_Big(buf, 0, 2);
					_Flags = buf[2];
					// Each single header byte is stored as a signed Java byte, so raw values above
					// 127 read back as negative numbers.
					_CamID = buf[3];
					_OnlineClientNum = buf[4];
					_Reserve1[0] = buf[5];
					_Reserve1[1] = buf[6];
					_Reserve1[2] = buf[7];
					_Reserve2 = P2PCommand.Packet.byteArrayToInt_Big(buf, 8, 4);
					// The timestamp is filled from the int value read at offset 12, so the long
					// field carries only what fits in an int.
					_TimeStamp = P2PCommand.Packet.byteArrayToInt_Big(buf, 12, 4);
					
					return true;
				}
			} catch (Exception e) {
				Tools.ExceptionMsgPrintOut(e, new Object().getClass());
			}
			
			return false;
		}	

	}

	/****************************************************************************************************************
	 *	  Common Internal Callback Class
	 ****************************************************************************************************************/

	/****************************************************************************************************************
	 *	  Callback Class Definitions
	 ****************************************************************************************************************/

	/**
	 * 접속 상태를 정의한 클래스
	 */
	public static class ConnectStatus {

		/** 알 수 없는 상태 */
		public static final int Unknown = -255;

		/** 접속 전 초기 상태 */
		public static final int Initial = -1;

		/** 접속 없음 */
		public static final int Disconnect = 0;

		/** 접속 시도 */
		public static final int Connecting = +1;

		/** 접속 완료 */
		public static final int Connected = +2;

		/** 영상 수신 */
		public static final int Retrieving = +3;

		/** 비디오 스트리밍 상태 */
		public static final int Streaming = +4;

		/** 스트리밍 명령어 미수신 */
		public static final int NoRespone = -3;

		/** 리셋 요청 */
		public static final int Reset = -2;

		/** 패스워드 틀림 */
		public static final int WrongPassword = -4;

		/** 오프라인 상태 */
		public static final int Offline = -5;

		/** 세션 접속 실패 */
		public static final int SessionFail = -6;

		/** 라이센스 초과 */
		public static final int Unlicense = -7;

		/** 최대 접속 초과 */
		public static final int MaxSession = -8;

	}
};

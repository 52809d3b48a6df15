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

import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfo;
import com.tutk.IOTC.st_ConnectOption;
import com.tutk.IOTC.st_LanSearchInfo2;
import java.util.ArrayList;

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
    private static final int _AVSyncOutOfRange = 5000;
    private static final int _AudioChannel = 1;

    public static boolean _FrameInfoDebug = false;
    public static final boolean _KeepAliveFlag = true;
    public static int isException = 0;
    public boolean isLeave = false;

    public void setFromLiveView(boolean fromLiveView) {
        isFromLiveView = fromLiveView;
    }

    // set once the session mode has been logged the first time
    private boolean b = true;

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
	 * _AVSyncOutOfRange ms.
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
	
	/**
	 * Callback that receives the channel index, the command code and the raw payload.
	 */
	public static abstract class ICommandCallback extends AbstractObject.ICallback
	{
		public abstract void OnData(int chIndex, int cmd, byte[] data);
	}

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
			SetConnectStatus(-1, -1);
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
					if (_ConnectStatus[i] == -4 || _ConnectStatus[i] == -8)
					{
						// This is a return, not a continue, so during an all-channel update the
						// channels after this one are left untouched too.
						return;
					}
					
					// these states are not reset to 0
					if ((_ConnectStatus[i] == -4 && status == 0) ||
						(_ConnectStatus[i] == -6 && status == 0) ||
						(_ConnectStatus[i] == -5 && status == 0))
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
				if (_ConnectStatus[chIndex] == -8 || _ConnectStatus[chIndex] == -5 || _ConnectStatus[chIndex] == -4)
				{
					return _ConnectStatus[chIndex];
				}
				else if (_ConnectStatus[chIndex] == 1 && IsCreating())
				{
					return _ConnectStatus[chIndex];
				}
				else
				{
					if (IsConnected(chIndex) == false)
					{
						_ConnectStatus[chIndex] = 0;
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

					if (_avChID[i] >= 0 && _ConnectStatus[i] < 2)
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
    			if (chIndex < _ConnectStatus.length && _avChID[chIndex] >= 0 && _ConnectStatus[chIndex] >= 2)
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
					connected &= _ConnectStatus[i] >= 2;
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

                        if (b) {
                            b = false;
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
		    			
		    			if (connected == true && nowTime - _prevIsAliveCheckTime > _AVSyncOutOfRange)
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
};

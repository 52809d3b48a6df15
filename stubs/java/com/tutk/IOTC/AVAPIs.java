package com.tutk.IOTC;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Stand-in for the P2P SDK's audio/video layer (AVAPIs), because the vendor's native library
 * cannot be had here. Only the members the app calls are present. Channels, IOCTRL commands and
 * frames travel over the session's loopback connection to the camera stand-in (see IOTCAPIs for
 * the wire format); each av index is one channel of one session, as a client (avClientStart2) or
 * as the talk-back server (avServStart/avServStart2).
 *
 * Results the callers rely on: av index >= 0; -20009 wrong password (from the device); -20010 the
 * av or session was closed here; -20011 timeout; -20012 no frame queued yet; -20013 the caller's
 * buffer is too small for the frame; -20015 the device closed the session. Frames come with the
 * 24-byte frame info the device sent (codec BE @0, flags @2, camera @3, online users @4, reserve2 BE
 * @8, timestamp ms BE @12).
 */
public class AVAPIs
{
	public static final int AV_ER_INVALID_SID = -20010;
	public static final int AV_ER_DATA_NOREADY = -20012;
	public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
	public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;

	private static final int AV_ER_INVALID_ARG = -20000;
	private static final int AV_ER_EXCEED_MAX_CHANNEL = -20002;
	private static final int AV_ER_TIMEOUT = -20011;
	private static final int AV_ER_BUFPARA_MAXSIZE_INSUFF = -20013;

	private static final int FRAME_INFO_SIZE = 24;
	private static final int MAX_VIDEO_FRAMES = 300;
	private static final int MAX_AUDIO_FRAMES = 100;
	private static final int MAX_IOCTRLS = 128;

	private static final Av[] _Avs = new Av[64];

	private static final class Item
	{
		final int _Num;
		final byte[] _Data;

		Item(int num, byte[] data)
		{
			_Num = num;
			_Data = data;
		}
	}

	private static final class Av
	{
		final IOTCAPIs.Session _Session;
		final int _Ch;
		final boolean _Server;
		volatile boolean _Stopped = false;
		final ArrayDeque<Item> _IOCtrl = new ArrayDeque<Item>();
		final ArrayDeque<Item> _Video = new ArrayDeque<Item>();
		final ArrayDeque<Item> _Audio = new ArrayDeque<Item>();

		Av(IOTCAPIs.Session session, int ch, boolean server)
		{
			_Session = session;
			_Ch = ch;
			_Server = server;
		}

		int State()
		{
			if (_Stopped || _Session._Closed)
				return AV_ER_INVALID_SID;
			return _Session._Alive ? 0 : AV_ER_SESSION_CLOSE_BY_REMOTE;
		}
	}

	private static int Put(Av a)
	{
		synchronized (_Avs)
		{
			for (int i = 0; i < _Avs.length; i++)
			{
				// a newer client on the same channel replaces the old one
				if (_Avs[i] != null && !a._Server && !_Avs[i]._Server && _Avs[i]._Session == a._Session && _Avs[i]._Ch == a._Ch)
				{
					_Avs[i]._Stopped = true;
					_Avs[i] = null;
				}
			}
			for (int i = 0; i < _Avs.length; i++)
			{
				if (_Avs[i] == null)
				{
					_Avs[i] = a;
					return i;
				}
			}
		}
		return AV_ER_EXCEED_MAX_CHANNEL;
	}

	private static Av Get(int av)
	{
		synchronized (_Avs)
		{
			return (av >= 0 && av < _Avs.length) ? _Avs[av] : null;
		}
	}

	private static Av Remove(int av)
	{
		synchronized (_Avs)
		{
			Av a = (av >= 0 && av < _Avs.length) ? _Avs[av] : null;
			if (a != null)
			{
				_Avs[av] = null;
				a._Stopped = true;
				synchronized (a)
				{
					a.notifyAll();
				}
			}
			return a;
		}
	}

	/**
	 * Called by the session reader for IOCTRL, video and audio messages from the device.
	 */
	static void _Deliver(IOTCAPIs.Session s, int type, int ch, int arg, byte[] data)
	{
		Av target = null;
		synchronized (_Avs)
		{
			for (Av a : _Avs)
			{
				if (a != null && a._Session == s && a._Ch == ch && !a._Server)
					target = a;
			}
		}
		if (target == null)
			return;
		synchronized (target)
		{
			ArrayDeque<Item> q = type == IOTCAPIs.MSG_IOCTRL ? target._IOCtrl : type == IOTCAPIs.MSG_VIDEO ? target._Video : target._Audio;
			int max = type == IOTCAPIs.MSG_IOCTRL ? MAX_IOCTRLS : type == IOTCAPIs.MSG_VIDEO ? MAX_VIDEO_FRAMES : MAX_AUDIO_FRAMES;
			if (q.size() >= max)
				q.poll();
			q.add(new Item(arg, data));
			target.notifyAll();
		}
	}

	static void _SessionLost(IOTCAPIs.Session s)
	{
		synchronized (_Avs)
		{
			for (Av a : _Avs)
			{
				if (a != null && a._Session == s)
				{
					synchronized (a)
					{
						a.notifyAll();
					}
				}
			}
		}
	}

	public static void LoadLibs(int version)
	{
	}

	public static String GetVersion()
	{
		return "1.0.0.0 (loopback stand-in)";
	}

	public static int avInitialize(int maxChannels)
	{
		return maxChannels;
	}

	public static int avDeInitialize()
	{
		for (int i = 0; i < _Avs.length; i++)
			Remove(i);
		return 0;
	}

	public static void avClientSetMaxBufSize(int size)
	{
	}

	/**
	 * Opens channel ch of session sid as a client and waits up to timeoutSec (0: 10 s) for the
	 * device. srvTypeOut[0] gets the device's service bits (0: every feature), resendOut[0] 1.
	 */
	public static int avClientStart2(int sid, String account, String password, int timeoutSec, int[] srvTypeOut, int ch, int[] resendOut)
	{
		IOTCAPIs.Session s = IOTCAPIs._GetSession(sid);
		if (s == null || s._Closed)
			return AV_ER_INVALID_SID;
		if (!s._Alive)
			return AV_ER_SESSION_CLOSE_BY_REMOTE;

		// registered before the request, so frames sent right after the reply are kept
		Av a = new Av(s, ch, false);
		int av = Put(a);
		if (av < 0)
			return av;

		synchronized (s)
		{
			s._StartReplies.remove(ch);
		}
		byte[] login = ((account == null ? "" : account) + "\0" + (password == null ? "" : password)).getBytes(StandardCharsets.UTF_8);
		Integer result = null;
		if (s.Send(IOTCAPIs.MSG_AV_START, ch, 0, login, 0, login.length))
		{
			long end = System.currentTimeMillis() + (timeoutSec > 0 ? timeoutSec : 10) * 1000L;
			try
			{
				synchronized (s)
				{
					while ((result = s._StartReplies.remove(ch)) == null && s._Alive)
					{
						long wait = end - System.currentTimeMillis();
						if (wait <= 0)
							break;
						s.wait(wait);
					}
				}
			}
			catch (InterruptedException e)
			{
			}
		}
		if (result == null || result < 0 || a._Stopped)
		{
			Remove(av);
			if (result == null)
				return s._Alive ? AV_ER_TIMEOUT : AV_ER_SESSION_CLOSE_BY_REMOTE;
			return result < 0 ? result : AV_ER_INVALID_SID;
		}
		if (srvTypeOut != null && srvTypeOut.length > 0)
			srvTypeOut[0] = result;
		if (resendOut != null && resendOut.length > 0)
			resendOut[0] = 1;
		return av;
	}

	public static int avClientStop(int av)
	{
		Av a = Remove(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		a._Session.Send(IOTCAPIs.MSG_AV_STOP, a._Ch, 0, null, 0, 0);
		return 0;
	}

	/**
	 * Ends a start still waiting on that channel.
	 */
	public static int avClientExit(int sid, int ch)
	{
		IOTCAPIs.Session s = IOTCAPIs._GetSession(sid);
		if (s == null)
			return AV_ER_INVALID_SID;
		synchronized (s)
		{
			s._StartReplies.put(ch, AV_ER_INVALID_SID);
			s.notifyAll();
		}
		return 0;
	}

	public static int avSendIOCtrl(int av, int type, byte[] data, int len)
	{
		Av a = Get(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		int state = a.State();
		if (state < 0)
			return state;
		if (data == null || len < 0 || len > data.length)
			return AV_ER_INVALID_ARG;
		return a._Session.Send(IOTCAPIs.MSG_IOCTRL, a._Ch, type, data, 0, len) ? 0 : AV_ER_SESSION_CLOSE_BY_REMOTE;
	}

	/**
	 * Waits up to timeoutMs for the next command; returns its length (copied up to max) and its
	 * type in typeOut[0].
	 */
	public static int avRecvIOCtrl(int av, int[] typeOut, byte[] buf, int max, int timeoutMs)
	{
		Av a = Get(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		Item item;
		long end = System.currentTimeMillis() + Math.max(timeoutMs, 0);
		try
		{
			synchronized (a)
			{
				while ((item = a._IOCtrl.poll()) == null)
				{
					int state = a.State();
					if (state < 0)
						return state;
					long wait = end - System.currentTimeMillis();
					if (wait <= 0)
						return AV_ER_TIMEOUT;
					a.wait(wait);
				}
			}
		}
		catch (InterruptedException e)
		{
			return AV_ER_TIMEOUT;
		}
		if (typeOut != null && typeOut.length > 0)
			typeOut[0] = item._Num;
		System.arraycopy(item._Data, 0, buf, 0, Math.min(item._Data.length, Math.min(max, buf.length)));
		return item._Data.length;
	}

	private static Item Poll(Av a, ArrayDeque<Item> q)
	{
		synchronized (a)
		{
			return q.poll();
		}
	}

	private static int CopyFrame(Item item, byte[] buf, int max, byte[] info, int infoMax)
	{
		int len = item._Data.length - FRAME_INFO_SIZE;
		if (len > max || len > buf.length)
			return AV_ER_BUFPARA_MAXSIZE_INSUFF;
		System.arraycopy(item._Data, FRAME_INFO_SIZE, buf, 0, len);
		if (info != null)
			System.arraycopy(item._Data, 0, info, 0, Math.min(FRAME_INFO_SIZE, Math.min(infoMax, info.length)));
		return len;
	}

	/**
	 * Takes the next video frame without waiting; -20012 when none is queued.
	 */
	public static int avRecvFrameData2(int av, byte[] buf, int max, int[] outBufSize, int[] outFrmSize, byte[] info, int infoMax, int[] outInfoSize, int[] outFrmIdx)
	{
		Av a = Get(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		Item item = Poll(a, a._Video);
		if (item == null)
		{
			int state = a.State();
			return state < 0 ? state : AV_ER_DATA_NOREADY;
		}
		int len = CopyFrame(item, buf, max, info, infoMax);
		outFrmSize[0] = item._Data.length - FRAME_INFO_SIZE;
		outBufSize[0] = len > 0 ? len : 0;
		outInfoSize[0] = Math.min(FRAME_INFO_SIZE, infoMax);
		outFrmIdx[0] = item._Num;
		return len;
	}

	public static int avRecvFrameData(int av, byte[] buf, int max, byte[] info, int infoMax, int[] outFrmNo)
	{
		Av a = Get(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		Item item = Poll(a, a._Video);
		if (item == null)
		{
			int state = a.State();
			return state < 0 ? state : AV_ER_DATA_NOREADY;
		}
		outFrmNo[0] = item._Num;
		return CopyFrame(item, buf, max, info, infoMax);
	}

	public static int avRecvAudioData(int av, byte[] data, int max, byte[] info, int infoMax, int[] outFrmNo)
	{
		Av a = Get(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		Item item = Poll(a, a._Audio);
		if (item == null)
		{
			int state = a.State();
			return state < 0 ? state : AV_ER_DATA_NOREADY;
		}
		outFrmNo[0] = item._Num;
		return CopyFrame(item, data, max, info, infoMax);
	}

	/**
	 * Number of audio frames queued.
	 */
	public static int avCheckAudioBuf(int av)
	{
		Av a = Get(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		synchronized (a)
		{
			if (a._Audio.isEmpty() && a.State() < 0)
				return a.State();
			return a._Audio.size();
		}
	}

	private static int Clean(int av, boolean video, boolean audio)
	{
		Av a = Get(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		synchronized (a)
		{
			if (video)
				a._Video.clear();
			if (audio)
				a._Audio.clear();
		}
		return 0;
	}

	public static int avClientCleanBuf(int av)
	{
		return Clean(av, true, true);
	}

	public static int avClientCleanLocalBuf(int av)
	{
		return Clean(av, true, true);
	}

	public static int avClientCleanLocalVideoBuf(int av)
	{
		return Clean(av, true, false);
	}

	public static int avClientCleanVideoBuf(int av)
	{
		return Clean(av, true, false);
	}

	private static int ServStart(int sid, int timeoutSec, int ch)
	{
		IOTCAPIs.Session s = IOTCAPIs._GetSession(sid);
		if (s == null || s._Closed)
			return AV_ER_INVALID_SID;
		long end = System.currentTimeMillis() + (timeoutSec > 0 ? timeoutSec : 10) * 1000L;
		try
		{
			synchronized (s)
			{
				while (!s._ServConnects.remove(ch))
				{
					if (!s._Alive)
						return AV_ER_SESSION_CLOSE_BY_REMOTE;
					long wait = end - System.currentTimeMillis();
					if (wait <= 0)
						return AV_ER_TIMEOUT;
					s.wait(wait);
				}
			}
		}
		catch (InterruptedException e)
		{
			return AV_ER_TIMEOUT;
		}
		return Put(new Av(s, ch, true));
	}

	/**
	 * Waits up to timeoutSec for the device to connect to talk-back channel ch (it does so when it
	 * gets IOCTRL 848); returns the speaker av.
	 */
	public static int avServStart(int sid, String account, String password, int timeoutSec, int servType, int ch)
	{
		return ServStart(sid, timeoutSec, ch);
	}

	public static int avServStart2(int sid, String account, String password, int timeoutSec, int servType, int ch)
	{
		return ServStart(sid, timeoutSec, ch);
	}

	public static int avServSetResendSize(int av, int size)
	{
		return Get(av) != null ? 0 : AV_ER_INVALID_SID;
	}

	public static int avServResetBuffer(int av, int type, int timeoutMs)
	{
		return Get(av) != null ? 0 : AV_ER_INVALID_SID;
	}

	public static int avServStop(int av)
	{
		Av a = Remove(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		a._Session.Send(IOTCAPIs.MSG_SERV_STOP, a._Ch, 0, null, 0, 0);
		return 0;
	}

	public static int avServExit(int sid, int ch)
	{
		IOTCAPIs.Session s = IOTCAPIs._GetSession(sid);
		if (s == null)
			return AV_ER_INVALID_SID;
		synchronized (s)
		{
			s._ServConnects.remove(ch);
		}
		return 0;
	}

	/**
	 * Sends one talk-back frame: the frame info (padded to 24 bytes) followed by len bytes.
	 */
	public static int avSendAudioData(int av, byte[] data, int len, byte[] info, int infoLen)
	{
		Av a = Get(av);
		if (a == null)
			return AV_ER_INVALID_SID;
		int state = a.State();
		if (state < 0)
			return state;
		if (data == null || len < 0 || len > data.length)
			return AV_ER_INVALID_ARG;
		byte[] packet = new byte[FRAME_INFO_SIZE + len];
		if (info != null)
			System.arraycopy(info, 0, packet, 0, Math.min(FRAME_INFO_SIZE, Math.min(infoLen, info.length)));
		System.arraycopy(data, 0, packet, FRAME_INFO_SIZE, len);
		return a._Session.Send(IOTCAPIs.MSG_TALK_AUDIO, a._Ch, 0, packet, 0, packet.length) ? 0 : AV_ER_SESSION_CLOSE_BY_REMOTE;
	}
}

package com.tutk.IOTC;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the P2P SDK's session layer (IOTCAPIs), because the vendor's native library and its
 * relay network cannot be had here. Only the members the app calls are present, with the results
 * its callers expect (a session id or a negative code; -90 for a UID nobody serves, which ends the
 * connect loop).
 *
 * A session is one TCP connection to the camera stand-in (standin.camera.CameraStandIn); AVAPIs
 * carries the channels, commands and frames over the same connection. Where it connects is a
 * setting, read at each connect or search:
 *   -Diotc.host     default 127.0.0.1
 *   -Diotc.port     default 36100 (TCP, sessions)
 *   -Diotc.lanport  default iotc.port + 1 (UDP, LAN search)
 *
 * Wire format, both ways: int type, int channel, int arg, int length, then length bytes (Java
 * DataOutput, big-endian). Types: 1 hello (uid; reply arg = result), 2 AV client start
 * ("account\0password"; reply arg = result), 3 AV client stop, 4 IOCTRL (arg = IOCTRL type),
 * 5 video and 6 audio (24-byte frame info + data, arg = frame number), 7 the device connects to
 * the app's talk-back channel, 8 talk-back audio (frame info + PCM), 9 talk-back stop.
 * LAN search: the datagram "IOTC_LAN_SEARCH"; each served UID answers "uid\nname\nip\nport".
 */
public class IOTCAPIs
{
	static final int MSG_HELLO = 1;
	static final int MSG_AV_START = 2;
	static final int MSG_AV_STOP = 3;
	static final int MSG_IOCTRL = 4;
	static final int MSG_VIDEO = 5;
	static final int MSG_AUDIO = 6;
	static final int MSG_SERV_CONNECT = 7;
	static final int MSG_TALK_AUDIO = 8;
	static final int MSG_SERV_STOP = 9;

	private static final int IOTC_ER_INVALID_SID = -14;
	private static final int IOTC_ER_EXCEED_MAX_SESSION = -18;
	private static final int IOTC_ER_SESSION_CLOSE_BY_REMOTE = -22;
	private static final int IOTC_ER_CONNECT_STOPPED = -27;
	private static final int IOTC_ER_DEVICE_OFFLINE = -90;

	private static final Session[] _Sessions = new Session[64];

	/**
	 * One session slot: reserved by IOTC_Get_SessionID, connected by IOTC_Connect_ByUID_Parallel.
	 */
	static final class Session
	{
		final int _SID;
		volatile Socket _Socket;
		volatile DataOutputStream _Out;
		volatile boolean _Alive = false;
		volatile boolean _Closed = false;
		volatile boolean _Connecting = false;
		volatile boolean _Stopped = false;
		// when the last connect failed (0: never); such a slot is reused once it is stale
		volatile long _FailedAt = 0;
		// AV client start replies by channel, and the device's talk-back connects by channel
		final Map<Integer, Integer> _StartReplies = new HashMap<Integer, Integer>();
		final Set<Integer> _ServConnects = new HashSet<Integer>();

		Session(int sid)
		{
			_SID = sid;
		}

		boolean Send(int type, int ch, int arg, byte[] data, int off, int len)
		{
			DataOutputStream out = _Out;
			if (out == null || !_Alive)
				return false;
			try
			{
				synchronized (out)
				{
					out.writeInt(type);
					out.writeInt(ch);
					out.writeInt(arg);
					out.writeInt(len);
					if (len > 0)
						out.write(data, off, len);
					out.flush();
				}
				return true;
			}
			catch (IOException e)
			{
				Lost();
				return false;
			}
		}

		void Lost()
		{
			_Alive = false;
			try
			{
				Socket s = _Socket;
				if (s != null)
					s.close();
			}
			catch (IOException e)
			{
			}
			synchronized (this)
			{
				notifyAll();
			}
			AVAPIs._SessionLost(this);
		}
	}

	static String Host()
	{
		return System.getProperty("iotc.host", "127.0.0.1");
	}

	static int Port()
	{
		return Integer.parseInt(System.getProperty("iotc.port", "36100"));
	}

	static int LanPort()
	{
		String p = System.getProperty("iotc.lanport");
		return p != null ? Integer.parseInt(p) : Port() + 1;
	}

	static Session _GetSession(int sid)
	{
		synchronized (_Sessions)
		{
			return (sid >= 0 && sid < _Sessions.length) ? _Sessions[sid] : null;
		}
	}

	public static void LoadLibs(int version)
	{
	}

	public static String GetVersion()
	{
		return "1.0.0.0 (loopback stand-in)";
	}

	public static int IOTC_Initialize2(int udpPort)
	{
		return 0;
	}

	public static int IOTC_DeInitialize()
	{
		for (int i = 0; i < _Sessions.length; i++)
			IOTC_Session_Close(i);
		return 0;
	}

	public static int IOTC_TCPRelayOnly_TurnOn()
	{
		return 0;
	}

	public static int IOTC_ReInitSocket(int udpPort)
	{
		return 0;
	}

	public static void IOTC_Setup_LANConnection_Timeout(int ms)
	{
	}

	public static void IOTC_Setup_P2PConnection_Timeout(int ms)
	{
	}

	public static void IOTC_Setup_DetectNetwork_Timeout(int ms)
	{
	}

	public static void IOTC_Setup_Session_Alive_Timeout(int seconds)
	{
	}

	public static int IOTC_Set_Connection_Option(st_ConnectOption option)
	{
		return 0;
	}

	/**
	 * Reserves a free slot, else one whose connect failed more than 10 s ago (callers drop a slot
	 * after a failed connect without closing it); -18 when all are taken.
	 */
	public static int IOTC_Get_SessionID()
	{
		synchronized (_Sessions)
		{
			for (int pass = 0; pass < 2; pass++)
			{
				for (int i = 0; i < _Sessions.length; i++)
				{
					Session s = _Sessions[i];
					if (s == null || (pass == 1 && s._FailedAt > 0 && System.currentTimeMillis() - s._FailedAt > 10000))
					{
						_Sessions[i] = new Session(i);
						return i;
					}
				}
			}
		}
		return IOTC_ER_EXCEED_MAX_SESSION;
	}

	/**
	 * Blocks until the device answers. Returns sid, -14 for a slot not reserved, -90 when no
	 * stand-in serves the UID (or none is reachable), -27 when IOTC_Connect_Stop cut it short. The
	 * slot stays reserved after a failure, so the caller can retry with it.
	 */
	public static int IOTC_Connect_ByUID_Parallel(String uid, int sid)
	{
		Session s = _GetSession(sid);
		if (s == null || s._Closed)
			return IOTC_ER_INVALID_SID;
		if (s._Alive)
			return sid;

		int result = IOTC_ER_DEVICE_OFFLINE;
		Socket socket = new Socket();
		s._Stopped = false;
		s._FailedAt = 0;
		s._Socket = socket;
		s._Connecting = true;
		try
		{
			socket.connect(new InetSocketAddress(Host(), Port()), 3000);
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			s._Out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			s._Alive = true;
			byte[] id = uid.getBytes(StandardCharsets.UTF_8);
			if (s.Send(MSG_HELLO, 0, 0, id, 0, id.length))
			{
				int type = in.readInt();
				in.readInt();
				int arg = in.readInt();
				in.skipBytes(in.readInt());
				if (type == MSG_HELLO && arg >= 0)
				{
					socket.setSoTimeout(0);
					StartReader(s, in);
					return sid;
				}
				if (arg < 0)
					result = arg;
			}
		}
		catch (IOException e)
		{
			if (s._Stopped)
				result = IOTC_ER_CONNECT_STOPPED;
		}
		finally
		{
			s._Connecting = false;
		}

		s.Lost();
		s._FailedAt = System.currentTimeMillis();
		return result;
	}

	private static void StartReader(final Session s, final DataInputStream in)
	{
		Thread t = new Thread("IOTC session " + s._SID)
		{
			@Override
			public void run()
			{
				try
				{
					while (true)
					{
						int type = in.readInt();
						int ch = in.readInt();
						int arg = in.readInt();
						byte[] data = new byte[in.readInt()];
						in.readFully(data);

						if (type == MSG_AV_START)
						{
							synchronized (s)
							{
								s._StartReplies.put(ch, arg);
								s.notifyAll();
							}
						}
						else if (type == MSG_SERV_CONNECT)
						{
							synchronized (s)
							{
								s._ServConnects.add(ch);
								s.notifyAll();
							}
						}
						else
						{
							AVAPIs._Deliver(s, type, ch, arg, data);
						}
					}
				}
				catch (IOException e)
				{
				}
				s.Lost();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Aborts connects in progress only; later connects are not affected.
	 */
	public static int IOTC_Connect_Stop()
	{
		for (int i = 0; i < _Sessions.length; i++)
			IOTC_Connect_Stop_BySID(i);
		return 0;
	}

	public static int IOTC_Connect_Stop_BySID(int sid)
	{
		Session s = _GetSession(sid);
		if (s == null)
			return IOTC_ER_INVALID_SID;
		if (s._Connecting)
		{
			s._Stopped = true;
			try
			{
				s._Socket.close();
			}
			catch (Exception e)
			{
			}
		}
		return 0;
	}

	public static int IOTC_Session_Close(int sid)
	{
		Session s;
		synchronized (_Sessions)
		{
			s = (sid >= 0 && sid < _Sessions.length) ? _Sessions[sid] : null;
			if (s == null)
				return IOTC_ER_INVALID_SID;
			_Sessions[sid] = null;
		}
		s._Closed = true;
		s.Lost();
		return 0;
	}

	/**
	 * Fills the record for a live session: mode 2 (LAN), the stand-in's address and port.
	 */
	public static int IOTC_Session_Check(int sid, St_SInfo info)
	{
		Session s = _GetSession(sid);
		if (s == null)
			return IOTC_ER_INVALID_SID;
		if (!s._Alive)
			return IOTC_ER_SESSION_CLOSE_BY_REMOTE;
		Socket socket = s._Socket;
		if (info != null)
		{
			info.Mode = 2;
			info.CorD = 0;
			info.GID = 0;
			info.NatType = 0;
			info.RemoteIP = socket.getInetAddress().getHostAddress();
			info.RemotePort = socket.getPort();
		}
		return 0;
	}

	public static int IOTC_Sessioin_Channel_Check_ON_OFF(int sid, int channel)
	{
		Session s = _GetSession(sid);
		if (s == null)
			return IOTC_ER_INVALID_SID;
		return s._Alive ? 1 : IOTC_ER_SESSION_CLOSE_BY_REMOTE;
	}

	/**
	 * Asks the stand-in over UDP every stepMs until timeoutMs; nOut[0] = devices found.
	 */
	public static st_LanSearchInfo2[] IOTC_Lan_Search2_Ex(int[] nOut, int timeoutMs, int stepMs)
	{
		ArrayList<st_LanSearchInfo2> found = new ArrayList<st_LanSearchInfo2>();
		ArrayList<String> uids = new ArrayList<String>();
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
			byte[] ask = "IOTC_LAN_SEARCH".getBytes(StandardCharsets.UTF_8);
			DatagramPacket request = new DatagramPacket(ask, ask.length, InetAddress.getByName(Host()), LanPort());
			byte[] buf = new byte[512];
			long end = System.currentTimeMillis() + Math.max(timeoutMs, 1);
			long nextAsk = 0;
			while (true)
			{
				long now = System.currentTimeMillis();
				if (now >= end)
					break;
				if (now >= nextAsk)
				{
					socket.send(request);
					nextAsk = now + Math.max(stepMs, 50);
				}
				socket.setSoTimeout((int) Math.max(1, Math.min(end, nextAsk) - now));
				DatagramPacket answer = new DatagramPacket(buf, buf.length);
				try
				{
					socket.receive(answer);
				}
				catch (SocketTimeoutException e)
				{
					continue;
				}
				String[] f = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).split("\n");
				if (f.length < 4 || uids.contains(f[0]))
					continue;
				uids.add(f[0]);
				st_LanSearchInfo2 info = new st_LanSearchInfo2();
				info.UID = f[0].getBytes(StandardCharsets.UTF_8);
				info.DeviceName = f[1].getBytes(StandardCharsets.UTF_8);
				info.IP = f[2].getBytes(StandardCharsets.UTF_8);
				info.port = Integer.parseInt(f[3].trim());
				found.add(info);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
		if (nOut != null && nOut.length > 0)
			nOut[0] = found.size();
		return found.toArray(new st_LanSearchInfo2[0]);
	}
}

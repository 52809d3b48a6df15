package standin.camera;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera stand-in: plays one or more P2P cameras for the app's com.tutk.IOTC replacement
 * (stubs/java/com/tutk/IOTC), because the real cameras and the vendor's P2P network cannot be had
 * here. It speaks that replacement's loopback wire format (see IOTCAPIs) and only binds 127.0.0.1.
 *
 * Usage:
 *   java -cp <classes> [-Dstandin.camera.media=stubs/media] [-Dstandin.camera.video=h264|mjpeg]
 *        [-Dstandin.camera.channels=1] [-Diotc.lanport=<port+1>]
 *        standin.camera.CameraStandIn <port> <UID:password> [<UID:password> ...] [--mjpeg]
 *   e.g. ... standin.camera.CameraStandIn 36100 TESTUID0000000000001:123456
 * TCP <port> takes sessions, UDP <port>+1 (or -Diotc.lanport) answers LAN search. The video is a
 * clip from stubs/media (clip.h264, or clip.mjpeg in MJPEG mode; make-clips.sh makes them).
 * In the same JVM: CameraStandIn s = CameraStandIn.start(port, "UID:password", ...); ...;
 * s.stop(); port 0 picks a free port (getPort()); the getters below show the device state.
 *
 * What a device does here: checks the password at each channel start (-20009 when wrong; an
 * unknown UID gets -90); answers the IOCTRL commands of P2PTunnel and the screens with reply type
 * = request + 1 in the layouts they parse (little-endian); setters change what getters return,
 * state kept per channel where the command arrives on a channel. Video frames (24-byte frame info:
 * codec BE @0, flags @2 (1 = key), camera @3, online users @4, timestamp ms BE @12) after 511 on a
 * channel, PCM audio (codec 140, 8-bit unsigned, 16 kHz mono, 100 ms frames) after 768 until 769;
 * talk-back after 848: it connects to the app's channel (payload int @0) and counts the PCM bytes;
 * playback (794 command 16) of one of its events: reply 795 (state @0, channel @4, duration ms
 * @8), streams the clip once on that channel after the app starts it, then pushes 795 with
 * [0] == 7. Values for getValue: resolution, quality, flip, environment, motion, record,
 * overwrite, duration, recordsetup, brightness, devalarm, buzzer, videoout, mdstatus, pirstatus,
 * recaudio, daylight, light.switch, light, rdilight, alarm.switch, alarm, pir (by channel).
 */
public class CameraStandIn
{
	// message types, as in com.tutk.IOTC.IOTCAPIs
	private static final int MSG_HELLO = 1;
	private static final int MSG_AV_START = 2;
	private static final int MSG_AV_STOP = 3;
	private static final int MSG_IOCTRL = 4;
	private static final int MSG_VIDEO = 5;
	private static final int MSG_AUDIO = 6;
	private static final int MSG_SERV_CONNECT = 7;
	private static final int MSG_TALK_AUDIO = 8;
	private static final int MSG_SERV_STOP = 9;

	private static final int FRAME_MS = 100;
	private static final int AUDIO_CODEC = 140;
	private static final int AUDIO_RATE = 16000;

	private static volatile CameraStandIn _Current;

	private final Map<String, Device> _Devices = new LinkedHashMap<String, Device>();
	private final List<Session> _Sessions = new ArrayList<Session>();
	private final ServerSocket _Server;
	private final DatagramSocket _Lan;
	private final int _Channels;
	private final int _Codec;
	private final List<byte[]> _Frames = new ArrayList<byte[]>();
	private final List<Boolean> _Keys = new ArrayList<Boolean>();
	private final byte[] _Pcm = new byte[AUDIO_RATE * FRAME_MS / 1000];
	private volatile boolean _Running = true;

	private static final class Ap
	{
		String _SSID;
		byte _Mode, _Enc, _Signal, _Status;

		Ap(String ssid, int mode, int enc, int signal, int status)
		{
			_SSID = ssid;
			_Mode = (byte) mode;
			_Enc = (byte) enc;
			_Signal = (byte) signal;
			_Status = (byte) status;
		}
	}

	private static final class Event
	{
		final long _Time;
		final int _Ch;

		Event(long time, int ch)
		{
			_Time = time;
			_Ch = ch;
		}
	}

	private static final class Room
	{
		int _Id;
		String _Name;
		List<Integer> _Sensors = new ArrayList<Integer>();
	}

	private static final class Scene
	{
		int _Id;
		String _Name;
		List<byte[]> _Sensors = new ArrayList<byte[]>();
	}

	private static final class Device
	{
		final String _UID;
		volatile String _Password;
		final String _Name;
		final List<Ap> _Wifi = new ArrayList<Ap>();
		final List<Event> _Events = new ArrayList<Event>();
		final Map<String, Integer> _Values = new HashMap<String, Integer>();
		final Map<Integer, byte[]> _PirSchedules = new HashMap<Integer, byte[]>();
		final Map<Integer, byte[]> _WeekSchedules = new HashMap<Integer, byte[]>();
		final List<byte[]> _SensorList = new ArrayList<byte[]>();
		final List<Room> _Rooms = new ArrayList<Room>();
		final List<Scene> _Scenes = new ArrayList<Scene>();
		final boolean[] _Paired = new boolean[4];
		int _NextId = 3;
		int _SelectedScene = 1;
		byte[] _ArmSchedule = new byte[4];
		byte[] _RecTime = { 10, 0, 0, 0 };
		long _PlaybackCBR = 512 * 1024;
		int _TimeZoneSupport = 1;
		int _GMTDiff = 0;
		String _TimeZone = "UTC";
		int _SDStatus = 1;
		int _SDNeedFormat = 0;
		int _FwVersion = 0x01000005;
		boolean _FwUpdateAvailable = true;
		int _FwUpdateRequests = 0;
		boolean _FwUpdateSilent = false;
		byte[] _LastPtz = null;
		long _TalkBytes = 0;
		volatile boolean _Talking = false;
		long _VideoFrames = 0;

		Device(String uid, String password, int channels)
		{
			_UID = uid;
			_Password = password;
			_Name = "IPCAM-" + uid.substring(Math.max(0, uid.length() - 4));
			// enctype indexes P2PCommand.AVIOTC_WIFIAPENC_DESCRIPTION (1 none ... 6 WPA2 AES)
			_Wifi.add(new Ap("HomeNet", 1, 6, 90, 1));
			_Wifi.add(new Ap("Office-5G", 1, 5, 70, 0));
			_Wifi.add(new Ap("GuestWiFi", 1, 1, 55, 0));
			_Wifi.add(new Ap("Neighbour", 1, 4, 30, 0));
			long now = System.currentTimeMillis() / 1000 * 1000;
			int[] hoursAgo = { 20, 14, 9, 5, 2, 1 };
			for (int ch = 0; ch < channels; ch++)
				for (int h : hoursAgo)
					_Events.add(new Event(now - h * 3600000L + ch * 60000L - 30 * 60000L, ch));
			_SensorList.add(Sensor(1, "Door", 1, 90));
			_SensorList.add(Sensor(2, "Window", 2, 80));
			Room room = new Room();
			room._Id = 1;
			room._Name = "Living room";
			room._Sensors.add(1);
			room._Sensors.add(2);
			_Rooms.add(room);
			Scene scene = new Scene();
			scene._Id = 1;
			scene._Name = "Away";
			scene._Sensors.add(_SensorList.get(0).clone());
			_Scenes.add(scene);
		}

		static byte[] Sensor(int id, String name, int type, int battery)
		{
			byte[] s = new byte[48];
			PutInt(s, 0, id);
			PutStr(s, 4, 16, name);
			s[20] = (byte) type;
			s[22] = 1;
			s[23] = (byte) battery;
			return s;
		}

		synchronized int Value(String key, int ch, int def)
		{
			Integer v = _Values.get(key + "/" + ch);
			return v != null ? v : def;
		}

		synchronized int Set(String key, int ch, int v)
		{
			_Values.put(key + "/" + ch, v);
			return v;
		}
	}

	// ---------------------------------------------------------------- start, stop, state

	public static CameraStandIn start(int port, String... uidPasswords) throws IOException
	{
		CameraStandIn s = new CameraStandIn(port, uidPasswords);
		if (_Current == null)
			_Current = s;
		return s;
	}

	/** The first started instance still running (a second one, e.g. in MJPEG mode, leaves it). */
	public static CameraStandIn current()
	{
		return _Current;
	}

	public static void main(String[] args) throws Exception
	{
		ArrayList<String> pairs = new ArrayList<String>();
		for (int i = 1; i < args.length; i++)
		{
			if (args[i].equals("--mjpeg"))
				System.setProperty("standin.camera.video", "mjpeg");
			else
				pairs.add(args[i]);
		}
		if (args.length < 2 || pairs.isEmpty())
		{
			System.err.println("usage: CameraStandIn <port> <UID:password> [<UID:password> ...] [--mjpeg]");
			System.exit(2);
		}
		CameraStandIn s = start(Integer.parseInt(args[0]), pairs.toArray(new String[0]));
		System.out.println("Camera stand-in on 127.0.0.1:" + s.getPort() + " (LAN search UDP " + s.getLanPort() + "), UIDs " + s._Devices.keySet());
		while (s._Running)
			Thread.sleep(1000);
	}

	private CameraStandIn(int port, String[] uidPasswords) throws IOException
	{
		_Channels = Integer.parseInt(System.getProperty("standin.camera.channels", "1"));
		for (String pair : uidPasswords)
		{
			int colon = pair.indexOf(':');
			String uid = colon < 0 ? pair : pair.substring(0, colon);
			_Devices.put(uid, new Device(uid, colon < 0 ? "" : pair.substring(colon + 1), _Channels));
		}
		boolean mjpeg = "mjpeg".equalsIgnoreCase(System.getProperty("standin.camera.video", "h264"));
		_Codec = mjpeg ? 79 : 78;
		LoadClip(new File(System.getProperty("standin.camera.media", "stubs/media"), mjpeg ? "clip.mjpeg" : "clip.h264"), mjpeg);
		for (int i = 0; i < _Pcm.length; i++)
			_Pcm[i] = (byte) (128 + 20 * Math.sin(2 * Math.PI * 440 * i / AUDIO_RATE));

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		_Server = new ServerSocket();
		_Server.setReuseAddress(true);
		_Server.bind(new InetSocketAddress(loopback, port));
		String lanPort = System.getProperty("iotc.lanport");
		try
		{
			_Lan = new DatagramSocket(new InetSocketAddress(loopback, lanPort != null ? Integer.parseInt(lanPort) : _Server.getLocalPort() + 1));
		}
		catch (IOException e)
		{
			_Server.close();
			throw e;
		}
		Thread accept = new Thread("CameraStandIn accept")
		{
			@Override
			public void run()
			{
				while (_Running)
				{
					try
					{
						Socket socket = _Server.accept();
						Session session = new Session(socket);
						synchronized (_Sessions)
						{
							_Sessions.add(session);
						}
						session.start();
					}
					catch (IOException e)
					{
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		Thread lan = new Thread("CameraStandIn LAN search")
		{
			@Override
			public void run()
			{
				byte[] buf = new byte[256];
				while (_Running)
				{
					try
					{
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						_Lan.receive(p);
						if (!new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).equals("IOTC_LAN_SEARCH"))
							continue;
						for (Device d : _Devices.values())
						{
							byte[] answer = (d._UID + "\n" + d._Name + "\n127.0.0.1\n" + getPort()).getBytes(StandardCharsets.UTF_8);
							_Lan.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
						}
					}
					catch (IOException e)
					{
					}
				}
			}
		};
		lan.setDaemon(true);
		lan.start();
	}

	/**
	 * Splits the clip into frames: H.264 on access unit delimiters (key = holds an IDR slice),
	 * MJPEG on start-of-image markers (every frame a key frame).
	 */
	private void LoadClip(File file, boolean mjpeg) throws IOException
	{
		byte[] d = Files.readAllBytes(file.toPath());
		ArrayList<Integer> starts = new ArrayList<Integer>();
		for (int i = 0; i + 3 < d.length; i++)
		{
			if (mjpeg && (d[i] & 0xFF) == 0xFF && (d[i + 1] & 0xFF) == 0xD8 && (d[i + 2] & 0xFF) == 0xFF)
				starts.add(i);
			if (!mjpeg && d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1 && (d[i + 3] & 0x1F) == 9)
				starts.add(i > 0 && d[i - 1] == 0 ? i - 1 : i);
		}
		for (int n = 0; n < starts.size(); n++)
		{
			int end = n + 1 < starts.size() ? starts.get(n + 1) : d.length;
			byte[] frame = Arrays.copyOfRange(d, starts.get(n), end);
			boolean key = mjpeg;
			for (int i = 0; !key && i + 3 < frame.length; i++)
				key = frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1 && (frame[i + 3] & 0x1F) == 5;
			_Frames.add(frame);
			_Keys.add(key);
		}
		if (_Frames.isEmpty())
			throw new IOException("no frames in " + file);
	}

	public void stop()
	{
		_Running = false;
		try
		{
			_Server.close();
		}
		catch (IOException e)
		{
		}
		_Lan.close();
		synchronized (_Sessions)
		{
			for (Session s : _Sessions)
				s.Close();
			_Sessions.clear();
		}
		if (_Current == this)
			_Current = null;
	}

	public int getPort()
	{
		return _Server.getLocalPort();
	}

	public int getLanPort()
	{
		return _Lan.getLocalPort();
	}

	private Device Dev(String uid)
	{
		Device d = _Devices.get(uid);
		if (d == null)
			throw new IllegalArgumentException("not served: " + uid);
		return d;
	}

	/** Bytes of talk-back PCM received for that UID. */
	public long getTalkBackBytes(String uid)
	{
		Device d = Dev(uid);
		synchronized (d)
		{
			return d._TalkBytes;
		}
	}

	/** True between 848 and 849 (or the talk-back channel's stop). */
	public boolean isTalking(String uid)
	{
		return Dev(uid)._Talking;
	}

	/** SSID of the access point marked connected (status 1), or null. */
	public String getCurrentWifi(String uid)
	{
		Device d = Dev(uid);
		synchronized (d)
		{
			for (Ap ap : d._Wifi)
				if (ap._Status == 1)
					return ap._SSID;
		}
		return null;
	}

	/** The last 4097 payload: control, speed, point, limit, aux, channel; null before any. */
	public byte[] getLastPtz(String uid)
	{
		Device d = Dev(uid);
		synchronized (d)
		{
			return d._LastPtz == null ? null : d._LastPtz.clone();
		}
	}

	public String getPassword(String uid)
	{
		return Dev(uid)._Password;
	}

	/** A setting by name (see the class comment) and channel; -1 when never set. */
	public int getValue(String uid, String key, int ch)
	{
		return Dev(uid).Value(key, ch, -1);
	}

	/** Records n more events on channel 0, one every 10 s from 23 hours ago. */
	public void addEvents(String uid, int n)
	{
		Device d = Dev(uid);
		long start = System.currentTimeMillis() / 1000 * 1000 - 23 * 3600000L;
		synchronized (d)
		{
			for (int i = 0; i < n; i++)
				d._Events.add(new Event(start + i * 10000L, 0));
		}
	}

	public int getEventCount(String uid)
	{
		Device d = Dev(uid);
		synchronized (d)
		{
			return d._Events.size();
		}
	}

	/** Times (ms) of the recorded events, oldest first. */
	public long[] getEventTimes(String uid)
	{
		Device d = Dev(uid);
		synchronized (d)
		{
			long[] t = new long[d._Events.size()];
			for (int i = 0; i < t.length; i++)
				t[i] = d._Events.get(i)._Time;
			Arrays.sort(t);
			return t;
		}
	}

	/** Number of 1032 firmware update requests. */
	public int getFwUpdateRequests(String uid)
	{
		Device d = Dev(uid);
		synchronized (d)
		{
			return d._FwUpdateRequests;
		}
	}

	/** While set, 1032 firmware update requests are counted but not answered. */
	public void setFwUpdateSilent(String uid, boolean silent)
	{
		Device d = Dev(uid);
		synchronized (d)
		{
			d._FwUpdateSilent = silent;
		}
	}

	/** Video frames sent (live and playback) for that UID. */
	public long getVideoFramesSent(String uid)
	{
		Device d = Dev(uid);
		synchronized (d)
		{
			return d._VideoFrames;
		}
	}

	/** Open sessions for that UID. */
	public int getSessionCount(String uid)
	{
		int n = 0;
		synchronized (_Sessions)
		{
			for (Session s : _Sessions)
				if (s._Device == Dev(uid) && s._Open)
					n++;
		}
		return n;
	}

	// ---------------------------------------------------------------- byte helpers

	static int GetInt(byte[] d, int off)
	{
		if (off < 0 || off + 4 > d.length)
			return 0;
		return (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8 | (d[off + 2] & 0xFF) << 16 | (d[off + 3] & 0xFF) << 24;
	}

	static void PutInt(byte[] d, int off, int v)
	{
		d[off] = (byte) v;
		d[off + 1] = (byte) (v >> 8);
		d[off + 2] = (byte) (v >> 16);
		d[off + 3] = (byte) (v >> 24);
	}

	static String GetStr(byte[] d, int off, int max)
	{
		int end = off;
		while (end < d.length && end < off + max && d[end] != 0)
			end++;
		return off < d.length ? new String(d, off, end - off, StandardCharsets.UTF_8) : "";
	}

	static void PutStr(byte[] d, int off, int max, String s)
	{
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(b, 0, d, off, Math.min(b.length, max - 1));
	}

	static byte[] IntReply(int ch, int v)
	{
		byte[] r = new byte[8];
		PutInt(r, 0, ch);
		PutInt(r, 4, v);
		return r;
	}

	/**
	 * STimeDay: year u16 @0, month @2, day @3, weekday @4, hour @5, minute @6, second @7, in the
	 * device's wall-clock time (this JVM's time zone).
	 */
	static byte[] TimeDay(long ms)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		byte[] t = new byte[8];
		t[0] = (byte) c.get(Calendar.YEAR);
		t[1] = (byte) (c.get(Calendar.YEAR) >> 8);
		t[2] = (byte) (c.get(Calendar.MONTH) + 1);
		t[3] = (byte) c.get(Calendar.DAY_OF_MONTH);
		t[4] = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
		t[5] = (byte) c.get(Calendar.HOUR_OF_DAY);
		t[6] = (byte) c.get(Calendar.MINUTE);
		t[7] = (byte) c.get(Calendar.SECOND);
		return t;
	}

	/** A comparable key of an STimeDay's fields (weekday ignored). */
	static long TimeKey(byte[] d, int off)
	{
		long year = (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8;
		return ((((year * 100 + d[off + 2]) * 100 + d[off + 3]) * 100 + d[off + 5]) * 100 + d[off + 6]) * 100 + d[off + 7];
	}

	// ---------------------------------------------------------------- one app connection

	private final class Chan
	{
		boolean _Video, _Audio, _Paused;
		int _Frame, _FrameNo, _AudioNo;
		Event _Playback;
		int _ControlCh;
	}

	private final class Session extends Thread
	{
		final Socket _Socket;
		final DataOutputStream _Out;
		final long _Start = System.currentTimeMillis();
		final Map<Integer, Chan> _Chans = new HashMap<Integer, Chan>();
		final Map<Integer, Chan> _PendingPlayback = new HashMap<Integer, Chan>();
		volatile Device _Device;
		volatile boolean _Open = true;
		int _NextPlaybackCh = 10;

		Session(Socket socket) throws IOException
		{
			super("CameraStandIn session");
			setDaemon(true);
			_Socket = socket;
			_Socket.setTcpNoDelay(true);
			_Out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		void Close()
		{
			_Open = false;
			try
			{
				_Socket.close();
			}
			catch (IOException e)
			{
			}
		}

		void Send(int type, int ch, int arg, byte[] data)
		{
			try
			{
				synchronized (_Out)
				{
					_Out.writeInt(type);
					_Out.writeInt(ch);
					_Out.writeInt(arg);
					_Out.writeInt(data == null ? 0 : data.length);
					if (data != null)
						_Out.write(data);
					_Out.flush();
				}
			}
			catch (IOException e)
			{
				Close();
			}
		}

		@Override
		public void run()
		{
			try
			{
				DataInputStream in = new DataInputStream(new BufferedInputStream(_Socket.getInputStream()));
				while (_Open)
				{
					int type = in.readInt();
					int ch = in.readInt();
					int arg = in.readInt();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if (type == MSG_HELLO)
					{
						_Device = _Devices.get(new String(data, StandardCharsets.UTF_8));
						Send(MSG_HELLO, 0, _Device != null ? 0 : -90, null);
						if (_Device == null)
							break;
						StartStreamer();
					}
					else if (_Device != null)
					{
						OnMessage(type, ch, arg, data);
					}
				}
			}
			catch (IOException e)
			{
			}
			Close();
			synchronized (_Sessions)
			{
				_Sessions.remove(this);
			}
		}

		private void OnMessage(int type, int ch, int arg, byte[] data)
		{
			Device d = _Device;
			switch (type)
			{
				case MSG_AV_START:
				{
					int zero = 0;
					while (zero < data.length && data[zero] != 0)
						zero++;
					String pwd = zero < data.length ? new String(data, zero + 1, data.length - zero - 1, StandardCharsets.UTF_8) : "";
					if (!pwd.equals(d._Password))
					{
						Send(MSG_AV_START, ch, -20009, null);
						break;
					}
					synchronized (this)
					{
						Chan c = _PendingPlayback.remove(ch);
						_Chans.put(ch, c != null ? c : new Chan());
					}
					Send(MSG_AV_START, ch, 0, null);
					break;
				}
				case MSG_AV_STOP:
					synchronized (this)
					{
						_Chans.remove(ch);
					}
					break;
				case MSG_IOCTRL:
				{
					byte[] reply;
					synchronized (d)
					{
						reply = OnIOCtrl(d, ch, arg, data);
					}
					if (reply != null)
						Send(MSG_IOCTRL, ch, arg + 1, reply);
					break;
				}
				case MSG_TALK_AUDIO:
					synchronized (d)
					{
						d._TalkBytes += Math.max(0, data.length - 24);
					}
					break;
				case MSG_SERV_STOP:
					d._Talking = false;
					break;
			}
		}

		private int Online()
		{
			int n = 0;
			synchronized (_Sessions)
			{
				for (Session s : _Sessions)
					if (s._Device == _Device && s._Open)
						n++;
			}
			return n;
		}

		private byte[] FrameInfo(int codec, boolean key, int cam, long ts, int len)
		{
			byte[] p = new byte[24 + len];
			p[0] = (byte) (codec >> 8);
			p[1] = (byte) codec;
			p[2] = (byte) (key ? 1 : 0);
			p[3] = (byte) cam;
			p[4] = (byte) Online();
			p[12] = (byte) (ts >> 24);
			p[13] = (byte) (ts >> 16);
			p[14] = (byte) (ts >> 8);
			p[15] = (byte) ts;
			return p;
		}

		/**
		 * Every 100 ms: the next clip frame on each channel with video on (looping) or playing
		 * back (once, then the end notice), and a PCM frame on each channel with audio on.
		 */
		private void StartStreamer()
		{
			Thread t = new Thread("CameraStandIn streamer")
			{
				@Override
				public void run()
				{
					long next = System.currentTimeMillis();
					while (_Open && _Running)
					{
						next += FRAME_MS;
						long wait = next - System.currentTimeMillis();
						if (wait > 0)
						{
							try
							{
								Thread.sleep(wait);
							}
							catch (InterruptedException e)
							{
								return;
							}
						}
						Tick();
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}

		private void Tick()
		{
			long ts = System.currentTimeMillis() - _Start;
			ArrayList<Object[]> out = new ArrayList<Object[]>();
			synchronized (this)
			{
				for (Map.Entry<Integer, Chan> e : _Chans.entrySet())
				{
					int ch = e.getKey();
					Chan c = e.getValue();
					if (c._Playback != null)
					{
						if (c._Paused || c._Frame > _Frames.size())
							continue;
						if (c._Frame == _Frames.size())
						{
							byte[] end = new byte[8];
							PutInt(end, 0, 7);
							PutInt(end, 4, ch);
							out.add(new Object[] { MSG_IOCTRL, c._ControlCh, 795, end });
							c._Frame++;
							continue;
						}
					}
					if (c._Video || c._Playback != null)
					{
						int i = c._Frame++ % _Frames.size();
						byte[] f = _Frames.get(i);
						byte[] p = FrameInfo(_Codec, _Keys.get(i), c._Playback != null ? c._Playback._Ch : ch, c._Playback != null ? i * FRAME_MS : ts, f.length);
						System.arraycopy(f, 0, p, 24, f.length);
						out.add(new Object[] { MSG_VIDEO, ch, c._FrameNo++, p });
					}
					if (c._Audio || c._Playback != null)
					{
						byte[] p = FrameInfo(AUDIO_CODEC, false, ch, c._Playback != null ? (c._Frame - 1) * FRAME_MS : ts, _Pcm.length);
						System.arraycopy(_Pcm, 0, p, 24, _Pcm.length);
						out.add(new Object[] { MSG_AUDIO, ch, c._AudioNo++, p });
					}
				}
			}
			for (Object[] m : out)
			{
				if ((Integer) m[0] == MSG_VIDEO)
				{
					synchronized (_Device)
					{
						_Device._VideoFrames++;
					}
				}
				Send((Integer) m[0], (Integer) m[1], (Integer) m[2], (byte[]) m[3]);
			}
		}

		private Event FindEvent(Device d, byte[] data, int off)
		{
			if (data.length < off + 8)
				return null;
			long key = TimeKey(data, off);
			for (Event e : d._Events)
				if (TimeKey(TimeDay(e._Time), 0) == key)
					return e;
			return null;
		}

		/**
		 * One IOCTRL command (called holding the device); returns the reply payload for type + 1,
		 * or null for the fire-and-forget commands.
		 */
		private byte[] OnIOCtrl(Device d, int ch, int type, byte[] data)
		{
			byte[] r;
			switch (type)
			{
				// ------------------------------------------------ streams, talk-back, keep-alive
				case 511:
				case 768:
				case 769:
					synchronized (this)
					{
						Chan c = _Chans.get(ch);
						if (c != null && type == 511)
						{
							c._Video = true;
							c._Frame = 0;
						}
						if (c != null && type != 511)
							c._Audio = type == 768;
					}
					return null;
				case 848:
					d._Talking = true;
					Send(MSG_SERV_CONNECT, GetInt(data, 0), 0, null);
					return null;
				case 849:
					d._Talking = false;
					return null;
				case 1096:
				case 4098:
				case 4140:
				case 4142:
					return null;
				case 4097:
					d._LastPtz = Arrays.copyOf(data, 6);
					return null;
				case 4152:
					d._ArmSchedule = data.clone();
					return null;

				// ------------------------------------------------ session and device information
				case 808:
					return IntReply(_Channels, 0);
				case 1127:
					return new byte[4];
				case 816:
					r = new byte[64];
					PutStr(r, 0, 16, "IPCAM-SI");
					PutStr(r, 16, 16, "StandIn");
					PutInt(r, 32, d._FwVersion);
					PutInt(r, 36, 0x01000001);
					PutInt(r, 40, 30436);
					PutInt(r, 44, 28127);
					return r;
				case 1082:
					r = new byte[64];
					PutStr(r, 4, 16, "127.0.0.1");
					PutStr(r, 20, 16, "127.0.0.1");
					PutStr(r, 36, 16, "255.0.0.0");
					return r;
				case 4144:
					r = new byte[90];
					for (int i = 0; i < 4; i++)
						PutStr(r, i * 20, 20, i < _Channels ? "1.0." + (d._FwVersion & 0xFF) : "");
					PutStr(r, 80, 10, "1.0");
					return r;
				case 4106:
					r = new byte[24];
					r[0] = data.length > 14 ? data[14] : 0;
					r[1] = 2;
					r[2] = 85;
					r[14] = r[0];
					return r;

				// ------------------------------------------------ firmware
				case 1030:
					r = new byte[12];
					r[0] = data.length > 4 ? data[4] : 0;
					PutInt(r, 4, d._FwVersion);
					PutInt(r, 8, 0x01000001);
					return r;
				case 1032:
					d._FwUpdateRequests++;
					if (d._FwUpdateSilent)
						return null;
					r = new byte[8];
					PutInt(r, 0, 1);
					return r;
				case 4138:
					return d._FwUpdateAvailable ? new byte[] { 1, 0, 0, 0, 1 } : new byte[5];
				case 4136:
					Send(MSG_IOCTRL, ch, 4137, new byte[] { 1, 50, 0, 0, 1, 0, 1 });
					d._FwUpdateAvailable = false;
					d._FwVersion++;
					return new byte[] { 1, 100, 1, 1, 1, 1, 2 };

				// ------------------------------------------------ Wi-Fi, password, storage, time
				case 832:
					r = new byte[4 + d._Wifi.size() * 36];
					PutInt(r, 0, d._Wifi.size());
					for (int i = 0; i < d._Wifi.size(); i++)
					{
						Ap ap = d._Wifi.get(i);
						int off = 4 + i * 36;
						PutStr(r, off, 32, ap._SSID);
						r[off + 32] = ap._Mode;
						r[off + 33] = ap._Enc;
						r[off + 34] = ap._Signal;
						r[off + 35] = ap._Status;
					}
					return r;
				case 834:
				{
					String ssid = GetStr(data, 0, 32);
					Ap found = null;
					for (Ap ap : d._Wifi)
					{
						ap._Status = 0;
						if (ap._SSID.equals(ssid))
							found = ap;
					}
					if (found == null)
						d._Wifi.add(found = new Ap(ssid, 1, 1, 60, 0));
					found._Status = 1;
					if (data.length > 65)
					{
						found._Mode = data[64];
						found._Enc = data[65];
					}
					return new byte[4];
				}
				case 818:
					d._Password = GetStr(data, 32, 32);
					return new byte[4];
				case 4188:
					return new byte[] { (byte) d._SDStatus, (byte) d._SDNeedFormat, 0, 0 };
				case 896:
					d._SDNeedFormat = 0;
					d._Events.clear();
					r = new byte[8];
					r[5] = 1;
					return r;
				case 928:
				case 944:
					if (type == 944)
					{
						d._TimeZoneSupport = GetInt(data, 4);
						d._GMTDiff = GetInt(data, 8);
						d._TimeZone = GetStr(data, 12, 256);
					}
					r = new byte[268];
					PutInt(r, 0, 268);
					PutInt(r, 4, d._TimeZoneSupport);
					PutInt(r, 8, d._GMTDiff);
					PutStr(r, 12, 256, d._TimeZone);
					return r;
				case 4186:
					return IntReply(d.Value("daylight", 0, 0), 0);
				case 4184:
					return IntReply(d.Set("daylight", 0, GetInt(data, 0)), 0);

				// ------------------------------------------------ settings: int @4 with the channel @0
				case 1066:
					return IntReply(ch, d.Set("resolution", ch, GetInt(data, 4)));
				case 1068:
					r = IntReply(ch, 0);
					r[5] = (byte) d.Value("resolution", ch, 1);
					return r;
				case 800:
					d.Set("quality", ch, data.length > 4 ? data[4] : 0);
					return new byte[8];
				case 802:
					r = IntReply(ch, 0);
					r[4] = (byte) d.Value("quality", ch, 3);
					return r;
				case 880:
				case 882:
					if (type == 880)
						d.Set("flip", ch, data.length > 4 ? data[4] : 0);
					r = IntReply(ch, 0);
					r[5] = (byte) d.Value("flip", ch, 0);
					return r;
				case 864:
					d.Set("environment", ch, data.length > 4 ? data[4] : 0);
					return IntReply(ch, 0);
				case 866:
					r = IntReply(ch, 0);
					r[4] = (byte) d.Value("environment", ch, 0);
					return r;
				case 804:
					d.Set("motion", ch, GetInt(data, 4));
					return new byte[8];
				case 806:
					return IntReply(ch, d.Value("motion", ch, 50));
				case 784:
					d.Set("record", ch, GetInt(data, 4));
					return new byte[8];
				case 786:
					return IntReply(ch, d.Value("record", ch, 1));
				case 1044:
					return IntReply(ch, d.Value("overwrite", ch, 1));
				case 1046:
					return IntReply(ch, d.Set("overwrite", ch, GetInt(data, 4)));
				case 1050:
					return IntReply(ch, d.Value("duration", ch, 1));
				case 1048:
				case 1052:
					return IntReply(ch, d.Set("duration", ch, GetInt(data, 4)));
				case 1058:
					return IntReply(ch, d.Value("recordsetup", ch, 1));
				case 1060:
					return IntReply(ch, d.Set("recordsetup", ch, GetInt(data, 4)));
				case 1064:
					return IntReply(ch, d.Value("brightness", ch, 50));
				case 1062:
					return IntReply(ch, d.Set("brightness", ch, GetInt(data, 4)));
				case 1074:
					return IntReply(ch, d.Value("devalarm", ch, 0));
				case 1072:
					return IntReply(ch, d.Set("devalarm", ch, GetInt(data, 4)));
				case 1090:
					return IntReply(ch, d.Value("buzzer", ch, 0));
				case 1088:
					return IntReply(ch, d.Set("buzzer", ch, GetInt(data, 4)));
				case 1078:
					return IntReply(ch, d.Value("videoout", ch, 0));
				case 1076:
					return IntReply(ch, d.Set("videoout", ch, GetInt(data, 4)));

				case 4197:
				case 4199:
				case 4201:
				case 4203:
				{
					String key = type < 4200 ? "mdstatus" : "pirstatus";
					if (type == 4197 || type == 4201)
						d.Set(key, ch, GetInt(data, 4));
					return IntReply(ch, d.Value(key, ch, 1));
				}
				case 4190:
					d.Set("recaudio", ch, data.length > 4 ? data[4] : 0);
					return new byte[] { (byte) d.Value("recaudio", ch, 0), 0, 0, 0 };
				case 4192:
					return new byte[] { (byte) d.Value("recaudio", ch, 0), 0, 0, 0 };
				case 4132:
					d._RecTime = Arrays.copyOf(data, 4);
					return d._RecTime.clone();
				case 4134:
					return d._RecTime.clone();
				case 4164:
				{
					long v = 0;
					for (int i = 7; i >= 0; i--)
						v = v << 8 | (i < data.length ? data[i] & 0xFF : 0);
					d._PlaybackCBR = v;
					return new byte[4];
				}
				case 4166:
					r = new byte[8];
					for (int i = 0; i < 8; i++)
						r[i] = (byte) (d._PlaybackCBR >> (8 * i));
					return r;

				// ------------------------------------------------ schedules, pairing, battery
				case 4128:
				case 4130:
				{
					int cam = data.length > 0 ? data[0] : 0;
					if (type == 4128)
						d._PirSchedules.put(cam, Arrays.copyOf(data, 36));
					r = d._PirSchedules.get(cam);
					if (r == null)
					{
						r = new byte[36];
						r[0] = (byte) cam;
						for (int i = 0; i < 7; i++)
						{
							r[1 + i] = 1;
							r[8 + i] = 8;
							r[22 + i] = 18;
						}
					}
					return r.clone();
				}
				case 4154:
					return d._ArmSchedule.clone();
				case 4168:
				case 4170:
				{
					int idx = data.length > 0 ? data[0] : 0;
					if (type == 4168)
						d._WeekSchedules.put(idx, Arrays.copyOfRange(data, 1, 8));
					byte[] s = d._WeekSchedules.get(idx);
					r = new byte[8];
					r[0] = (byte) idx;
					for (int i = 0; i < 7; i++)
						r[1 + i] = s != null ? s[i] : 1;
					return r;
				}
				case 4146:
				case 4148:
				case 4150:
				{
					int cam = data.length > 0 ? data[0] : 0;
					if (type != 4148 && cam >= 0 && cam < d._Paired.length)
						d._Paired[cam] = type == 4146;
					r = new byte[64];
					for (int i = 0; i < d._Paired.length; i++)
						r[i] = (byte) (d._Paired[i] ? 1 : 0);
					return r;
				}

				// ------------------------------------------------ light, alarm, PIR (LiveView)
				case 1106:
					return new byte[] { (byte) ch, (byte) d.Value("alarm.switch", ch, 0), (byte) d.Value("alarm", ch, 0), 0 };
				case 1108:
					d.Set("alarm.switch", ch, data.length > 1 ? data[1] : 0);
					d.Set("alarm", ch, data.length > 2 ? data[2] : 0);
					return new byte[4];
				case 1114:
					return new byte[] { (byte) ch, (byte) d.Value("pir", ch, 1), 0, 0 };
				case 1118:
					return new byte[] { (byte) ch, 1, 0, 0 };
				case 1120:
					return new byte[] { (byte) ch, (byte) d.Value("light.switch", ch, 0), (byte) d.Value("light", ch, 0), 0 };
				case 1122:
					d.Set("light.switch", ch, data.length > 1 ? data[1] : 0);
					d.Set("light", ch, data.length > 2 ? data[2] : 0);
					return new byte[4];
				case 1793:
				case 1795:
				{
					int cam = type == 1793 ? (data.length > 0 ? data[0] : 0) : GetInt(data, 0);
					if (type == 1795)
						d.Set("rdilight", cam, GetInt(data, 4));
					r = IntReply(cam, d.Value("rdilight", cam, 0));
					if (type == 1793)
						return r;
					Send(MSG_IOCTRL, ch, 1794, r);
					return new byte[4];
				}

				// ------------------------------------------------ events and playback
				case 792:
					return EventList(d, ch, data);
				case 794:
					return Playback(d, ch, data);
				case 4194:
					synchronized (this)
					{
						for (Chan c : _Chans.values())
							if (c._Playback != null && c._Frame <= _Frames.size())
								return new byte[] { 1, 0, 0, 0 };
					}
					return new byte[4];

				// ------------------------------------------------ sensors, rooms, scenes
				case 1536:
					return SensorList(16 + 48 * d._SensorList.size(), d._SensorList, d._SensorList.size());
				case 1538:
				{
					int id = d._NextId++;
					d._SensorList.add(Device.Sensor(id, "Sensor " + id, 1, 100));
					return IntReply(id, 0);
				}
				case 1540:
					if (data.length >= 52)
						for (int i = 0; i < d._SensorList.size(); i++)
							if (GetInt(d._SensorList.get(i), 0) == GetInt(data, 4))
								d._SensorList.set(i, Arrays.copyOfRange(data, 4, 52));
					return new byte[4];
				case 1542:
					for (int i = d._SensorList.size() - 1; i >= 0; i--)
						if (GetInt(d._SensorList.get(i), 0) == GetInt(data, 4))
							d._SensorList.remove(i);
					return new byte[4];
				case 1548:
				{
					// at most 10 rooms a packet; all but the last go out as pushes
					int total = d._Rooms.size();
					for (int first = 0; ; first += 10)
					{
						int count = Math.min(10, total - first);
						r = new byte[16 + 200 * Math.max(count, 0)];
						PutInt(r, 4, total);
						PutInt(r, 12, Math.max(count, 0));
						for (int i = 0; i < count; i++)
						{
							Room room = d._Rooms.get(first + i);
							int off = 16 + i * 200;
							PutInt(r, off, room._Id);
							PutStr(r, off + 4, 64, room._Name);
							PutInt(r, off + 68, room._Sensors.size());
							for (int j = 0; j < room._Sensors.size() && j < 32; j++)
								PutInt(r, off + 72 + j * 4, room._Sensors.get(j));
						}
						if (first + 10 >= total)
							return r;
						Send(MSG_IOCTRL, ch, 1549, r);
					}
				}
				case 1550:
				{
					Room room = new Room();
					room._Id = d._NextId++;
					room._Name = GetStr(data, 4, 256);
					d._Rooms.add(room);
					return IntReply(room._Id, 0);
				}
				case 1552:
					for (Room room : d._Rooms)
					{
						if (room._Id == GetInt(data, 4))
						{
							room._Name = GetStr(data, 8, 64);
							room._Sensors.clear();
							for (int j = 0; j < GetInt(data, 72) && j < 32; j++)
								room._Sensors.add(GetInt(data, 76 + j * 4));
						}
					}
					return new byte[4];
				case 1554:
					for (int i = d._Rooms.size() - 1; i >= 0; i--)
						if (d._Rooms.get(i)._Id == GetInt(data, 4))
							d._Rooms.remove(i);
					return new byte[4];
				case 1560:
					r = new byte[16 + 68 * d._Scenes.size()];
					PutInt(r, 0, d._SelectedScene);
					PutInt(r, 4, d._Scenes.size());
					PutInt(r, 12, d._Scenes.size());
					for (int i = 0; i < d._Scenes.size(); i++)
					{
						PutInt(r, 16 + i * 68, d._Scenes.get(i)._Id);
						PutStr(r, 20 + i * 68, 64, d._Scenes.get(i)._Name);
					}
					return r;
				case 1562:
				{
					Scene scene = new Scene();
					scene._Id = d._NextId++;
					scene._Name = GetStr(data, 4, 256);
					d._Scenes.add(scene);
					return IntReply(scene._Id, 0);
				}
				case 1564:
					for (Scene scene : d._Scenes)
						if (scene._Id == GetInt(data, 4))
							return SensorList(16 + 48 * scene._Sensors.size(), scene._Sensors, scene._Sensors.size());
					return SensorList(16, new ArrayList<byte[]>(), 0);
				case 1566:
					for (Scene scene : d._Scenes)
						if (scene._Id == GetInt(data, 0))
							scene._Name = GetStr(data, 4, 256);
					return new byte[4];
				case 1568:
					for (Scene scene : d._Scenes)
					{
						if (scene._Id == GetInt(data, 4))
						{
							scene._Sensors.clear();
							for (int i = 0; i < GetInt(data, 8) && 24 + (i + 1) * 48 <= data.length; i++)
								scene._Sensors.add(Arrays.copyOfRange(data, 24 + i * 48, 24 + (i + 1) * 48));
						}
					}
					return new byte[4];
				case 1570:
					for (int i = d._Scenes.size() - 1; i >= 0; i--)
						if (d._Scenes.get(i)._Id == GetInt(data, 4))
							d._Scenes.remove(i);
					return new byte[4];
			}
			// anything else: an empty reply, so a waiting caller does not time out
			return new byte[4];
		}

		private byte[] SensorList(int size, List<byte[]> sensors, int count)
		{
			byte[] r = new byte[size];
			PutInt(r, 4, count);
			PutInt(r, 12, count);
			for (int i = 0; i < count; i++)
				System.arraycopy(sensors.get(i), 0, r, 16 + i * 48, 48);
			return r;
		}

		/**
		 * 792 (channel int @0, 255 = all; STimeDay start @4, end @12) -> 793: total BE @4, index
		 * @8, endflag @9 (1 = last), count @10, 12-byte records from @12 (STimeDay, event @8,
		 * status @9, channel + 1 @10), oldest first. A page holds up to 160 events, sent in packets
		 * of up to 80 (the count is a signed byte); all but the last are sent from here.
		 */
		private byte[] EventList(Device d, int ch, byte[] data)
		{
			int want = GetInt(data, 0);
			long from = data.length >= 12 ? TimeKey(data, 4) : 0;
			long to = data.length >= 20 ? TimeKey(data, 12) : Long.MAX_VALUE;
			ArrayList<Event> hits = new ArrayList<Event>();
			for (Event e : d._Events)
			{
				long key = TimeKey(TimeDay(e._Time), 0);
				if ((want == 255 || want < 0 || want == e._Ch) && key >= from && key <= to)
					hits.add(e);
			}
			hits.sort((a, b) -> Long.compare(a._Time, b._Time));
			int total = Math.min(hits.size(), 160);
			for (int index = 0, first = 0; ; index++, first += 80)
			{
				int count = Math.min(total - first, 80);
				byte[] r = new byte[12 + count * 12];
				r[4] = (byte) (total >> 24);
				r[5] = (byte) (total >> 16);
				r[6] = (byte) (total >> 8);
				r[7] = (byte) total;
				r[8] = (byte) index;
				r[10] = (byte) count;
				for (int i = 0; i < count; i++)
				{
					Event e = hits.get(first + i);
					System.arraycopy(TimeDay(e._Time), 0, r, 12 + i * 12, 8);
					r[12 + i * 12 + 8] = 1;
					r[12 + i * 12 + 10] = (byte) (e._Ch + 1);
				}
				if (first + count >= total)
				{
					r[9] = 1;
					return r;
				}
				Send(MSG_IOCTRL, ch, 793, r);
			}
		}

		/**
		 * 794: field0 @0, command @4 (16 start, 0 pause/resume, 1 stop, 8 delete, 17 delete FW2),
		 * param @8, STimeDay of the event @12.
		 */
		private byte[] Playback(Device d, int ch, byte[] data)
		{
			int command = GetInt(data, 4);
			byte[] r = new byte[12];
			PutInt(r, 0, command);
			switch (command)
			{
				case 16:
				{
					Event e = FindEvent(d, data, 12);
					if (e == null)
					{
						PutInt(r, 4, -1);
						return r;
					}
					Chan c = new Chan();
					c._Playback = e;
					c._ControlCh = ch;
					synchronized (this)
					{
						int pch = _NextPlaybackCh++;
						_PendingPlayback.put(pch, c);
						PutInt(r, 4, pch);
					}
					PutInt(r, 8, _Frames.size() * FRAME_MS);
					return r;
				}
				case 0:
				case 1:
					synchronized (this)
					{
						for (Chan c : _Chans.values())
						{
							if (c._Playback == null)
								continue;
							if (command == 0)
								c._Paused = !c._Paused;
							else
								c._Frame = _Frames.size() + 1;
						}
						if (command == 1)
							_PendingPlayback.clear();
					}
					// no channel here, so a late copy of this reply can't be taken for a start's
					PutInt(r, 4, -1);
					return r;
				case 8:
				case 17:
				{
					Event e = FindEvent(d, data, 12);
					if (e != null)
						d._Events.remove(e);
					PutInt(r, 4, e != null ? 0 : -1);
					r[8] = (byte) (command == 17 && e != null ? 1 : 0);
					return r;
				}
			}
			return r;
		}
	}
}

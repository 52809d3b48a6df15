package standin.wifi;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Wi-Fi provisioning device stand-in: a camera waiting to be told its Wi-Fi network, for
 * SmartLink and JoyLink, because no such device can be had here. It listens on 127.0.0.1:8300
 * (where SmartLink sends once its broadcast address is set to 127.0.0.1), decodes SmartLink's
 * packet-length code (RC4 key "Key", CRC-8 poly 0x1D) into SSID, password and IP, then
 * acknowledges as the device does after joining: "OK" to the phone's UDP 8208, or a connection
 * to its TCP 8209 (it sends its name, reads the phone's "ok"). With decode off it acknowledges at
 * the first packet. acknowledge() alone answers at once (JoyLink: its library stand-in sends
 * nothing to decode). It stops after acknowledging, on stop(), or after 30 s without packets.
 *
 * Usage: java -cp <classes> standin.wifi.ProvisioningDevice [tcp]
 */
public class ProvisioningDevice
{
	private static final int LISTEN_PORT = 8300;
	private static final int PHONE_UDP_PORT = 8208;
	private static final int PHONE_TCP_PORT = 8209;

	private final DatagramSocket _Socket;
	private final int[] _Key = KeyStream("Key");
	private volatile String _SSID, _Password, _PhoneReply;
	private volatile int _IP;
	private volatile boolean _Acknowledged;

	private ProvisioningDevice(final boolean tcp, final boolean decode) throws IOException
	{
		_Socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), LISTEN_PORT));
		_Socket.setSoTimeout(30000);
		new Thread(() -> Run(tcp, decode), "ProvisioningDevice").start();
	}

	public static ProvisioningDevice start(boolean tcp, boolean decode) throws IOException
	{
		return new ProvisioningDevice(tcp, decode);
	}

	public String getSsid()
	{
		return _SSID;
	}

	public String getPassword()
	{
		return _Password;
	}

	public int getIp()
	{
		return _IP;
	}

	/** What the phone answered over TCP ("ok"), or null. */
	public String getPhoneReply()
	{
		return _PhoneReply;
	}

	public boolean isAcknowledged()
	{
		return _Acknowledged;
	}

	public void stop()
	{
		_Socket.close();
	}

	/** "OK" to the phone's UDP 8208, or over TCP 8209 (tried for 5 s); returns the TCP reply. */
	public static String acknowledge(InetAddress phone, boolean tcp, String text) throws IOException
	{
		byte[] data = text.getBytes(StandardCharsets.US_ASCII);
		if (!tcp)
		{
			try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
			{
				s.send(new DatagramPacket(data, data.length, phone, PHONE_UDP_PORT));
			}
			return null;
		}
		for (int i = 0; ; i++)
		{
			try (Socket s = new Socket(phone, PHONE_TCP_PORT))
			{
				s.setSoTimeout(5000);
				s.getOutputStream().write(data);
				byte[] reply = new byte[16];
				InputStream in = s.getInputStream();
				int n = in.read(reply);
				return n > 0 ? new String(reply, 0, n, StandardCharsets.US_ASCII) : "";
			}
			catch (IOException e)
			{
				if (i >= 50)
					throw e;
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ie)
				{
					throw e;
				}
			}
		}
	}

	private void Run(boolean tcp, boolean decode)
	{
		int[] cmd1 = new int[7];
		int[] cmd2 = null;
		boolean[] have1 = new boolean[7];
		boolean[] have2 = null;
		int state = 0, seq = -1;
		DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
		try (DatagramSocket socket = _Socket)
		{
			while (true)
			{
				p.setLength(1024);
				socket.receive(p);
				int len = p.getLength();
				boolean done = !decode;
				if (len >= 257)
				{
					seq = (len - 257) ^ _Key[0];
					// commands in turn: "iot" (seq j), lengths and IP (2j+1), SSID + password (4j+2)
					if (state == 0 && seq % 2 == 1 && seq >= 5)
						state = 1;
					else if (state == 1 && seq % 4 == 2)
						state = 2;
				}
				else if (seq >= 0)
				{
					if (state == 1 && seq % 2 == 1 && (seq - 1) / 2 < 7)
					{
						int j = (seq - 1) / 2;
						cmd1[j] = ((len - 1) ^ _Key[j]) & 0xFF;
						have1[j] = true;
					}
					else if (state == 2 && seq % 4 == 2 && All(have1) && Crc(cmd1, 6) == cmd1[6])
					{
						if (cmd2 == null)
						{
							cmd2 = new int[cmd1[0] + cmd1[1] + 1];
							have2 = new boolean[cmd2.length];
						}
						int j = (seq - 2) / 4;
						if (j < cmd2.length)
						{
							cmd2[j] = ((len - 1) ^ _Key[j]) & 0xFF;
							have2[j] = true;
						}
						if (All(have2) && Crc(cmd2, cmd2.length - 1) == cmd2[cmd2.length - 1])
						{
							byte[] text = new byte[cmd2.length - 1];
							for (int i = 0; i < text.length; i++)
								text[i] = (byte) cmd2[i];
							_SSID = new String(text, 0, cmd1[0], StandardCharsets.UTF_8);
							_Password = new String(text, cmd1[0], cmd1[1], StandardCharsets.UTF_8);
							_IP = cmd1[2] | cmd1[3] << 8 | cmd1[4] << 16 | cmd1[5] << 24;
							done = true;
						}
					}
					seq = -1;
				}
				if (done)
				{
					_PhoneReply = acknowledge(p.getAddress(), tcp, tcp ? "IPCAM-SI" : "OK");
					_Acknowledged = true;
					return;
				}
			}
		}
		catch (IOException e)
		{
			// stopped, or no packets for 30 s
		}
	}

	private static boolean All(boolean[] have)
	{
		for (boolean h : have)
			if (!h)
				return false;
		return true;
	}

	/** CRC-8, poly 0x1D, MSB first, init 0, over the first n values. */
	private static int Crc(int[] data, int n)
	{
		int crc = 0;
		for (int k = 0; k < n; k++)
		{
			crc ^= data[k];
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x1D) & 0xFF : (crc << 1) & 0xFF;
		}
		return crc;
	}

	/** RC4's first 256 keystream bytes for the key. */
	private static int[] KeyStream(String key)
	{
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++)
		{
			j = (j + s[i] + key.charAt(i % key.length())) % 256;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		int[] ks = new int[256];
		for (int k = 0, i = 0, j = 0; k < 256; k++)
		{
			i = (i + 1) % 256;
			j = (j + s[i]) % 256;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			ks[k] = s[(s[i] + s[j]) % 256];
		}
		return ks;
	}

	public static void main(String[] args) throws Exception
	{
		ProvisioningDevice d = start(args.length > 0 && args[0].equals("tcp"), true);
		System.out.println("ProvisioningDevice listening on 127.0.0.1:" + LISTEN_PORT);
		while (!d.isAcknowledged() && !d._Socket.isClosed())
			Thread.sleep(200);
		System.out.println("SSID " + d.getSsid() + ", password " + d.getPassword());
	}
}

package standin.stream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream device stand-in: a device that sends an H.264 Annex-B elementary stream over TCP, for
 * MetaClient's StreamZeroBufClientTunnel (serve: it listens on 127.0.0.1 and streams to whoever
 * connects first) and StreamServerTunnel (push: it connects to the phone's stream server), because no
 * such device can be had here. It sends clip.h264 from stubs/media (-Dstandin.camera.media, as
 * the camera stand-in) one access unit per write (split at the clip's access unit delimiters),
 * 100 ms apart, looping over the clip until it has sent the given number, then closes the
 * connection.
 *
 * Usage: java -cp <classes> standin.stream.AnnexBStreamer serve <port> <units>
 *        java -cp <classes> standin.stream.AnnexBStreamer push <host> <port> <units>
 */
public class AnnexBStreamer
{
	private final ServerSocket _Server;

	private AnnexBStreamer(ServerSocket server)
	{
		_Server = server;
	}

	/**
	 * Listens on 127.0.0.1:port (0: a free port), streams to the first connection, then closes;
	 * it also closes when nobody connects within 30 s.
	 */
	public static AnnexBStreamer serve(int port, final int count) throws IOException
	{
		final AnnexBStreamer s = new AnnexBStreamer(new ServerSocket(port, 1, InetAddress.getLoopbackAddress()));
		s._Server.setSoTimeout(30000);
		Thread t = new Thread(() -> {
			try (ServerSocket server = s._Server; Socket client = server.accept())
			{
				send(client, count);
			}
			catch (IOException e)
			{
				// stopped, nobody came, or the client left
			}
		}, "AnnexBStreamer serve");
		t.start();
		return s;
	}

	/** Connects to host:port and streams (in the calling thread). */
	public static void push(String host, int port, int count) throws IOException
	{
		try (Socket socket = new Socket(host, port))
		{
			send(socket, count);
		}
	}

	public int getPort()
	{
		return _Server.getLocalPort();
	}

	public void stop() throws IOException
	{
		_Server.close();
	}

	private static void send(Socket socket, int count) throws IOException
	{
		OutputStream out = socket.getOutputStream();
		List<byte[]> units = units();
		try
		{
			for (int n = 0; n < count; n++)
			{
				out.write(units.get(n % units.size()));
				out.flush();
				Thread.sleep(100);
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** The clip cut before every access unit delimiter (00 00 00 01 09). */
	public static List<byte[]> units() throws IOException
	{
		byte[] clip = Files.readAllBytes(Paths.get(System.getProperty("standin.camera.media", "stubs/media"), "clip.h264"));
		List<byte[]> units = new ArrayList<byte[]>();
		int start = 0;
		for (int i = 1; i + 4 < clip.length; i++)
		{
			if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 0 && clip[i + 3] == 1 && clip[i + 4] == 9)
			{
				units.add(java.util.Arrays.copyOfRange(clip, start, i));
				start = i;
			}
		}
		units.add(java.util.Arrays.copyOfRange(clip, start, clip.length));
		return units;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length >= 3 && args[0].equals("serve"))
		{
			AnnexBStreamer s = serve(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
			System.out.println("AnnexBStreamer serving on 127.0.0.1:" + s.getPort());
		}
		else if (args.length >= 4 && args[0].equals("push"))
		{
			push(args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
		}
		else
		{
			System.err.println("usage: AnnexBStreamer serve <port> <units> | push <host> <port> <units>");
		}
	}
}

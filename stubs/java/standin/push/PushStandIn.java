package standin.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Push server stand-in: plays the servers the app's push code talks to (the IOTC TPNS apns.php,
 * the Mars and JPush TPNS, the relay's pushmsg), because the real ones can't be reached here.
 * HTTP on 127.0.0.1 only; it keeps what it is told.
 *
 * Usage:
 *   java -cp <classes> standin.push.PushStandIn [port]      (default 8900; prints the settings)
 * and start the app with the settings it prints (-Dpush.host=127.0.0.1 -Dpush.tpns.url=... etc.).
 * In the same JVM: PushStandIn s = PushStandIn.start(0); s.getPort(); s.waitFor(...); s.devices(uid).
 *
 * Requests (a missing field gets 400 "fail"; the app's clients take that as a failure):
 *   GET  /tpns/apns.php?cmd=reg_client&token&appid&udid&...   "success"
 *   GET  /tpns/apns.php?cmd=reg_mapping&appid&uid&udid&interval  "success"; uid mapped to udid
 *   GET  /tpns/apns.php?cmd=unreg_mapping&appid&uid&udid      "success"; mapping removed
 *   POST /tpns/apns.php  {"cmd":"sync",udid,token,appid,os}   "success"
 *   POST /tpns/binddevice?   {udid,appid,token,uuid,interval,os}  "success"; uuid bound to udid
 *   POST /tpns/unbinddevice? {udid,appid,token,uuid,os}        "success"; binding removed
 *        (Mars sends os "android", JPush "jpush")
 *   POST /api/pushmsg?uuid=<uid>    {"uuid":uid,"devices":n}, n = phones mapped or bound to uid
 * Each request is kept as a map of its fields plus "cmd" (waitFor()).
 */
public class PushStandIn
{
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|([^,}\"]+))");
	private static final Map<String, String[]> REQUIRED = new HashMap<String, String[]>();
	static
	{
		REQUIRED.put("reg_client", new String[] { "token", "appid", "udid" });
		REQUIRED.put("reg_mapping", new String[] { "appid", "uid", "udid" });
		REQUIRED.put("unreg_mapping", new String[] { "appid", "uid", "udid" });
		REQUIRED.put("sync", new String[] { "udid", "token", "appid" });
		REQUIRED.put("binddevice", new String[] { "udid", "appid", "token", "uuid" });
		REQUIRED.put("unbinddevice", new String[] { "udid", "appid", "token", "uuid" });
		REQUIRED.put("pushmsg", new String[] { "uuid" });
	}

	private final HttpServer _Server;
	private final List<Map<String, String>> _Requests = new ArrayList<Map<String, String>>();
	private final Map<String, Set<String>> _Devices = new HashMap<String, Set<String>>();

	private PushStandIn(int port) throws IOException
	{
		_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_Server.createContext("/", this::Handle);
	}

	/** Port 0 picks a free port. The server's threads are daemons: it ends with the JVM. */
	public static PushStandIn start(int port) throws Exception
	{
		PushStandIn s = new PushStandIn(port);
		Thread t = new Thread(s._Server::start);
		t.setDaemon(true);
		t.start();
		t.join();
		return s;
	}

	public int getPort()
	{
		return _Server.getAddress().getPort();
	}

	/** The phones (udid) that get pushes for a device UID now. */
	public synchronized Set<String> devices(String uid)
	{
		Set<String> udids = _Devices.get(uid);
		return udids == null ? new TreeSet<String>() : new TreeSet<String>(udids);
	}

	/** The first request with these field/value pairs (e.g. "cmd", "reg_mapping", "uid", U), waiting up to timeoutMs; or null. */
	public synchronized Map<String, String> waitFor(long timeoutMs, String... fieldValues) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			next:
			for (Map<String, String> r : _Requests)
			{
				for (int i = 0; i + 1 < fieldValues.length; i += 2)
					if (!fieldValues[i + 1].equals(r.get(fieldValues[i])))
						continue next;
				return r;
			}
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return null;
			wait(left);
		}
	}

	private void Handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String body;
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> req = Query(exchange.getRequestURI().getRawQuery());
			String posted = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			// the JSON bodies are flat: "key":"text" or "key":number
			for (Matcher m = FIELD.matcher(posted); m.find();)
				req.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).trim());
			if (!path.endsWith("/apns.php"))
				req.put("cmd", path.substring(path.lastIndexOf('/') + 1));
			body = Answer(req);
			if (body == null)
			{
				status = REQUIRED.containsKey(req.get("cmd")) ? 400 : 404;
				body = "fail";
			}
		}
		catch (Exception e)
		{
			status = 400;
			body = "fail";
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody())
		{
			os.write(out);
		}
	}

	private synchronized String Answer(Map<String, String> req)
	{
		String cmd = req.get("cmd");
		String[] required = REQUIRED.get(cmd);
		if (required == null)
			return null;
		for (String key : required)
			if (req.getOrDefault(key, "").isEmpty())
				return null;
		_Requests.add(req);
		notifyAll();
		System.out.println("push stand-in: " + req);
		switch (cmd)
		{
			case "reg_mapping":
				_Devices.computeIfAbsent(req.get("uid"), k -> new TreeSet<String>()).add(req.get("udid"));
				break;
			case "binddevice":
				_Devices.computeIfAbsent(req.get("uuid"), k -> new TreeSet<String>()).add(req.get("udid"));
				break;
			case "unreg_mapping":
				if (_Devices.containsKey(req.get("uid")))
					_Devices.get(req.get("uid")).remove(req.get("udid"));
				break;
			case "unbinddevice":
				if (_Devices.containsKey(req.get("uuid")))
					_Devices.get(req.get("uuid")).remove(req.get("udid"));
				break;
			case "pushmsg":
				return "{\"uuid\":\"" + req.get("uuid") + "\",\"devices\":" + devices(req.get("uuid")).size() + "}";
		}
		return "success";
	}

	private static Map<String, String> Query(String raw)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				if (pair.length() > 0)
					map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	public static void main(String[] args) throws Exception
	{
		PushStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8900);
		String base = "http://127.0.0.1:" + s.getPort();
		System.out.println("push stand-in on " + base + "; settings for the app:");
		System.out.println("  -Dpush.host=127.0.0.1 -Dpush.tpns.url=" + base + "/tpns/apns.php -Dpush.tpns1.url=" + base
				+ "/tpns/apns.php -Dpush.mars.url=" + base + "/tpns -Dpush.jpush.url=" + base + "/tpns -Dpush.pushmsg.url="
				+ base + "/api/pushmsg?uuid=");
		Thread.sleep(Long.MAX_VALUE);
	}
}

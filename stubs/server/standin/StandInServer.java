// Stand-in for the game's servers, which can't be had here (not a rebuild of them): answers on this machine every
// host the app names (stubs/hosts maps them to 127.0.0.1) over HTTP :80 and HTTPS :443 (test key stubs/standin.p12),
// and the UDP services: match-making address check :50010, item server :55554, connection check :50011, relay :51000.
// Each part adds its routes in a class of its own (PARTS); answers are computed from the request and a small state.
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StandInServer {
	static final String[] PARTS = { "Core", "Main", "Action", "Crash", "Realtime", "Tactics", "TacticsBoss", "Puzzle", "Small" };

	private static StandInServer instance;

	private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
	private final Map<Integer, UdpHandler> udp = new ConcurrentHashMap<Integer, UdpHandler>();
	/** small shared state of the routes */
	public final Map<String, Object> state = new ConcurrentHashMap<String, Object>();
	/** every request answered, oldest first */
	public final List<Request> log = new ArrayList<Request>();

	public static synchronized StandInServer start() {
		if (instance == null) {
			StandInServer s = new StandInServer();
			s.builtIn();
			for (String part : PARTS) {
				try {
					((Routes) Class.forName("standin." + part + "Routes").getDeclaredConstructor().newInstance()).register(s);
				} catch (ClassNotFoundException e) {
					// that part has no routes yet
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			s.listen();
			instance = s;
		}
		return instance;
	}

	public void route(String key, Route r) {
		routes.put(key, r);
	}

	public void udp(int port, UdpHandler h) {
		udp.put(port, h);
	}

	/** the requests answered so far whose path ends with the given text */
	public List<Request> requests(String pathEnd) {
		List<Request> found = new ArrayList<Request>();
		synchronized (log) {
			for (Request r : log) {
				if (r.path.endsWith(pathEnd)) found.add(r);
			}
		}
		return found;
	}

	private void builtIn() {
		// match-making: "<localPort>" -> "<port>:<ip>" as this server sees the sender
		udp(50010, (sock, p) -> reply(sock, p, p.getPort() + ":" + p.getAddress().getHostAddress()));
		// item server: grants the use of an item
		udp(55554, (sock, p) -> reply(sock, p, ":ok,:"));
		// connection check
		udp(50011, (sock, p) -> reply(sock, p, "udp_recv_ok"));
		// relay: "<peerIp>_<peerPort>_<payload>" -> "<payload><senderPort>_" to the peer (the sender's port as this server
		// sees it, which the games read after the payload's last field and send back to through the relay)
		udp(51000, (sock, p) -> {
			String s = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			String[] f = s.split("_", 3);
			if (f.length == 3) {
				byte[] b = (f[2] + p.getPort() + "_").getBytes(StandardCharsets.UTF_8);
				sock.send(new DatagramPacket(b, b.length, InetAddress.getByName(f[0]), Integer.parseInt(f[1].trim())));
			}
		});
	}

	public static void reply(DatagramSocket sock, DatagramPacket to, String text) throws Exception {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		sock.send(new DatagramPacket(b, b.length, to.getAddress(), to.getPort()));
	}

	private void listen() {
		// this machine's address to serve on; a developer running tests beside others may take another loopback address
		String addr = System.getProperty("standin.addr", "127.0.0.1");
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(addr, 80), 64);
			http.createContext("/", this::serve);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();

			String store = System.getProperty("javax.net.ssl.trustStore", "stubs/standin.p12");
			char[] pass = "standin".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(addr, 443), 64);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this::serve);
			https.setExecutor(Executors.newCachedThreadPool());
			https.start();
		} catch (java.net.BindException e) {
			// an earlier class loader of this JVM (another Robolectric sandbox) already serves these ports
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (final Map.Entry<Integer, UdpHandler> e : udp.entrySet()) {
			final DatagramSocket sock;
			try {
				sock = new DatagramSocket(new InetSocketAddress(addr, e.getKey()));
			} catch (java.net.SocketException ex) {
				continue;
			}
			Thread t = new Thread(() -> {
				byte[] buf = new byte[65536];
				while (true) {
					try {
						DatagramPacket p = new DatagramPacket(buf, buf.length);
						sock.receive(p);
						e.getValue().handle(sock, p);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}, "standin-udp-" + e.getKey());
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(HttpExchange ex) {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			byte[] body = ex.getRequestBody().readAllBytes();
			Request req = new Request(ex.getRequestMethod(), host, ex.getRequestURI().getPath(),
					ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
			synchronized (log) {
				log.add(req);
				if (log.size() > 5000) log.remove(0);
			}
			Route r = find(host, req.path);
			Reply reply;
			if (r != null) {
				reply = r.handle(req);
			} else if (req.path.matches("(?i).*\\.(png|jpg|jpeg|gif)$")) {
				reply = Reply.png(64, 64, req.path);
			} else {
				reply = Reply.status(404, "not found");
			}
			ex.getResponseHeaders().set("Content-Type", reply.contentType);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	/** exact host+path, then path; then the longest prefix key ("...*"), host-specific first */
	private Route find(String host, String path) {
		Route r = routes.get(host + path);
		if (r == null) r = routes.get(path);
		if (r != null) return r;
		String best = null;
		for (String k : routes.keySet()) {
			if (!k.endsWith("*")) continue;
			String prefix = k.substring(0, k.length() - 1);
			boolean hit = prefix.startsWith("/") ? path.startsWith(prefix) : (host + path).startsWith(prefix);
			if (hit && (best == null || prefix.length() + (prefix.startsWith("/") ? 0 : 1000)
					> best.length() - 1 + (best.startsWith("/") ? 0 : 1000))) {
				best = k;
			}
		}
		return best == null ? null : routes.get(best);
	}
}

// Stand-in for the service's backend (its JSON-over-HTTP services, images, streams and update files),
// which can't be reached from here. Serves http on 127.0.0.1:80 and https on 127.0.0.1:443.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {

	/** The body the service answers on GET /, as in ResolveService.Init.API_RESP. */
	static final String API_RESP = "-*- - ---    *-- -*--    - *- -*- ** * ---*    *-- *- ***    --** -** * *** -**-    -* *    ***- -** **- - --**-- ";

	static final Path DIR = Paths.get(System.getProperty("stub.dir", "target/stub-backend"));
	static final String PASS = "changeit";
	private static final String STARTED = "stub.backend.started";

	private static volatile Api api;
	private static boolean started;

	private StubBackend() {
	}

	/** Starts the servers once per JVM; later calls, and calls from another class loader's copy, do nothing. */
	public static synchronized void start() {
		if (started || System.getProperty(STARTED) != null) {
			return;
		}
		started = true;
		System.setProperty(STARTED, "true");
		try {
			Api loaded = Api.load();
			SSLContext ssl = sslContext(makeKeys());
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64);
			HttpsServer https;
			try {
				https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
			} catch (BindException e) {
				http.stop(0);
				throw e;
			}
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			api = loaded;
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-backend");
				t.setDaemon(true);
				return t;
			});
			for (HttpServer server : new HttpServer[] {http, https}) {
				server.createContext("/", StubBackend::handle);
				server.setExecutor(pool);
			}
			// the servers' dispatcher threads take the daemon flag of the thread that starts them
			Thread starter = new Thread(() -> {
				http.start();
				https.start();
			});
			starter.setDaemon(true);
			starter.start();
			starter.join();
		} catch (BindException e) {
			System.err.println("stub backend not started, ports 80/443 are taken: " + e.getMessage());
		} catch (Exception e) {
			throw new IllegalStateException("stub backend failed to start", e);
		}
	}

	/** Reloads the data and forgets sessions, favourites, ratings and positions. */
	public static synchronized void reset() {
		if (api != null) {
			api = Api.load();
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		if (api == null) {
			System.exit(1);
		}
		System.out.println("stub backend serving http://127.0.0.1:80 and https://127.0.0.1:443");
		new CountDownLatch(1).await();
	}

	private static void handle(HttpExchange ex) throws IOException {
		Api.Reply reply;
		String method = ex.getRequestMethod();
		try {
			// the raw target: a path starting with "//" (as BASE_SERVICE_PATH + "/api/...") is no authority here
			String[] target = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "").split("\\?", 2);
			String path = target[0].replaceAll("/+", "/");
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply = api.serve(method, path, query(target.length > 1 ? target[1] : null), body,
					ex instanceof HttpsExchange, ex.getRequestHeaders().getFirst("User-Agent"));
		} catch (Exception e) {
			e.printStackTrace();
			reply = Api.Reply.json(500, Map.of("error", String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		boolean noBody = "HEAD".equals(method) || reply.body.length == 0;
		ex.sendResponseHeaders(reply.code, noBody ? -1 : reply.body.length);
		if (!noBody) {
			ex.getResponseBody().write(reply.body);
		}
		ex.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0) {
					q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	/**
	 * A key pair and self-signed certificate for every host name in the hosts file, in DIR/keystore.p12,
	 * and the truststore DIR/truststore.jks the app's JVM is given. Kept while newer than the hosts file.
	 */
	private static Path makeKeys() throws Exception {
		Path ks = DIR.resolve("keystore.p12");
		Path ts = DIR.resolve("truststore.jks");
		Path crt = DIR.resolve("stub-backend.crt");
		Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts"));
		if (Files.exists(ks) && Files.exists(ts) && (!Files.exists(hosts)
				|| Files.getLastModifiedTime(ks).compareTo(Files.getLastModifiedTime(hosts)) >= 0)) {
			return ks;
		}
		Set<String> names = new LinkedHashSet<>(List.of("service-host.example", "resolve-host.example", "localhost"));
		if (Files.exists(hosts)) {
			for (String line : Files.readAllLines(hosts)) {
				String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
				for (int i = 1; i < words.length; i++) {
					names.add(words[i]);
				}
			}
		}
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String name : names) {
			san.append(",dns:").append(name);
		}
		Files.createDirectories(DIR);
		for (Path p : List.of(ks, ts, crt)) {
			Files.deleteIfExists(p);
		}
		keytool("-genkeypair", "-alias", "stub-backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=service-host.example", "-ext", san.toString(), "-keystore", ks.toString(),
				"-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
		keytool("-exportcert", "-rfc", "-alias", "stub-backend", "-keystore", ks.toString(), "-storepass", PASS,
				"-file", crt.toString());
		keytool("-importcert", "-noprompt", "-alias", "stub-backend", "-file", crt.toString(),
				"-keystore", ts.toString(), "-storetype", "JKS", "-storepass", PASS);
		return ks;
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + out);
		}
	}

	// the JDK's own providers, whatever else the JVM has installed
	private static SSLContext sslContext(Path ks) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = Files.newInputStream(ks)) {
			store.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(store, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}

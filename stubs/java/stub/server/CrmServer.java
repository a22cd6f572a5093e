// Stand-in for the CRM server: not the real product. It replaces the CRM server the app talks to,
// which cannot be had here: a small HTTP+JSON server on the JDK's HTTP server, data in memory.
package stub.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in CRM server. From tests: {@code CrmServer s = CrmServer.start(new Settings().port(0));}
 * then {@link #baseUrl()}, {@link #port()}, {@link #tlsPort()}, {@link #setServerVersion},
 * {@link #store()}, {@link #requests()} and {@link #stop()}. From the command line:
 * {@code java -cp target/test-classes:$(cat target/test-classpath.txt) stub.server.CrmServer --port 8080}.
 */
public final class CrmServer {

	private static final char[] KEYSTORE_PASSWORD = "stand-in".toCharArray();

	private final Settings settings;
	private final Store store;
	private volatile String serverVersion;
	volatile boolean log;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService pool;
	private final List<String> requests = new ArrayList<>();

	private CrmServer(Settings settings, Store store) {
		this.settings = settings;
		this.store = store;
		this.serverVersion = settings.serverVersion;
	}

	/** Seeds the data from settings.dataFile and listens on settings.port (and settings.tlsPort when >= 0; 0 = any free port). */
	public static CrmServer start(Settings settings) throws IOException {
		Path data = Paths.get(settings.dataFile);
		if (!Files.isRegularFile(data) && !data.isAbsolute()) // from another working directory: the project root is ../.. of target/test-classes
			try {
				data = Paths.get(CrmServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("../..").resolve(settings.dataFile).normalize();
			} catch (java.net.URISyntaxException | RuntimeException e) {
				// keep the path as given
			}
		if (!Files.isRegularFile(data))
			throw new IOException("seed data not found: " + data.toAbsolutePath() + " (run from the project root or pass --data)");
		CrmServer s = new CrmServer(settings, Store.load(data));
		Api api = new Api(s.store, s);
		s.pool = Executors.newFixedThreadPool(8);
		s.http = HttpServer.create(new InetSocketAddress(settings.host, settings.port), 50);
		s.http.createContext("/", api);
		s.http.setExecutor(s.pool);
		if (settings.tlsPort >= 0) {
			s.https = HttpsServer.create(new InetSocketAddress(settings.host, settings.tlsPort), 50);
			s.https.setHttpsConfigurator(new HttpsConfigurator(selfSigned(settings.host)));
			s.https.createContext("/", api);
			s.https.setExecutor(s.pool);
		}
		s.http.start();
		if (s.https != null)
			s.https.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The TLS port, or -1 without TLS. */
	public int tlsPort() {
		return https == null ? -1 : https.getAddress().getPort();
	}

	/** http://host:port/genesisrest.svc */
	public String baseUrl() {
		return "http://" + settings.host + ":" + port() + Api.BASE;
	}

	public String serverVersion() {
		return serverVersion;
	}

	/** The version that /version and /login report from now on, e.g. "14.0.0". */
	public void setServerVersion(String version) {
		serverVersion = version;
	}

	/** The requests answered so far, one "METHOD /path -> status" each, for tests to check what the app asked. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<>(requests);
		}
	}

	void answered(String request) {
		synchronized (requests) {
			requests.add(request);
		}
	}

	/** The data, for tests to check what calls did. */
	public Store store() {
		return store;
	}

	public void stop() {
		http.stop(0);
		if (https != null)
			https.stop(0);
		pool.shutdownNow();
	}

	/** A TLS context with a key pair and self-signed certificate made now by keytool in a temp keystore. */
	private static SSLContext selfSigned(String host) throws IOException {
		Path dir = Files.createTempDirectory("stand-in-crm-tls");
		Path ks = dir.resolve("server.p12");
		String san = "SAN=ip:127.0.0.1,dns:localhost" + (host.matches("[0-9.]+") ? host.equals("127.0.0.1") ? "" : ",ip:" + host : ",dns:" + host);
		String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
		String pw = new String(KEYSTORE_PASSWORD);
		try {
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=" + host + ", O=Stand-in CRM server", "-ext", san, "-storetype", "PKCS12", "-keystore", ks.toString(),
					"-storepass", pw, "-keypass", pw).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0)
				throw new IOException("keytool failed: " + out);
			KeyStore k = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(ks)) {
				k.load(in, KEYSTORE_PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(k, KEYSTORE_PASSWORD);
			SSLContext c = SSLContext.getInstance("TLS");
			c.init(kmf.getKeyManagers(), null, null);
			// The JDK's TLS classes read their named curves once, from the first security provider:
			// done now, before Robolectric puts Conscrypt first (it cannot describe them all).
			c.createSSLEngine();
			return c;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException("no TLS context", e);
		} finally {
			Files.deleteIfExists(ks);
			Files.deleteIfExists(dir);
		}
	}

	public static void main(String[] args) throws IOException {
		CrmServer s = start(Settings.parse(args));
		s.log = true;
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("Stand-in CRM server (not the real one), version " + s.serverVersion() + ": " + s.baseUrl());
		if (s.tlsPort() >= 0)
			System.out.println("TLS with a self-signed certificate: https://" + s.settings.host + ":" + s.tlsPort() + Api.BASE);
		System.out.println("Users: demo / demo (tenant demo or empty), anna / anna (tenant demo)");
	}
}

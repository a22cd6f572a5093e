// Stand-in for the CRM server: not the real product. Settings of the stand-in CRM server.
package stub.server;

/**
 * Settings of the stand-in CRM server, from the command line ({@link #parse}) or set in code:
 * {@code new Settings().port(0).tlsPort(0)}. Port 0 picks a free port; tlsPort -1 (default) means no TLS.
 */
public final class Settings {

	public String host = "127.0.0.1";
	public int port = 8080;
	public int tlsPort = -1;
	public String serverVersion = "15.0.4";
	public String dataFile = "stubs/data/seed.json";

	public Settings host(String host) {
		this.host = host;
		return this;
	}

	public Settings port(int port) {
		this.port = port;
		return this;
	}

	public Settings tlsPort(int tlsPort) {
		this.tlsPort = tlsPort;
		return this;
	}

	public Settings serverVersion(String serverVersion) {
		this.serverVersion = serverVersion;
		return this;
	}

	public Settings dataFile(String dataFile) {
		this.dataFile = dataFile;
		return this;
	}

	static final String USAGE = "options: --host H (127.0.0.1) --port P (8080) --tls-port P (off) --version V (15.0.4) --data FILE (stubs/data/seed.json)";

	public static Settings parse(String[] args) {
		Settings s = new Settings();
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (i + 1 >= args.length)
				throw new IllegalArgumentException(USAGE);
			String v = args[++i];
			switch (a) {
			case "--host": s.host = v; break;
			case "--port": s.port = Integer.parseInt(v); break;
			case "--tls-port": s.tlsPort = Integer.parseInt(v); break;
			case "--version": s.serverVersion = v; break;
			case "--data": s.dataFile = v; break;
			default: throw new IllegalArgumentException("unknown option " + a + "; " + USAGE);
			}
		}
		return s;
	}
}

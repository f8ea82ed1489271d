/*
 * Reads an optional comma-separated list of host:port entries from the environment and passes each
 * entry that parses to the client handler as a socket address. Entries that cannot be parsed or
 * resolved are logged and skipped.
 */
package unnamed;

import com.altavan.edbot.Main;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

public final class StaticServerLoader {
	private static final Logger appLog = Logger.getLogger("appLogger");
	private static final Logger msgLog = Logger.getLogger("msgLogger");
	private MessageHandler client;
	
	public StaticServerLoader(MessageHandler client) {
		this.client = client;
	}
	
	public final void loadStaticServers() {
		// Optionally add static servers to client
		String allServers;
		if ((allServers = Main.environment.getString("edbot.servers", null)) != null) {
			// Comma-separated list of ip:port entries
			String[] aServers;
			if ((aServers = allServers.split(",\\s*")) != null) {
				for (int ix = 0; ix < aServers.length; ix++) {
					try {
						InetSocketAddress server;
						server = parseAddress(aServers[ix]);
						appLog.debug("Adding static server " + AddressFormatter.format(server));
						client.handle(server);
					} catch (IllegalArgumentException e) {
						// One bad entry does not stop the remaining entries from loading.
						appLog.warn("Ignoring static server entry " + aServers[ix]);
					}
				}
			}
		}
	}
	
	/**
	 * Splits on colons and uses the first two parts. A missing port, a non-numeric or out-of-range
	 * port, or an unresolvable host all surface as IllegalArgumentException. Example: "host:8080"
	 * gives host and port 8080, while "host" fails on the missing index and is wrapped the same
	 * way.
	 */
	private static InetSocketAddress parseAddress(String address) {
		try {
			String[] token = address.split(":");
			// Will throw if user has entered a hostname that cannot be resolved
			InetAddress ia = AddressFormatter.resolve(token[0]);
			int port = Integer.parseInt(token[1]);
			return new InetSocketAddress(ia, port);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid ip:port", e);
		}
	}
}

/*
 * Announces a local HTTP service named EDS on the given port over multicast DNS so that scanners
 * on the network can find it. Failures are logged rather than thrown.
 */
package unnamed;

import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.log4j.Logger;

public final class EdsAdvertiser {
	private static final Logger appLog = Logger.getLogger("appLogger");
	private static final Logger msgLog = Logger.getLogger("msgLogger");
	/**
	 * Null until register() gets past JmDNS.create().
	 */
	public JmDNS jmdns;
	private int port;
	
	public EdsAdvertiser(int port) {
		this.port = port;
	}

	/**
	 * Synchronized so that concurrent calls do not interleave while creating and registering.
	 */
	public final synchronized void register() {
		try {
			ServiceInfo service = ServiceInfo.create(
					"_http._tcp.local.", "EDS", port, "/");
			InetAddress.getLocalHost();
			jmdns = JmDNS.create();
			jmdns.registerService(service);
		} catch (Exception e) {
			appLog.error("Failed to create EDS server", e);
		}
	}
}

/*
 * Receives multicast DNS events for the scanner and acts only on resolved services, since only
 * then are their address and port known.
 */
package unnamed;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * zeroconf-inspired service discovery.
 * Reports resolved services whose name starts with "EDS" to the scanner's callback.
 */
final class EdsServiceListener implements ServiceListener {
	private NetworkScanner scanner;
	
	EdsServiceListener(NetworkScanner s) {
		scanner = s;
	}

	public final void serviceAdded(ServiceEvent event) {
	}

	public final void serviceRemoved(ServiceEvent event) {
	}

	public final void serviceResolved(ServiceEvent event) {
		String name;
		
		NetworkScanner.appLog.debug("Found service " + event);
		if ((name = event.getName()) != null &&
				name.startsWith("EDS")) {
			ServiceInfo info = event.getInfo();
			// A resolved event may still carry no info; such events are dropped.
			if (info == null) return;

			if (scanner.callback != null) {
				InetAddress ia = info.getInetAddress();
				// Services at addresses that AddressFormatter.isLocal accepts are not reported.
				// Any other service goes to the callback as its address plus its advertised port.
				if (!AddressFormatter.isLocal(ia)) {
					scanner.callback.handle(new InetSocketAddress(ia, info.getPort()));
				}
			}
		}
	}
}

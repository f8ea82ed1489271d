package unnamed;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * Formats and resolves network addresses, and tells the addresses of this
 * machine from those of others.
 */
public final class AddressFormatter {

	/** Host and port, with an IPv6 host in brackets. */
	public static String format(InetSocketAddress address) {
		return format(address.getAddress()) + ":" + address.getPort();
	}

	/** The address as text, with an IPv6 address in brackets. */
	public static String format(InetAddress address) {
		String host = address.getHostAddress();
		return address instanceof Inet6Address ? "[" + host + "]" : host;
	}

	/** Looks up a host name or address, which may be given in brackets. */
	public static InetAddress resolve(String host) throws UnknownHostException {
		if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
		return InetAddress.getByName(host);
	}

	/** Parses an address given in brackets, as in "[192.168.1.2]". */
	public static InetAddress toAddress(String bracketed) throws UnknownHostException {
		if (!bracketed.startsWith("[") || !bracketed.endsWith("]")) throw new UnknownHostException("Not a bracketed address: " + bracketed);
		return resolve(bracketed);
	}

	/** True when the address is one of this machine's own. */
	public static boolean isLocal(InetAddress address) {
		if (address.isLoopbackAddress() || address.isAnyLocalAddress()) return true;
		try {
			return NetworkInterface.getByInetAddress(address) != null;
		} catch (SocketException e) {
			return false;
		}
	}

	/** The first address of this machine that others can reach, or the loopback address. */
	public static String localAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!(address instanceof Inet6Address)) return address.getHostAddress();
				}
			}
		} catch (SocketException e) {
			// fall back to loopback
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName().toLowerCase();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}
}

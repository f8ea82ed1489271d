/*
 * Checks the address helper on loopback and documentation addresses: formatting with and without a
 * port, parsing bracketed IPv6 text, and the local-address test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

class AddressFormatterTest {

	@Test
	void formatsResolvesAndTellsLocalAddresses() throws Exception {
		InetAddress loopback = AddressFormatter.resolve("127.0.0.1");
		assertEquals("127.0.0.1:8080", AddressFormatter.format(new InetSocketAddress(loopback, 8080)));
		// The IPv6 loopback comes back bracketed and written out in full, with no port.
		assertEquals("[0:0:0:0:0:0:0:1]", AddressFormatter.format(AddressFormatter.toAddress("[::1]")));
		assertTrue(AddressFormatter.isLocal(loopback));
		assertTrue(AddressFormatter.isLocal(AddressFormatter.resolve(AddressFormatter.localAddress())));
		assertFalse(AddressFormatter.isLocal(InetAddress.getByName("192.0.2.1")));
		// toAddress rejects the plain IPv4 text that resolve accepts.
		assertThrows(UnknownHostException.class, () -> AddressFormatter.toAddress("127.0.0.1"));
	}
}

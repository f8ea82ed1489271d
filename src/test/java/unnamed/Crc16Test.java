/*
 * Checks Crc16 on a Dynamixel ping frame: the CRC of its first eight bytes equals its last two
 * bytes, read low byte first.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Crc16Test {

	@Test
	void computesTheChecksumOfADynamixelPingFrame() {
		byte[] ping = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFD, 0x00, 0x01, 0x03, 0x00, 0x01, 0x19, 0x4E};
		assertEquals(0x4E19, Crc16.compute(ping, 8));
	}
}

package unnamed;

/**
 * CRC-16 of Dynamixel Protocol 2.0 frames: polynomial 0x8005, initial value 0,
 * computed over the header up to the last parameter.
 */
public final class Crc16 {

	public static int compute(byte[] data) {
		return compute(data, data.length);
	}

	public static int compute(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
			}
			crc &= 0xFFFF;
		}
		return crc;
	}
}

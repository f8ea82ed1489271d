/*
 * Assembles a command packet as a byte list, serialises it to a length-prefixed array, and reads
 * raw responses from a stream. startMessage must run first, since bytes is null until then. The
 * add methods append encoded values, and build replaces the two placeholder bytes with the
 * little-endian length and fills data. The message counter is static, so all builders share one
 * sequence.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public final class PacketBuilder implements Comparable {
	
	static final AtomicLong messageCounter = new AtomicLong();
	
	private static Logger appLogger = Logger.getLogger("appLogger");
	private static Logger msgLogger = Logger.getLogger("msgLogger");

	public int command;
	int priority;
	boolean reset;
	List<Byte> bytes;
	private static int messageCounter2 = 1;
	byte[] data;
	long timestamp;
	
	public PacketBuilder(int command) {
		this(command, 0, false);
	}
	
	public PacketBuilder() {
		this(16,1,false);
	}
	
	public PacketBuilder(int command, int priority, boolean reset) {
		this.command = command;
		this.priority = priority;
		this.reset = reset;
	}
	
	public final void startMessage(byte destination, int size) {
		if (size > 1019) throw new IllegalArgumentException("Global memory maximum size (1019 bytes) exceeded");
		bytes = new ArrayList<Byte>();
		// two placeholder bytes, replaced by the length in build()
		bytes.add((byte)0xFF);
		bytes.add((byte)0xFF);
		
		// The counter runs from 2 to 0xFFFF, then wraps to 1, and is written low byte first.
		if (messageCounter2 < 0xFFFF) {
			messageCounter2++;
		} else {
			messageCounter2 = 1;
		}
		
		bytes.add((byte)messageCounter2);
		bytes.add((byte)(messageCounter2 >> 8));
		bytes.add(destination);
		// Only destinations 0 and 0x80 carry the two-byte size, low byte first.
		if (destination == 0 || destination == (byte)0x80) {
			bytes.add((byte)(size));
			bytes.add((byte)((size) >> 8));
		}
	}
	
	public final void addByte(byte value) {
		bytes.add(value);
	}
	
	// small values fit in one byte, larger ones get a size prefix (0x81..0x83) followed by little-endian bytes
	public final void addInt(int value) {
		// For example, -1 becomes 0x3F, 100 becomes 0x81 0x64, and 1000 becomes 0x82 0xE8 0x03.
		if (value >= -32 && value < 0) {
			bytes.add((byte)(((value+64) & 0x3F)));
		} else if (value >= 0 && value < 32) {
			bytes.add((byte)((value & 0x7F)));
		} else if (value >= -127 && value <= 127) {
			bytes.add((byte)0x81);
			bytes.add((byte)(value));
		} else if (value >= -32767 && value <= 32767) {
			bytes.add((byte)0x82);
			bytes.add((byte)(value));
			bytes.add((byte)(value >> 8));
		} else {
			bytes.add((byte)0x83);
			bytes.add((byte)(value));
			bytes.add((byte)(value >> 8));
			bytes.add((byte)(value >> 16));
			bytes.add((byte)(value >> 24));
		}
	}
	
	public final void addString(String value) {
		// Strings are encoded as 0x84, then the UTF-8 bytes, then a zero terminator.
		bytes.add((byte)0x84);
		try {
			byte[] utf8Encoded = value.getBytes("UTF-8");
			for (byte b : utf8Encoded) {
				bytes.add(b);
			}
		} catch (UnsupportedEncodingException e) {
			// not going to happen
		}
		bytes.add((byte)0);
	}
	
	public final PacketBuilder build() {
		// The buffer keeps the list's original size because the two placeholders are swapped for
		// two length bytes. The length counts only the bytes after it, so a seven-byte list yields
		// length 5.
		ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.size());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		bytes.remove(0);
		bytes.remove(0);
		buffer.put(((byte)bytes.size()));
		buffer.put(((byte)(bytes.size() >> 8)));
		for (int i = 0; i < bytes.size(); i++) {
			buffer.put(bytes.get(i));
		}
		data = new byte[buffer.position()];
		for (int i = 0; i < buffer.position(); i++) {
			data[i] = buffer.get(i);
		}
		return this;
	}
	
	@Override
	public final int compareTo(Object o) {
		PacketBuilder p = (PacketBuilder)o;
		// A higher priority sorts first. Among equal priorities the earlier timestamp sorts first,
		// and equal timestamps return 1.
		if (p.priority != priority) {
			if (p.priority - priority > 0) {
				return 1;
			} else {
				return -1;
			}
		}
		if (p.timestamp - timestamp > 0) return -1;
		return 1;
	}
	
	@Override
	public final String toString() {
		return ProtocolFormat.formatBytes(data);
	}
	
	public static byte[] readResponse(final InputStream is) throws IOException,InterruptedException,ReadTimeoutException {
		byte[] buffer = new byte[1024];
		final long timeout = 500;
		// Polls every 10 ms; the exception fires on the fiftieth empty check, after 49 sleeps
		// (about 490 ms).
		if (timeout > 0) {
			int waits = 0;
			while (is.available() == 0) {
				waits++;
				if (waits == timeout / 10) {
					throw new ReadTimeoutException("Read timed out");
				}
				Thread.sleep(10);
			}
		}
		// The full 1024-byte array is returned, not trimmed to the count read.
		is.read(buffer);
		return buffer;
	}
}

/*
 * Represents one framed protocol message. Callers append little-endian payload bytes and set type
 * and address, then build() wraps the payload in a fixed header, a length field and a CRC-16
 * trailer to form the frame that writeTo sends. readFrom runs the reverse path: a byte-by-byte
 * state machine fills frame and body from a stream, then checks the trailing CRC. Packets order by
 * priority and then by a global build sequence, so a priority queue sends higher priorities first
 * and equal priorities in build order. The built flag keeps a frame from being assembled twice,
 * including after a successful read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class Packet implements Comparable {
  /**
   * Parser position: states 0 to 3 match the four header bytes, 4 is type, 5 and 6 are length, 7
   * is address, 8 and 9 are payload and CRC low byte, 10 is CRC high byte, and 11 means done.
   */
  private int state = 0;
  int address;
  private int crc;
  int type;
  /**
   * Frame length field: payload size plus 3, for the address byte and the two CRC bytes.
   */
  private int length;
  protected ByteBuilder body;
  ByteBuilder frame;
  public int command;
  int priority;
  /**
   * Global build sequence number, used to break priority ties so earlier-built packets sort first.
   */
  private long order;
  private boolean built;
  boolean requiresAck;
  String label;
  boolean hasParams = false;
  /**
   * Keyed and sorted by console, so putting the same console again replaces its port and steering
   * pair.
   */
  NavigableMap<Integer, int[]> params = new TreeMap<Integer, int[]>();
  private static final Logger logger = Logger.getLogger("appLogger");
  private static final AtomicLong sequence;

  static {
    Logger.getLogger("msgLogger");
    sequence = new AtomicLong();
  }

  public Packet(int command) {
    this(command, 0, false);
  }

  public Packet(int command, int priority) {
    this(command, priority, false);
  }

  /**
   * Type and address stay 0 until the caller sets them, and both must be set before build()
   * because that is when they are copied into the frame.
   */
  public Packet(int command, int priority, boolean requiresAck) {
    this.command = command;
    built = false;
    this.requiresAck = requiresAck;
    this.priority = priority;
    label = null;
    body = new ByteBuilder();
    frame = new ByteBuilder();
  }

  public byte[] getPayload() {
    return body.toByteArray();
  }

  public final int getByte(int index) {
    byte[] b = this.getPayload();
    // Returns -1 past the end, which cannot clash with a real byte because bytes are masked to 0
    // to 255.
    if (index > b.length - 1) {
      return -1;
    }
    return b[index] & 255;
  }

  public final int getShort(int index) {
    byte[] payload = this.getPayload();
    if (index > payload.length - 2) {
      return -1;
    }
    // Little-endian: bytes 0x34 then 0x12 at index give 0x1234.
    int value = payload[index] & 255 | (payload[index + 1] & 255) << 8;
    return value;
  }

  /**
   * Writes the low byte then the high byte, matching getShort; 300 becomes 0x2C, 0x01, and bits
   * above 16 are dropped.
   */
  public final void writeShort(int data) {
    this.body.appendByte(data & 255);
    this.body.appendByte(data >> 8 & 255);
  }

  public final void writeByte(int data) {
    this.body.appendByte(data);
  }

  public final void writeBytes(byte[] data) {
    this.body.append(data, data.length);
  }

  public final void putParam(int console, int port, int steering) {
    this.hasParams = true;
    this.params.put(console, new int[] {port, steering});
  }

  public final Packet build() {
    // The guard makes repeated build() calls, or build() after readFrom, return the same frame
    // instead of appending a second header.
    if (!built) {
      // 0xFF, 0xFF, 0xFD, 0x00, type, length (lsb), length (msb), address, payload, crc (lsb), crc (msb)
      frame.appendByte(0xff);
      frame.appendByte(0xff);
      frame.appendByte(0xfd);
      frame.appendByte(0x00);
      frame.appendByte(type);
      // Example: a 4-byte payload gives length 7, written as 0x07 then 0x00.
      length = body.length + 3;
      frame.appendByte(length & 255);
      frame.appendByte(length >> 8 & 255);
      frame.appendByte(address);

      byte[] payload = body.toByteArray();
      frame.append(payload, payload.length);

      byte[] frameBytes = frame.toByteArray();
      // The CRC covers every byte so far, header through payload, and is appended low byte first;
      // the reader checks the same span.
      crc = Crc16.compute(frameBytes);
      frame.appendByte(crc & 255);
      frame.appendByte(crc >> 8 & 255);
      // The sequence is taken at build time rather than at construction, so queue order follows
      // build order.
      assignSequence();
      built = true;
    }
    return this;
  }

  public final void assignSequence() {
    this.order = sequence.incrementAndGet();
  }

  @Override
  public int compareTo(Object obj) {
    Packet packet;
    // A higher priority sorts earlier by returning -1; on equal priority the smaller sequence
    // number sorts earlier.
    if ((packet = (Packet) obj).priority != this.priority) {
      if (packet.priority - this.priority > 0) {
        return 1;
      }
      return -1;
    } else {
      if (packet.order - this.order > 0L) {
        return -1;
      }
      return 1;
    }
  }

  @Override
  public String toString() {
    return ProtocolFormat.formatBytes(frame.toByteArray());
  }

  public final void writeTo(OutputStream stream) throws IOException {
    stream.write(frame.toByteArray());
  }

  /**
   * Checked exceptions from parsing, such as ProtocolException or an interrupt during the wait,
   * escape through sneakyThrow.
   */
  public final void readFrom(InputStream stream, long timeout) throws ProtocolException {
    parseStream(stream, timeout);
  }

  private void parseStream(InputStream input, long timeout) {
    try {
      this.state = 0;
      // Clearing the buffers in place lets the same Packet be read into more than once.
      this.body.length = 0;
      this.frame.length = 0;
      this.length = 0;
      int waited = 0;
      // Each empty poll sleeps 2 ms, so timeout/2 polls gives about timeout milliseconds; for
      // example, 100 gives 50 polls. waited is never reset between bytes, so the budget covers the
      // whole frame, and with a timeout of 0 or less read blocks with no limit.
      int maxWait = (int) (timeout / 2.0);

      while (true) {
        if (timeout > 0L) {
          // wait up to roughly timeout milliseconds for data
          while (input.available() == 0) {
            if (++waited == maxWait) {
              throw new PacketTimeoutException("Read timed out");
            }
            Thread.sleep(2);
          }
        }

        // After the cast bytes are signed, so header 0xFF compares as -1 and 0xFD as -3; values
        // used as numbers are masked with 255.
        byte chunk = (byte) input.read();
        switch (this.state) {
          case 0:
            // State 0 skips any bytes before the first 0xFF, letting the reader resync past
            // leading noise; the later header states throw on a mismatch instead.
            if (chunk == -1) {
              frame.appendByte(chunk);
              this.state = 1;
            }
            break;
          case 1:
            if (chunk != -1) {
              throw new ProtocolException("Expecting HEADER_2");
            }
            frame.appendByte(chunk);
            this.state = 2;
            break;
          case 2:
            if (chunk != -3) {
              throw new ProtocolException("Expecting HEADER_3");
            }
            frame.appendByte(chunk);
            this.state = 3;
            break;
          case 3:
            if (chunk != 0) {
              throw new ProtocolException("Reserved byte is not 0x00");
            }
            frame.appendByte(chunk);
            this.state = 4;
            break;
          case 4:
            this.type = chunk & 255;
            frame.appendByte(chunk);
            this.state = 5;
            break;
          case 5:
            this.length = chunk & 255;
            frame.appendByte(chunk);
            this.state = 6;
            break;
          case 6:
            this.length |= (chunk & 255) << 8;
            // Rejects lengths below 3, which could not hold the address and CRC, and lengths above
            // 4096.
            if (this.length < 3 || this.length > 4096) {
              throw new ProtocolException("Invalid packet length: " + this.length);
            }
            frame.appendByte(chunk);
            this.state = 7;
            break;
          case 7:
            this.address = chunk & 255;
            frame.appendByte(chunk);
            // A length of 3 means there is no payload, so state 9 treats the next byte as the CRC
            // low byte right away.
            this.state = this.length > 3 ? 8 : 9;
            break;
          case 8:
            body.appendByte(chunk);
            frame.appendByte(chunk);
            this.state = 9;
            break;
          case 9:
            // Collects length minus 3 payload bytes; the first byte after them is the CRC low
            // byte.
            if (body.length < this.length - 3) {
              body.appendByte(chunk);
              frame.appendByte(chunk);
            } else {
              this.crc = chunk & 255;
              frame.appendByte(chunk);
              this.state = 10;
            }
            break;
          case 10:
            this.crc |= (chunk & 255) << 8;
            frame.appendByte(chunk);
            this.state = 11;

            int crcCheck;
            // Computes the CRC over every frame byte except the two just read, the same span
            // build() covers.
            if ((crcCheck = Crc16.compute(frame.toByteArray(), frame.length - 2)) != this.crc) {
              throw new ProtocolException("CRC mismatch: " + ProtocolFormat.formatPort(this.crc)
                  + " should be " + ProtocolFormat.formatPort(crcCheck));
            }

            // Marking the packet built makes a later build() keep the received frame.
            this.built = true;
            return;
          default:
            logger.debug("Ignoring byte " + chunk);
        }
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

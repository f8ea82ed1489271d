/*
 * Stand-in for an Edbot robot at the far end of a Bluetooth serial link (these
 * machines have no robot): it listens on a TCP port of 127.0.0.1, where the
 * stand-in libbluetooth.so connects, and answers like the robot's controller.
 *   mini, dream, play: Dynamixel Protocol 2.0 (controller id 200; mini adds servos 1..16)
 *   ev3: LEGO EV3 direct commands (opINPUT_DEVICE READY_RAW, opOUTPUT_STOP, opSOUND BREAK)
 * Usage: java edbot.stubs.RobotStandIn <mini|dream|play|ev3> <port>
 * In-process: new RobotStandIn(model, port).start(); frames and table(id) read back
 * what it got; stop(). JDK only, no dependency on the program's classes.
 */
package edbot.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RobotStandIn {

  public static final int CONTROLLER = 200, BROADCAST = 0xFE, TABLE_SIZE = 1024;
  public static final int PING = 0x01, READ = 0x02, WRITE = 0x03, STATUS = 0x55, SYNC_READ = 0x82, SYNC_WRITE = 0x83;

  public final String model;
  private final int port;
  /** Every frame received, in order (kept in-process; printed instead when run from the command line). */
  public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
  /** Control table per device id (ev3: id 0, one int32 little-endian raw value per input port). */
  private final Map<Integer, byte[]> tables = new TreeMap<>();
  /** How long a Mini motion plays; while it plays the controller relays nothing to the servos. */
  public volatile long motionMillis = 1000;
  private volatile long motionEnd;
  private volatile boolean print;
  private volatile boolean running;
  private ServerSocket server;
  private volatile Socket client;
  private Thread thread;

  public RobotStandIn(String model, int port) {
    this.model = model;
    this.port = port;
    switch (model) {
      case "mini":
        device(CONTROLLER, 400, 25);
        for (int id = 1; id <= 16; id++) {
          byte[] t = device(id, 350, 30); // XL-320 servos
          putWord(t, 0x1E, 512); // goal position
          putWord(t, 0x25, 512); // present position
          t[0x1D] = 32; // P gain
          t[0x2D] = 74; // present voltage (7.4 V)
        }
        break;
      case "dream": device(CONTROLLER, 380, 32); break;
      case "play": device(CONTROLLER, 410, 76); break;
      case "ev3": tables.put(0, new byte[16]); break;
      default: throw new IllegalArgumentException("Unknown model " + model + " (mini, dream, play or ev3)");
    }
  }

  /** The live control table of a device (synchronize on it to read several bytes at once), or null. */
  public byte[] table(int id) {
    return tables.get(id);
  }

  /** The TCP port listened on (the one given, or the one picked for port 0). */
  public int port() {
    return server != null ? server.getLocalPort() : port;
  }

  public synchronized void start() throws IOException {
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    running = true;
    thread = new Thread(this::serve, "RobotStandIn " + model + ":" + port());
    thread.setDaemon(true);
    thread.start();
  }

  public synchronized void stop() {
    running = false;
    try {
      if (server != null) server.close();
      if (client != null) client.close();
      if (thread != null) thread.join(2000);
    } catch (IOException | InterruptedException e) {}
  }

  private void serve() {
    while (running) {
      try (Socket s = server.accept()) {
        client = s;
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        while (running) {
          byte[] reply = model.equals("ev3") ? ev3(in) : dynamixel(in);
          if (reply.length > 0) out.write(reply);
        }
      } catch (IOException e) {
        // client gone (EOF) or server closed: wait for the next client
      }
    }
  }

  private void received(byte[] frame) {
    if (print) System.out.println(model + " <- " + hex(frame));
    else frames.add(frame);
  }

  // ---- Dynamixel Protocol 2.0 ----

  private byte[] dynamixel(InputStream in) throws IOException {
    int w = 0;
    while (w != 0xFFFFFD00) w = w << 8 | next(in); // header FF FF FD 00
    int id = next(in), len = next(in) | next(in) << 8;
    byte[] f = new byte[7 + len];
    f[0] = f[1] = (byte) 0xFF;
    f[2] = (byte) 0xFD;
    f[4] = (byte) id;
    f[5] = (byte) len;
    f[6] = (byte) (len >> 8);
    new DataInputStream(in).readFully(f, 7, len);
    received(f);
    ByteArrayOutputStream reply = new ByteArrayOutputStream();
    if (len < 3) return reply.toByteArray();
    int crc = f[f.length - 2] & 255 | (f[f.length - 1] & 255) << 8;
    byte[] body = unstuff(Arrays.copyOfRange(f, 7, f.length - 2));
    if (crc != crc16(f, f.length - 2)) {
      if (id != BROADCAST && live(id)) status(reply, id, 3, new byte[0]); // CRC error
    } else {
      execute(id, body[0] & 255, Arrays.copyOfRange(body, 1, body.length), reply);
    }
    return reply.toByteArray();
  }

  /** Whether a device answers now: a Mini controller playing a motion relays nothing to its servos. */
  private boolean live(int id) {
    return tables.containsKey(id) && (id == CONTROLLER || System.currentTimeMillis() >= motionEnd);
  }

  private void execute(int id, int ins, byte[] p, ByteArrayOutputStream reply) {
    boolean broadcast = id == BROADCAST;
    if (!broadcast && !live(id)) return;
    byte[] none = new byte[0];
    switch (ins) {
      case PING:
        for (int t : tables.keySet()) if ((broadcast || t == id) && live(t)) status(reply, t, 0, read(t, 0, 3));
        break;
      case READ:
        if (broadcast) break;
        if (p.length != 4) status(reply, id, 5, none); // data length error
        else if (word(p, 0) + word(p, 2) > TABLE_SIZE) status(reply, id, 7, none); // access error
        else status(reply, id, 0, read(id, word(p, 0), word(p, 2)));
        break;
      case WRITE:
        if (p.length < 3 || word(p, 0) + p.length - 2 > TABLE_SIZE) {
          if (!broadcast) status(reply, id, p.length < 3 ? 5 : 7, none);
          break;
        }
        for (int t : tables.keySet()) if ((broadcast || t == id) && live(t)) write(t, word(p, 0), Arrays.copyOfRange(p, 2, p.length));
        if (!broadcast) status(reply, id, 0, none);
        break;
      case SYNC_READ:
        if (!broadcast || p.length < 4 || word(p, 0) + word(p, 2) > TABLE_SIZE) break;
        for (int i = 4; i < p.length; i++) {
          int t = p[i] & 255;
          if (live(t)) status(reply, t, 0, read(t, word(p, 0), word(p, 2)));
        }
        break;
      case SYNC_WRITE:
        if (!broadcast || p.length < 4 || word(p, 2) == 0 || word(p, 0) + word(p, 2) > TABLE_SIZE) break;
        for (int i = 4, n = word(p, 2); i + n < p.length; i += n + 1) {
          int t = p[i] & 255;
          if (live(t)) write(t, word(p, 0), Arrays.copyOfRange(p, i + 1, i + 1 + n));
        }
        break;
      default:
        if (!broadcast) status(reply, id, 2, none); // instruction error
    }
  }

  private byte[] read(int id, int address, int length) {
    byte[] t = tables.get(id);
    synchronized (t) {
      return Arrays.copyOfRange(t, address, address + length);
    }
  }

  private void write(int id, int address, byte[] data) {
    byte[] t = tables.get(id);
    synchronized (t) {
      System.arraycopy(data, 0, t, address, data.length);
      if (id != CONTROLLER && address <= 0x1F && address + data.length > 0x1E) {
        putWord(t, 0x25, word(t, 0x1E)); // a servo reaches its goal position at once
      }
      if (id == CONTROLLER && model.equals("mini") && address <= 0x43 && address + data.length > 0x42) {
        int motion = word(t, 0x42); // motion number: 0 or 0xFFFF stops, others play for motionMillis
        motionEnd = motion == 0 || motion == 0xFFFF ? 0 : System.currentTimeMillis() + motionMillis;
      }
    }
  }

  private static void status(ByteArrayOutputStream out, int id, int error, byte[] params) {
    byte[] body = new byte[params.length + 2];
    body[0] = (byte) STATUS;
    body[1] = (byte) error;
    System.arraycopy(params, 0, body, 2, params.length);
    body = stuff(body);
    byte[] f = new byte[body.length + 9];
    f[0] = f[1] = (byte) 0xFF;
    f[2] = (byte) 0xFD;
    f[4] = (byte) id;
    f[5] = (byte) (body.length + 2);
    f[6] = (byte) ((body.length + 2) >> 8);
    System.arraycopy(body, 0, f, 7, body.length);
    int crc = crc16(f, f.length - 2);
    f[f.length - 2] = (byte) crc;
    f[f.length - 1] = (byte) (crc >> 8);
    out.write(f, 0, f.length);
  }

  /** Byte stuffing: FF FF FD in instruction and parameters is followed by an extra FD. */
  static byte[] stuff(byte[] b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < b.length; i++) {
      out.write(b[i]);
      if (i >= 2 && b[i - 2] == -1 && b[i - 1] == -1 && b[i] == (byte) 0xFD) out.write(0xFD);
    }
    return out.toByteArray();
  }

  static byte[] unstuff(byte[] b) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < b.length; i++) {
      out.write(b[i]);
      if (i >= 2 && b[i - 2] == -1 && b[i - 1] == -1 && b[i] == (byte) 0xFD && i + 1 < b.length && b[i + 1] == (byte) 0xFD) i++;
    }
    return out.toByteArray();
  }

  /** CRC-16 of Protocol 2.0: polynomial 0x8005, initial value 0, not reflected. */
  public static int crc16(byte[] data, int length) {
    int crc = 0;
    for (int i = 0; i < length; i++) {
      crc ^= (data[i] & 255) << 8;
      for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x8005 : crc << 1;
      crc &= 0xFFFF;
    }
    return crc;
  }

  private byte[] device(int id, int modelNumber, int firmware) {
    byte[] t = new byte[TABLE_SIZE];
    putWord(t, 0, modelNumber);
    t[2] = (byte) firmware;
    t[3] = (byte) id;
    tables.put(id, t);
    return t;
  }

  // ---- LEGO EV3 direct commands ----

  private byte[] ev3(InputStream in) throws IOException {
    int len = next(in) | next(in) << 8;
    byte[] f = new byte[len + 2];
    f[0] = (byte) len;
    f[1] = (byte) (len >> 8);
    new DataInputStream(in).readFully(f, 2, len);
    received(f);
    if (len < 5 || (f[4] & 0x7F) != 0) return new byte[0]; // not a direct command
    byte[] globals = new byte[(f[5] & 255) | (f[6] & 3) << 8];
    boolean ok = run(f, globals);
    if (f[4] != 0) return new byte[0]; // 0x80: no reply wanted
    byte[] r = new byte[5 + globals.length];
    r[0] = (byte) (globals.length + 3);
    r[1] = (byte) ((globals.length + 3) >> 8);
    r[2] = f[2]; // message counter
    r[3] = f[3];
    r[4] = (byte) (ok ? 0x02 : 0x04); // DIRECT_REPLY or DIRECT_REPLY_ERROR
    System.arraycopy(globals, 0, r, 5, globals.length);
    return r;
  }

  /** Runs the opcodes of a direct command; false at an opcode it does not know. */
  private boolean run(byte[] f, byte[] globals) {
    int[] at = {7};
    try {
      while (at[0] < f.length) {
        int op = f[at[0]++] & 255;
        if (op == 0xA3) { // opOUTPUT_STOP layer, ports, brake
          arg(f, at); arg(f, at); arg(f, at);
        } else if (op == 0x94) { // opSOUND BREAK
          if (arg(f, at) != 0) return false;
        } else if (op == 0x99) { // opINPUT_DEVICE READY_RAW layer, port, type, mode, values, globals...
          if (arg(f, at) != 0x1C) return false;
          arg(f, at);
          int port = arg(f, at);
          arg(f, at); arg(f, at);
          for (int i = 0, n = arg(f, at); i < n; i++) {
            int g = arg(f, at);
            if (port < 0 || port > 3 || g + 4 > globals.length) return false;
            synchronized (tables.get(0)) {
              System.arraycopy(tables.get(0), 4 * port, globals, g, 4);
            }
          }
        } else {
          return false;
        }
      }
      return true;
    } catch (ArrayIndexOutOfBoundsException e) {
      return false;
    }
  }

  /** Decodes one parameter: a constant's value, or a variable's index. */
  private static int arg(byte[] f, int[] at) {
    int b = f[at[0]++] & 255;
    if ((b & 0x80) == 0) { // short format
      if ((b & 0x40) != 0) return b & 0x1F;
      return (b & 0x20) != 0 ? (b & 0x3F) - 64 : b & 0x3F;
    }
    if ((b & 7) == 4) { // string
      while (f[at[0]++] != 0) {}
      return 0;
    }
    int bytes = (b & 7) == 3 ? 4 : b & 7, v = 0;
    for (int i = 0; i < bytes; i++) v |= (f[at[0]++] & 255) << (8 * i);
    return bytes > 0 && bytes < 4 ? v << (32 - 8 * bytes) >> (32 - 8 * bytes) : v;
  }

  // ---- helpers ----

  private static int next(InputStream in) throws IOException {
    int b = in.read();
    if (b < 0) throw new EOFException();
    return b;
  }

  private static int word(byte[] b, int i) {
    return b[i] & 255 | (b[i + 1] & 255) << 8;
  }

  private static void putWord(byte[] b, int i, int v) {
    b[i] = (byte) v;
    b[i + 1] = (byte) (v >> 8);
  }

  public static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(s.length() > 0 ? " " : "").append(String.format("%02X", x));
    return s.toString();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.err.println("Usage: java edbot.stubs.RobotStandIn <mini|dream|play|ev3> <port>");
      System.exit(2);
    }
    RobotStandIn robot = new RobotStandIn(args[0], Integer.parseInt(args[1]));
    robot.print = true;
    robot.start();
    System.out.println(robot.model + " stand-in listening on 127.0.0.1:" + robot.port());
    robot.thread.join();
  }
}

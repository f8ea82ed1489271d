/*
 * Runs one background thread per robot that writes queued packets to the robot's serial output
 * and, for sensor-request packets, reads and publishes the reply. Callers add packets with
 * enqueue, which stamps each with a rising counter before placing it on a priority queue ordered
 * by PacketBuilder's natural ordering. resetQueue drops pending work and refills the queue with
 * the start-up packets and the sensor poll. The poll goes back on the queue after every send, so
 * the sensor keeps being read while connected. start must come before stop, and stop clears the
 * queue after the thread ends.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public final class Communicator extends DesktopUtils implements Runnable {
  private static final Logger log = Logger.getLogger("appLogger");
  private static final Logger messages = Logger.getLogger("msgLogger");
  private EV3Robot robot;
  private Thread thread;
  private volatile boolean running;
  private BlockingQueue<PacketBuilder> queue;
  private List<PacketBuilder> initPackets = new ArrayList<PacketBuilder>();
  private PacketBuilder sensorPacket;
  
  public Communicator(EV3Robot robot) {
    this.queue = new PriorityBlockingQueue<PacketBuilder>();
    this.robot = robot;
    {
      // The init packets and the sensor packet are built once here and reused by every resetQueue
      // call.
      this.initPackets.clear();
      {
        PacketBuilder packet;
        packet = new PacketBuilder();
        packet.startMessage((byte)0x80, 0);
        packet.addByte((byte)0xA3);
        packet.addByte((byte)0x00);
        packet.addByte((byte)0x0F);
        packet.addByte((byte)0x01);
        packet.addByte((byte)0x94);
        packet.addByte((byte)0x00);
        this.initPackets.add(packet.build());
      }
      // Command 13 is the only command whose reply run reads and decodes.
      this.sensorPacket = new PacketBuilder(13, 0, true);
      this.sensorPacket.startMessage((byte)0x00, 0x04);
      this.sensorPacket.addByte((byte)0x99);
      this.sensorPacket.addByte((byte)0x1C);
      this.sensorPacket.addByte((byte)0x00);
      this.sensorPacket.addByte((byte)0x00);
      this.sensorPacket.addInt(30);
      this.sensorPacket.addInt(0);
      this.sensorPacket.addInt(1);
      this.sensorPacket.bytes.add((byte)0x60);
      this.sensorPacket.build();
    }
    // Seeds the queue so the first sends after connection are the start-up packets followed by the
    // sensor poll.
    this.resetQueue();
  }
  
  public final synchronized void start() {
    // Simulated robots never get a thread, so nothing is ever sent for them.
    if (this.robot.simulated == true) {

      return;

    }
    // A second start on the same instance does nothing once the thread reference is set.
    if (this.thread == null) {
      log.debug(this.robot.name + ": Starting communicator");
      this.running = true;
      this.thread = new Thread(this);
      this.thread.setName(this.robot.name + " Communicator");
      this.thread.start();
    }
  }

  public final void stop() {
    log.debug(this.robot.name + ": Stopping communicator");
    this.running = false;
    // take() blocks on an empty queue, so the interrupt is needed to wake the thread and let it
    // see that running is false. join then waits for the loop to exit before the queue is cleared.
    this.thread.interrupt();
    try {
      this.thread.join();
    } catch (InterruptedException exception) {
    }
    this.queue.clear();
  }
  
  public final synchronized void enqueue(PacketBuilder data) {
    // The shared counter gives every enqueue a fresh, larger stamp, and that includes each
    // re-queue of a repeating packet.
    data.timestamp = PacketBuilder.messageCounter.incrementAndGet();
    this.queue.add(data);
  }
  
  public final synchronized void resetQueue() {
    // Pending commands are discarded, not sent.
    this.queue.clear();
    for (PacketBuilder packet : this.initPackets) {
      enqueue(packet);
    }
    enqueue(this.sensorPacket);
  }
  
  public final void run() {
    int sensorReadTimeouts;
    boolean initialised;
    InputStream input;
    OutputStream output;
    byte[] responseBuffer;
    PacketBuilder message;
    int counter;
    double elapsed;
    long timestamp;
    double avg;
    MDC.put("prefix", this.robot.name + ": ");
    sensorReadTimeouts = 0;
    message = null;
    initialised = false;
    input = null; output = null;
    counter = 0; timestamp = 0;
    while (this.running == true) {
      message = null;
      try {
        if (this.robot.connected.get() == true) {
          // Streams are fetched once per connection, with a 500 ms pause before the first send.
          // The else branch clears initialised, so a reconnect repeats this step.
          if (initialised == false) {
            input = this.robot.connector.serial.inputStream;
            output = this.robot.connector.serial.outputStream;
            Thread.sleep(500);
            initialised = true;
            timestamp = System.currentTimeMillis();
            log.debug("Initialised communicator");
          }
          message = this.queue.take();
          output.write(message.data);
          log.trace("Sent " + commandName(message) + " packet");
          switch (message.command) {
            case 13: {
              try {
                responseBuffer = PacketBuilder.readResponse(input);
                // The reading is a little-endian int in reply bytes 5 to 8. It is divided by 10
                // with integer division, e.g. 1234 becomes 123.
                ByteBuffer buffer = ByteBuffer.wrap(new byte[] {responseBuffer[5], responseBuffer[6], responseBuffer[7], responseBuffer[8]});
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                int value = buffer.getInt();
                value = value / 10;
                this.robot.putAttribute(new NamedValue("port1US", JsonObject.of((Object)(value))));
                sensorReadTimeouts = 0;
                // Every 100 reads the rate is logged and the window restarts, e.g. 100 reads in
                // 4.0 seconds logs 25.0.
                if (++counter == 100) {
                  elapsed = (System.currentTimeMillis() - timestamp) / 1000.0;
                  avg = counter / elapsed;
                  log.info("Avg sensor reads per second = " + avg);
                  counter = 0;
                  timestamp = System.currentTimeMillis();
                }
              } catch (ReadTimeoutException readError) {
                log.debug(commandName(message) + ": " + readError.getMessage());
                ++sensorReadTimeouts;
                // A successful read resets the count, so only the sixth timeout in a row raises
                // this exception. The outer catch turns it into a disconnect.
                if (sensorReadTimeouts > 5) {

                  throw new Exception("Disconnected");

                }
              }
              break;
            }
          }
        } else {
          initialised = false;
          sensorReadTimeouts = 0;
          Thread.sleep(500);
        }
      } catch (ReadTimeoutException readError) {
        log.debug(commandName(message) + ": " + readError.getMessage());
      } catch (InterruptedException ignore) {
      } catch (Exception e) {
        log.debug("Communication problem: " + e.getMessage());
        this.robot.connector.disconnect();
      } finally {
        // Repeating packets go back on the queue after each send
        if (this.running == true && message != null) {
          // Re-queueing goes through enqueue, so the packet gets a new stamp. Nothing is re-queued
          // after stop has cleared running, or when take was interrupted before a message was
          // taken.
          if (message.reset == true && message.priority == 0) {
            enqueue(message);
          }
        }
      }
    }
  }
}

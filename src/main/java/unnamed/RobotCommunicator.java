/*
 * Runs a background thread that exchanges request and reply packets with a robot over the device's
 * serial streams, one packet at a time. Callers and the thread itself add packets to a shared
 * priority queue through enqueue; the thread takes each packet, writes it, and reads the reply
 * with a timeout chosen by the packet's command. After each connection the thread queues a ping,
 * checks the model and firmware version in its reply, then polls the sensor table and publishes
 * clap and infrared values as device attributes. Packets flagged requiresAck go back on the queue
 * after each attempt, so they repeat for as long as the thread runs.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public final class RobotCommunicator extends ProtocolFormat implements Runnable {
    private static final Logger appLog = Logger.getLogger("appLogger");
    private static final Logger msgLog = Logger.getLogger("msgLogger");
    private PlayRobot device;
    private Thread thread;
    private volatile boolean running;
    /**
     * No comparator is given, so packets leave in Packet's natural ordering rather than in arrival
     * order; take blocks until one is available.
     */
    private BlockingQueue<Packet> sendQueue = new PriorityBlockingQueue<>();
    /**
     * Filled once in the constructor and replayed by requeueInit; the same packet objects are
     * queued again each time rather than rebuilt.
     */
    private List<Packet> initPackets = new ArrayList<>();
    private Packet pingPacket;
    private Packet tableReadPacket;
    /**
     * Set by the run thread from the firmware version in the ping reply, and reset to false on
     * each reinitialisation.
     */
    boolean extendedFirmware;

    public RobotCommunicator(PlayRobot device) {
        this.device = device;
        initPackets.clear();

        // Packets sent once after each (re)initialisation
        Packet packet;
        if (extendedFirmware) {
            packet = new Packet(23, 3);
            packet.type = 200;
            packet.priority = 3;
            packet.writeByte(136);
            packet.writeByte(0);
            packet.writeByte(0);
            this.initPackets.add(packet.build());
            packet = new Packet(23, 2);
            packet.type = 200;
            packet.priority = 3;
            packet.writeByte(79);
            packet.writeByte(0);
            this.initPackets.add(packet.build());
        } else {
            packet = new Packet(23, 3);
            packet.type = 200;
            packet.address = 3;
            packet.writeShort(136);
            packet.writeShort(0);
            this.initPackets.add(packet.build());
            packet = new Packet(23, 3);
            packet.type = 200;
            packet.address = 3;
            packet.writeShort(138);
            packet.writeShort(0);
            this.initPackets.add(packet.build());
            packet = new Packet(23, 2);
            packet.type = 200;
            packet.address = 3;
            packet.writeShort(79);
            packet.writeShort(0);
            this.initPackets.add(packet.build());
            packet = new Packet(23, 2);
            packet.type = 200;
            packet.address = 3;
            packet.writeShort(80);
            packet.writeShort(0);
            this.initPackets.add(packet.build());
        }

        // Added after the variant-specific packets, in both branches.
        packet = new Packet(23, 1);
        packet.type = 200;
        packet.address = 3;
        packet.writeShort(86);
        packet.writeShort(0);
        this.initPackets.add(packet.build());

        // The ping and the table read are kept apart from initPackets: run queues the ping on each
        // reinitialisation, and requeueInit adds the table read after the init list.
        this.pingPacket = new Packet(2, 100, false);
        this.pingPacket.type = 200;
        this.pingPacket.address = 1;
        this.pingPacket.build();
        this.tableReadPacket = new Packet(22, 0, true);
        this.tableReadPacket.type = 200;
        this.tableReadPacket.address = 2;
        this.tableReadPacket.writeShort(86);
        this.tableReadPacket.writeShort(11);
        this.tableReadPacket.build();

        // Pre-fills the queue so the init packets and the table read are already waiting when the
        // thread starts.
        this.requeueInit();
    }

    /**
     * Does nothing for a simulated device; otherwise a thread is created only while the field is
     * null, and stop does not clear it, so a start after stop creates no new thread.
     */
    public final synchronized void start() {
        if (this.device.simulated) {
            return;
        }

        if (this.thread == null) {
            appLog.debug(device.name + ": Starting communicator");
            running = true;
            thread = new Thread(this);
            thread.setName(device.name + " Communicator");
            this.thread.start();
        }
    }

    /**
     * Clearing running before the interrupt matters: the interrupt breaks the thread out of take
     * or sleep, its finally block then sees running false and re-queues nothing, and the loop
     * ends. The queue is emptied only after join, once the thread can add nothing more.
     */
    public final void stop() {
        appLog.debug(device.name + ": Stopping communicator");
        this.running = false;
        this.thread.interrupt();
        try {
            this.thread.join();
        } catch (InterruptedException ex) {
        }
        this.sendQueue.clear();
    }

    /**
     * Sequence assignment and insertion happen under this object's lock, so concurrent enqueue and
     * requeueInit calls cannot interleave.
     */
    public final synchronized void enqueue(Packet packet) {
        packet.assignSequence();
        this.sendQueue.add(packet);
    }

    public final synchronized void requeueInit() {
        // Drops everything pending, including a re-queued table read, before queueing the init
        // list and then the table read.
        this.sendQueue.clear();

        for (Packet packet : this.initPackets) {
            this.enqueue(packet);
        }

        this.enqueue(this.tableReadPacket);
    }

    @Override
    public final void run() {
        // Prefixes every log line written from this thread with the device name.
        MDC.put("prefix", this.device.name + ": ");

        Packet packet = null;
        // readsSent and start measure the table-read rate; missed counts consecutive table-read
        // timeouts.
        int readsSent = 0;
        boolean initialised = false;
        ClapIrSensorData sensorData = new ClapIrSensorData();
        int missed = 0;
        InputStream input = null;
        OutputStream output = null;
        long start = 0;

        while (this.running) {
            packet = null;
            try {
                // While disconnected, check every 500 ms and reset state, so the next connection
                // goes through initialisation again.
                if (!this.device.connected.get()) {
                    initialised = false;
                    missed = 0;
                    Thread.sleep(500);
                    continue;
                }

                if (!initialised) {
                    // The streams are fetched from the poller on every initialisation rather than
                    // kept across connections.
                    input = device.poller.serial.inputStream;
                    output = device.poller.serial.outputStream;
                    // The ping joins whatever is already queued; which goes first depends on the
                    // queue's ordering.
                    this.enqueue(this.pingPacket);
                    Thread.sleep(500L);

                    // Firmware capabilities are only known after the PING response
                    this.extendedFirmware = false;
                    initialised = true;
                    start = System.currentTimeMillis();
                    appLog.info("Initialised communicator");
                }

                // Blocks until a packet is queued; an interrupt from stop ends the wait with
                // InterruptedException.
                packet = this.sendQueue.take();
                packet.writeTo(output);
                appLog.trace("Sent " + commandName(packet) + " packet");

                // The command decides how the reply is read: 2 gets a 2000 ms timeout and a model
                // check, 22 gets 50 ms and sensor parsing, and others get 200 ms and only the
                // error check.
                switch (packet.command) {
                    case 2:
                        try {
                            ReadResponse response = new ReadResponse();
                            response.readFrom(input, 2000L);
                            // An error code raises IOException, which passes the local catch and
                            // reaches the outer generic handler, which disconnects.
                            if (response.errorCode() != 0x00) {
                                throw new IOException("Invalid instruction, code: " + response.errorCode());
                            }
                            sensorData.readInfo(response);
                            // Any model number other than 410 is refused; the ProtocolException is
                            // caught below and rethrown as a plain Exception, so the outer handler
                            // disconnects instead of just draining input.
                            boolean valid = sensorData.modelNumber == 410;
                            if (!valid) {
                                throw new ProtocolException("Invalid RoboKit model: " + sensorData.modelNumber);
                            }
                            // Version 76 or higher marks extended firmware; below that, the flag
                            // keeps the false set during initialisation.
                            if (sensorData.version >= 76) {
                                this.extendedFirmware = true;
                            }
                            appLog.info("Robotis Play 700 firmware version " + sensorData.version);
                            readsSent = 0;
                        } catch (ProtocolException pe) {
                            msgLog.info("Bluetooth: Problem initialising " + this.device.name);
                            msgLog.info("Bluetooth: Switch on by holding start button for 2 beeps");
                            appLog.info(commandName(pingPacket) + ": " + pe.getMessage());
                            throw new Exception("Missing or invalid PING response", pe);
                        }
                        break;

                    case 22:
                        try {
                            ReadResponse response = new ReadResponse();
                            response.readFrom(input, 50L);
                            if (response.errorCode() != 0x00) {
                                throw new IOException("Invalid instruction, code: " + response.errorCode());
                            }
                            // Each good reply resets the timeout count, so only 20 timeouts in a
                            // row count as a disconnection.
                            missed = 0;
                            // Only a 22-byte frame is parsed; any other length is logged and
                            // skipped, and it is not counted in readsSent.
                            if (response.frame.toByteArray().length == 22) {
                                sensorData.clapCountLast = response.getByte(0);
                                sensorData.clapCountLive = response.getByte(1);
                                // The infrared readings are 16-bit values at offsets 7, 5 and 9,
                                // so left and right are not in offset order.
                                sensorData.leftIR = response.getShort(7);
                                sensorData.rightIR = response.getShort(5);
                                sensorData.centreIR = response.getShort(9);
                                device.putAttribute(new NamedValue("clapCountLast", JsonObject.of(sensorData.clapCountLast)));
                                device.putAttribute(new NamedValue("clapCountLive", JsonObject.of(sensorData.clapCountLive)));
                                device.putAttribute(new NamedValue("leftIR", JsonObject.of(sensorData.leftIR)));
                                device.putAttribute(new NamedValue("rightIR", JsonObject.of(sensorData.rightIR)));
                                device.putAttribute(new NamedValue("centreIR", JsonObject.of(sensorData.centreIR)));
                                readsSent++;
                                // Every 100 reads the rate is logged, e.g. 100 reads over 2500 ms
                                // gives 100 / 2.5 = 40 reads per second, and then both the count
                                // and the start time restart.
                                if (readsSent == 100) {
                                    long end = System.currentTimeMillis();
                                    double period = (end - start) / 1000.0;
                                    appLog.info("Avg control table reads per second = " + (readsSent / period));
                                    readsSent = 0;
                                    start = System.currentTimeMillis();
                                }
                            } else {
                                appLog.debug("Incorrect response packet length");
                            }
                        } catch (PacketTimeoutException rte) {
                            appLog.debug(commandName(packet) + ": " + rte.getMessage());
                            // Twenty consecutive timeouts, 1000 ms of 50 ms waits in total, are
                            // treated as a lost connection.
                            missed++;
                            if (missed >= 20) {
                                throw new Exception("Disconnected");
                            }
                        }
                        break;

                    default:
                        ReadResponse response = new ReadResponse();
                        response.readFrom(input, 200L);
                        if (response.errorCode() != 0x00) {
                            throw new IOException("Invalid instruction, code: " + response.errorCode());
                        }
                        break;
                }
            } catch (ProtocolException pe) {
                // A malformed reply leaves the connection up; the bytes still waiting are drained
                // so the next read does not begin inside leftovers, and any failure while draining
                // is ignored.
                appLog.warn(commandName(packet) + ": " + pe.getMessage());
                try {
                    InputStream in = input;
                    int numDiscardBytes = in.available();
                    if (numDiscardBytes > 0) {
                        byte[] tempBuffer = new byte[numDiscardBytes];
                        int ndb = in.read(tempBuffer, 0, numDiscardBytes);
                        appLog.warn("Binned " + ndb + " bytes from input stream");
                    }
                } catch (Exception ex) {
                }
            } catch (InterruptedException ie) {
            } catch (Exception e) {
                // Any other failure, such as an error code, a refused ping or repeated timeouts,
                // asks the poller to disconnect; later passes wait in the disconnected branch once
                // connected reads false.
                appLog.warn("Communication problem: " + e.getMessage());
                device.poller.disconnect();
            } finally {
                // A packet with requiresAck set is queued again after every attempt, whether it
                // succeeded or failed, and gets a new sequence from enqueue; once running is false
                // nothing is re-queued.
                if (this.running && packet != null && packet.requiresAck) {
                    this.enqueue(packet);
                }
            }
        }
    }
}

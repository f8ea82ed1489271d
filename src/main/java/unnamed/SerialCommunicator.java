package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/** 
 * A single instance of this class runs and handles the
 * PING, READ and WRITE instructions to the controller.
 * It runs on a separate thread and initialises the
 * connection whenever it becomes connected.
 */
public final class SerialCommunicator extends ProtocolFormat implements Runnable {
	private static final Logger log = Logger.getLogger("appLogger");
	private static final Logger msgLog = Logger.getLogger("msgLogger");
	private DreamRobot connection;
	
	private Thread thread;
	/**
	 * Volatile because stop clears it from another thread.
	 */
	private volatile boolean running;
	
	/** Outbound packet queue */
	private BlockingQueue<Packet> sendQueue = new PriorityBlockingQueue<Packet>();
	/** Initialisation Instructions for Microcontroller */
	private List<Packet> initPackets = new ArrayList<Packet>();
	/** Other Pre-Built Packets */
	private Packet pingPacket;
	private Packet sensorReadPacket;
	private Packet sensorReadBackup;
	
	/**
	 * Creates and initialises a new serial communicator
	 * for the given connection.
	 */
    public SerialCommunicator(DreamRobot connection) {
    	this.connection = connection;
    	
    	// Initialisation packet list
    	Packet resetSpeedMotor1Packet;
    	Packet resetSpeedMotor2Packet;
    	Packet resetModeMotor3Packet;
    	Packet stopClappingPacket;
    	Packet torqueOffMotor4Packet;
    	
    	initPackets.clear();
    	
    	// Each init packet names a start address followed by consecutive values. 152 with two
    	// shorts covers 152..155, the speed addresses that method 4 uses for ports 1 and 2.
    	resetSpeedMotor1Packet = new Packet(23, 1);
    	resetSpeedMotor1Packet.type = 200;
        resetSpeedMotor1Packet.address = 3;
        resetSpeedMotor1Packet.writeShort(152);
        resetSpeedMotor1Packet.writeShort(0); // Set Motor 1 Speed = 0
        resetSpeedMotor1Packet.writeShort(0); // Set Motor 2 Speed = 0
        initPackets.add(resetSpeedMotor1Packet.build());

        resetSpeedMotor2Packet = new Packet(23, 1);
        resetSpeedMotor2Packet.type = 200;
        resetSpeedMotor2Packet.address = 3;
        // 136 with two shorts covers 136..139, the speed addresses for ports 3 and 4.
        resetSpeedMotor2Packet.writeShort(136);
        resetSpeedMotor2Packet.writeShort(0); // Set Motor 3 Speed = 0
        resetSpeedMotor2Packet.writeShort(0); // Set Motor 4 Speed = 0
        initPackets.add(resetSpeedMotor2Packet.build());
        
        resetModeMotor3Packet = new Packet(23, 1);
        resetModeMotor3Packet.type = 200;
        resetModeMotor3Packet.address = 3;
        resetModeMotor3Packet.writeShort(104);
        resetModeMotor3Packet.writeByte(1);
        resetModeMotor3Packet.writeByte(1);
        initPackets.add(resetModeMotor3Packet.build());
        
        stopClappingPacket = new Packet(23, 1);
        stopClappingPacket.type = 200;
        stopClappingPacket.address = 3;
        stopClappingPacket.writeShort(86);
        stopClappingPacket.writeByte(0);
        initPackets.add(stopClappingPacket.build());
        
        torqueOffMotor4Packet = new Packet(23, 1);
        torqueOffMotor4Packet.type = 200;
        torqueOffMotor4Packet.address = 3;
        // 212 with two bytes covers 212 and 213, the addresses that method 2 writes for torque 0
        // on ports 3 and 4.
        torqueOffMotor4Packet.writeShort(212);
        torqueOffMotor4Packet.writeByte(0); // Motor 3 torque off
        torqueOffMotor4Packet.writeByte(0); // Motor 4 torque off
        initPackets.add(torqueOffMotor4Packet.build());
        
    	// Command packets
        pingPacket = new Packet(2, 100, false);
        pingPacket.type = 200;
        pingPacket.address = 1;
        pingPacket.build();
        
        // The main read and its backup carry the same payload and differ only in the second
        // constructor argument. The finally block below decides which one repeats.
        sensorReadPacket = new Packet(22, 0, true);
        sensorReadPacket.type = 200;
        sensorReadPacket.address = 2;
        sensorReadPacket.writeShort(86);
        sensorReadPacket.writeShort(139);
        sensorReadPacket.build();
        
        sensorReadBackup = new Packet(22, 1, true);
        sensorReadBackup.type = 200;
        sensorReadBackup.address = 2;
        sensorReadBackup.writeShort(86);
        sensorReadBackup.writeShort(139);
        sensorReadBackup.build();
        
        // Queue the initial packets
        reset();
    }
    
    /**
	 * Start the serial communicator thread if not already running
	 * and attempt to establish a connection.
	 * Has no effect if the connection is simulated.
	 */
    public final synchronized void start() { 
    	// Communication is disabled when simulated
    	if (connection.simulated) return;
    	
        // Starts at most once. The thread field is never cleared, so this instance doesn't start
        // again after stop.
        if (thread == null) {
        	log.debug(connection.name + ": Starting communicator");
            running = true;         
            this.thread = new Thread(this);
            this.thread.setName(connection.name + " Communicator");
            this.thread.start();
        }
    }

    /**
	 * Stop the serial communicator thread and clear the send queue.
	 */
    public final void stop() {
    	log.debug(connection.name + ": Stopping communicator");
        // Order: clear running, interrupt to break out of take or sleep, then wait for the loop to
        // end. The queue is cleared last so that the finally re-queue can't refill it afterwards.
        running = false;        
        this.thread.interrupt();
        try {
    		thread.join();
    	} catch (InterruptedException ex) {}
    	sendQueue.clear();
    }
    
    /** 
     * Adds the specified packet to the send queue.
     * Thread-safe, so can be called from any thread.
     */
    public final synchronized void enqueue(Packet packet) {
    	// Sequence assignment and insertion share one lock, so they don't interleave between
    	// threads.
    	packet.assignSequence();
        sendQueue.add(packet);
    }
    
    /** Clears the send queue and queues the initialisation and sensor read packets. */
    public final synchronized void reset() {
    	// Any pending commands are dropped. The init packets and the continuous read are queued
    	// again.
    	sendQueue.clear();
        
    	// Add initialisation packets
	    for (Packet initPacket : initPackets) {
	        enqueue(initPacket);
	    }
	    
	    // Re-start continuous sensor read
	    enqueue(sensorReadPacket);
    }
    
    /**
     * Main loop for sending packets and reading their responses.
     * Initialises the streams and sends a ping whenever newly connected.
     */
    @Override
    public final void run() {
    	MDC.put("prefix", this.connection.name + ": ");
    	
        ClapIrPortSensorData ce = new ClapIrPortSensorData();
        
        InputStream input = null;
        OutputStream output = null;
        int failCount = 0;
        boolean resetFlag = false; // Whether the streams have been initialised
        
        // A fresh memory map for each run, published on the robot so that request handlers use the
        // same one.
        MemoryMap memoryMap = new MemoryMap();
        this.connection.memoryMap = memoryMap;
        long startTime = 0;
        int readCount = 0;
        
        while (running) {
            Packet packet = null;
            try {
            	
                // When disconnected: reset vars, sleep and continue
                if (!connection.connected.get()) {
                    // While disconnected, the loop polls every 500 ms. It forgets the handshake,
                    // so a reconnect re-reads the streams and pings again.
                    resetFlag = false;
                    failCount = 0;
                    Thread.sleep(500);
                    continue;
                }
                
                // When newly connected: establish the streams, and then check for a valid response to a Ping()
                if (resetFlag == false) {
                    // Reset the streams
                	input = connection.poller.serial.inputStream;
                    // The ping is queued, then a 500 ms pause before the first take.
                    output = connection.poller.serial.outputStream;
                    
                    enqueue(pingPacket);
              
                    Thread.sleep(500);
                    
                    resetFlag = true;
                   
                    startTime = System.currentTimeMillis();
                    
                    log.info("Initialised communicator");
                } 
                
                // Main comms functionality: take the next packet from the send queue and write it to the stream 
                packet = sendQueue.take();

                // Two-byte values are kept low byte first: 300 sits as 0x2C at the address and
                // 0x01 at address+1. Example: params at 136 and 156 (two bytes each). If only 136
                // differs, 156 is removed and 136..137 is sent. If both differ, 136..157 (22
                // bytes) is sent, including the map's bytes in between.
                if (packet.hasParams) {
                	// Keep only params whose values differ from the memory map, updating it
                	MemoryMap memory = connection.memoryMap;
                	boolean changed = false;
                	Iterator iterator = packet.params.entrySet().iterator();
                	while (iterator.hasNext()) {
                		Map.Entry entry = (Map.Entry) iterator.next();
                		int address = (Integer) entry.getKey();
                		int size = ((int[]) entry.getValue())[0];
                		int value = ((int[]) entry.getValue())[1];
                		int index = address - memory.baseAddress;
                		if (size == 1) {
                			if (memory.data[index] != value) {
                				memory.write(address, value);
                				changed = true;
                			} else {
                				iterator.remove();
                			}
                		} else if (((memory.data[index + 1] & 0xff) << 8 | memory.data[index] & 0xff) != value) {
                			memory.data[index] = (byte) value;
                			memory.data[index + 1] = (byte) (value >> 8);
                			changed = true;
                		} else {
                			iterator.remove();
                		}
                	}
                	// The finally block still runs on continue.
                	if (!changed) continue; // Don't send if no new params to send
                	
                	// Write the memory range covering the remaining params
                	int start = packet.params.firstKey().intValue();
                	// Length is the last address plus its size minus the first: 156 + 2 - 136 =
                	// 22.
                	Map.Entry last = packet.params.lastEntry();
                	int length = ((Integer) last.getKey()).intValue() + ((int[]) last.getValue())[0] - start;
                	packet.writeShort(start);
                	packet.writeBytes(memory.read(start, length));
                	if (packet.build() == null) continue;
                }
                
                // Whether a response is read depends on the command.
                packet.writeTo(output);
                log.trace("Sent " + commandName(packet) + " packet");

                // We must read a response if required by command packet, otherwise check to ensure we re-read clap count
                switch (packet.command) {
                
                	// Ping: 2000 ms timeout. The model number must be 380 and the firmware at
                	// least 32. Any failure here reaches the generic handler and disconnects.
                	case 2:
                		ReadResponse res1;
	                	try {
	                		res1 = new ReadResponse();
	                		res1.readFrom(input, 2000);
	                		
	                    	int error = (int) res1.errorCode();
	                    	if (error != 0) throw new IOException("Invalid instruction, code: " + error);
	                    	ce.readInfo(res1);
	                    	
	                        // Check for the correct model response
	                        boolean correctID = (ce.modelNumber == 380);
	                        boolean validID = false;
	                        if (correctID) validID = true;
	                        
	                        // Check for errors
	                        if (!validID) throw new ProtocolException("Invalid Edbot Dream model: " + ce.modelNumber);

	                        // Log the firmware version or fail if it is obsolete
	                        int firmwareVersion = ce.version;
	                        if (firmwareVersion >= 32) {
	                            log.info("Robotis Dream firmware version " + ce.version);
	                        } else {
	                            log.info("Incompatible firmware version " + firmwareVersion);
	                            msgLog.info("Bluetooth: Incompatible firmware version " + firmwareVersion);
	                            msgLog.info("Bluetooth: Please upgrade to version 32 or higher");
	                            throw new Exception("Incompatible firmware version " + firmwareVersion);
	                        }
	                        
	                        readCount = 0;
	                	} catch (ProtocolException ex) {
	                		msgLog.info("Bluetooth: Problem initialising " + connection.name);
	                		msgLog.info("Bluetooth: Switch on by holding start button for 2 beeps");
	                        log.info(commandName(pingPacket) + ": " + ex.getMessage());
	                        throw new Exception("Missing or invalid PING response", ex);
	                	}
	                	break;
	                
                	// Read: 500 ms timeout. The payload replaces the map only when its length
                	// matches; sensors are decoded either way. putAttribute broadcasts only
                	// changes.
                	case 22:
			            try {
			            	ReadResponse res2;
	            			res2 = new ReadResponse();
	            			res2.readFrom(input, 500);
	            			
	            			int error = (int) res2.errorCode();
	                    	if (error != 0) throw new IOException("Invalid instruction, code: " + error);

	            			failCount = 0;
				            
	            			// Get data contents of READ response packet and populate control table array
	            			byte[] res2Data = res2.getPayload();
	            			MemoryMap mem = memoryMap;
	            			if (res2Data.length == mem.length) mem.data = res2Data;
				                
		            		// Update clap count, IR and port sensor values
		            		ce.readSensors(res2);
			            	
			            	Robot robot = connection;
			            	robot.putAttribute(new NamedValue("clapCountLast", JsonObject.of(Integer.valueOf(ce.clapCountLast))));
			            	robot.putAttribute(new NamedValue("clapCountLive", JsonObject.of(Integer.valueOf(ce.clapCountLive))));
			            	robot.putAttribute(new NamedValue("leftIR", JsonObject.of(Integer.valueOf(ce.leftIR))));
			            	robot.putAttribute(new NamedValue("rightIR", JsonObject.of(Integer.valueOf(ce.rightIR))));
			            	robot.putAttribute(new NamedValue("centreIR", JsonObject.of(Integer.valueOf(ce.centreIR))));
			            	robot.putAttribute(new NamedValue("port3", JsonObject.of(Integer.valueOf(ce.port3))));
			            	robot.putAttribute(new NamedValue("port4", JsonObject.of(Integer.valueOf(ce.port4))));
			                
			                readCount++;
			                // Rate over the last 100 reads, timed from the handshake or the
			                // previous report: 100 reads in 4 s logs 25.
			                if (readCount == 100) {
		            			double totalTime = (System.currentTimeMillis() - startTime) / 1000.0;
		            			log.info("Avg control table reads per second = " + (readCount/totalTime));
		            			readCount = 0;
		            			startTime = System.currentTimeMillis();
		            		}
			            } catch (PacketTimeoutException ex) {
			            	log.warn(commandName(packet) + ": " + ex.getMessage());
				        	failCount++;
				        	if (failCount > 5) throw new Exception("Disconnected");
			        	}
			            break;
			            
		            // Any other write. If a non-read packet is next, the backup read is queued so
		            // that a burst of writes doesn't starve sensor reads.
		            default:
		            	ReadResponse res3;
	            		res3 = new ReadResponse();
	            		res3.readFrom(input, 500);
	            			
	            		int error = (int) res3.errorCode();
	            		if (error != 0) throw new IOException("Invalid instruction, code: " + error);
		            	
		            	// Nothing to do if the queue is empty or a sensor read is next
		            	Packet next = sendQueue.peek();
			            if (next == null || next.command == 22) {
			            } else {
			            	// Otherwise re-schedule a sensor read to ensure a regular read
			            	enqueue(sensorReadBackup);
			            }
			            break;               
                }
            
            // Handle invalid packet exceptions and bin any unrecognised incoming messages
            } catch (ProtocolException ex) {
                // The link stays up. After 50 ms, any bytes that have arrived are discarded so
                // that the next response starts aligned.
                log.warn(commandName(packet) + ": " + ex.getMessage());
                
                InputStream tmpInputStream = input;
                try {
                    Thread.sleep(50);
                    int count = tmpInputStream.available();
                    if (count > 0) {
                        // Read all outstanding data and do nothing with it
                        byte[] inputBytes = new byte[count];
                        int n = tmpInputStream.read(inputBytes, 0, count);
                        log.warn("Binned " + n + " bytes from input stream");
                    }
                } catch (Exception ignore) {
                }
            } catch (InterruptedException ex) { 
            } catch (Exception ex) {
            	// Interrupts just loop back to the running check. Any other failure disconnects,
            	// and the loop idles until the link is up again.
            	log.warn("Communication problem: " + ex.getMessage());
            	connection.poller.disconnect();
            } finally {
                // Re-queue packets flagged as requiring it
                if (running && packet != null) {
            		// Skipped after stop so the cleared queue stays empty. This is how the
            		// continuous read repeats, with a new sequence each time.
            		if (packet.requiresAck && packet.priority == 0) {
	                    enqueue(packet);
	                }
                }
            }
        }
    }
}

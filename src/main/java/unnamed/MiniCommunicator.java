/*
 * Drives a serial conversation with a robot controller on one background thread: callers put
 * Packet objects on a priority queue through enqueue, and run takes them one at a time, writes
 * each to the poller's output stream and reads the reply its command expects. On each new
 * connection run queues a ping and a servo scan. The scan's replies fill servoIds, from which
 * buildPackets makes the per-servo templates that initServos then queues. The recurring status
 * request of the active protocol, command 21 or 20 chosen by useNewProtocol, is put back on the
 * queue after each use. Reply data is published as attributes on the MiniRobot.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public final class MiniCommunicator extends ProtocolFormat implements Runnable {

	private static final Logger appLog = Logger.getLogger("appLogger");
	private static final Logger msgLog = Logger.getLogger("msgLogger");
	
	/**
	 * Robot whose simulated flag, name, connected state, poller streams and attributes this class
	 * reads and writes.
	 */
	MiniRobot connection;
	boolean servoOn;
	boolean useNewProtocol;
	boolean extendedServoData;
	
	private Thread thread;
	private volatile boolean running;
	
	/**
	 * Shared between caller threads and run; no comparator is given, so the order in which take
	 * returns packets comes from Packet's own comparison.
	 */
	BlockingQueue<Packet> queue = new PriorityBlockingQueue<>();
	
	/**
	 * Servo ids found by the last scan (the command 3 replies); null until the first scan, and
	 * templates 20, 16 and 11 are built from it.
	 */
	List<Integer> servoIds;
	
	/**
	 * Taken from the ping reply; below 20 a finished motion also re-queues packet 16.
	 */
	private int firmwareVersion;
	
	public MiniCommunicator(MiniRobot connection) {
		this.connection = connection;
		
		this.resetFlags();
		
		loadPacketTemplates();
	}
	
	public final synchronized void start() {
		// A simulated robot never gets a thread, so packets queued for it are never sent.
		if (connection.simulated) {
			return;
		}
		
		// Guards against a second thread; stop does not clear this field, so a stopped
		// communicator is not restarted by this method.
		if (this.thread == null) {
			appLog.debug(connection.name+": Starting communicator");
		
			this.running = true;
				
			(this.thread = new Thread(this)).setName(connection.name+" Communicator");
					
			this.thread.start();
		}
	}
	
	public final void stop() {
		appLog.debug(connection.name+": Stopping communicator");
		
		// Clearing running before the interrupt matters: the interrupt wakes a blocking take or
		// sleep, the InterruptedException is swallowed, and the loop then sees running false and
		// exits, while the finally block stops re-queueing.
		this.running = false;
		this.thread.interrupt();

		try {
			this.thread.join();
		}
		catch (InterruptedException e) {}
		
		// Cleared only after join, once run can no longer add packets.
		this.queue.clear();
	}
	
	/**
	 * Null is dropped silently, which matters because getPacket returns null for templates 20, 16
	 * and 11 until a scan has built them.
	 */
	public final synchronized void enqueue(Packet ct) {
		if (ct == null) {
			return;
		}
		
		ct.assignSequence();
		
		queue.add(ct);
	}

	/**
	 * Queues the motion template, packets 16 and 11 and a fresh status packet, then removes both
	 * recurring requests (21 and 20) and adds back only the one for the active protocol. Before
	 * the first scan 16, 11 and 20 are null: enqueue drops them, and the queue's remove returns
	 * false for null.
	 */
	public final void initServos(boolean reset) {
		if (reset) {
			this.resetFlags();
		}
		
		// Initialise/refresh the status of all servos:
		
		this.enqueue(getPacket(8));
		this.enqueue(getPacket(16));
		this.enqueue(getPacket(11));
		this.enqueue(this.buildStatusPacket());

		// Set port and status read packets to the appropriate protocol:
		
		this.queue.remove(getPacket(21));
		this.queue.remove(getPacket(20));
		
		// New protocol: servo ids are published and port data (21) is polled; old protocol: port
		// names are registered and the servo status request (20) is polled instead.
		if (this.useNewProtocol) {
			ServoStatus.publishIds(this.connection,this.servoIds);
		
			this.enqueue(getPacket(21));
		}
		else {
			PortSensorData.registerPortNames(this.connection);
			
			this.enqueue(getPacket(20));
		}
	}
	
	final void setMotionLeds(boolean on) {
		// The flag is read when the packet is built, so it must be set first.
		this.servoOn = on;
		
		this.enqueue(this.buildStatusPacket());
	}

	final void useNewSensorReporter(boolean on) {
		this.useNewProtocol = on;
		
		// Passing false keeps the other flags; only the queued recurring request is swapped to
		// match the new protocol.
		this.initServos(false);
	}
	
	/**
	 * Writes the queued packets to the controller and reads their responses while the connection is up.
	 *  Before each write the thread sleeps 80ms, or 100ms before a port data request.
	 */
	@Override
	public final void run() {
		MDC.put("prefix",connection.name+": ");
		
		// One instance lives for the whole thread, so firmware info from the ping and port values
		// from later replies accumulate in it.
		final PortSensorData portData = new PortSensorData();
		
		// Counts consecutive read timeouts of the recurring request; a good reply to 20 or 21, or
		// a lost connection, resets it, and the fifth timeout in a row forces a disconnect.
		int failures = 0;
		
		InputStream input = null;
		OutputStream output = null;
		
		boolean initialised = false;
		Packet ct;
		
		while (this.running) {
			ct = null;

			try {
				// While disconnected the initialised flag drops, so the next connection re-reads
				// the streams and re-identifies the controller.
				if (!connection.connected.get()) {
					initialised = false;
					failures = 0;
					
					Thread.sleep(500L); // We're still waiting to be connected
						
					continue; // No point sending packets unless there is a valid connection
				}
				else if (!initialised) {
					input = connection.poller.serial.inputStream;
						
					output = connection.poller.serial.outputStream;
						
					// Packets queued for a previous connection are dropped before the ping (2) and
					// the scan (3) are queued.
					queue.clear();
						
					// Check what type of controller we are connected to:
						
					this.enqueue(getPacket(2));
					this.enqueue(getPacket(3));
											
					initialised = true;

					appLog.info("Initialised communicator");
				}
					
				// Blocks until a packet is queued; the interrupt from stop ends the wait.
				ct = queue.take();
					
				// Motion packets are only sent while waiting for a motion to complete
					
				if (ct.command == 8) {
					continue;
				}
				
				// Add wait time between requests:
				
				if (ct.command == 21) {
					Thread.sleep(100L);
				}
				else {
					Thread.sleep(80L);
				}
			
				ct.writeTo(output);
				
				appLog.trace("Sent " + commandName(ct) +" packet");
			
				ReadResponse response;
				
				// Each case reads the reply to the command just written; any Exception that
				// escapes and is neither a ProtocolException nor an InterruptedException reaches
				// the generic catch below and disconnects.
				switch (ct.command) {
					case 2:
						try {
							(response = new ReadResponse()).readFrom(input, 2000L);

							// A non-zero error code becomes an IOException, which nothing here
							// catches, so the connection is dropped.
							if (response.errorCode() != 0) {
								throw new IOException("Invalid instruction, code: " + response.errorCode());
							}

							portData.readInfo(response);

							// Any other model number, and firmware version 24, end the connection
							// attempt through the generic catch below.
							boolean valid = portData.modelNumber == 400;

							if (!valid) {
								throw new ProtocolException("Invalid Edbot model: " + portData.modelNumber);
							}
								
							this.firmwareVersion = portData.version;
								
							if (this.firmwareVersion == 24) {
								appLog.info("Incompatible firmware version "+this.firmwareVersion);
									
								msgLog.info("Firmware version "+this.firmwareVersion+" is incompatible, please update");

								throw new Exception("Incompatible firmware version "+this.firmwareVersion);
							}
								
							appLog.info("Robotis OpenCM 9.04 firmware version "+this.firmwareVersion);
						}
						catch (ProtocolException e) {
							msgLog.info("Bluetooth: Problem identifying the Edbot model");
							
							appLog.info(commandName(ct)+": "+e.getMessage());
										
							// Rethrown as a plain Exception so the outer ProtocolException handler
							// is bypassed and the poller disconnects.
							throw new Exception("Missing or invalid PING_CONTROLLER response",e);
						}
						break;
							
					case 3:
						// Collects scan replies for about one second: each read waits up to 500
						// ms, a ProtocolException jumps to the time check, and a reply of type 200
						// is not taken as a servo. For example, replies of types 1, 2 and 200 give
						// servoIds [1, 2]; a repeated id is added again.
						final long current = System.currentTimeMillis();
							
						this.servoIds = new ArrayList<>();
							
						do {
							try {
								(response = new ReadResponse()).readFrom(input,500L);

								if (response.errorCode() != 0) {
									throw new IOException("Invalid instruction, code: " + response.errorCode());
								}
								else {
									final int id;
									if ((id = response.type) != 200) {
										servoIds.add(id);
									}
								}
							}
							catch (ProtocolException e) {
								continue;
							}
								
						} while (System.currentTimeMillis()-current <= 1000L);
							
						// Finding no servos is treated as a communication failure and disconnects.
						if (this.servoIds.size() == 0) {
							throw new Exception("No servos found!");
						}
							
						// Templates must exist before initServos runs, otherwise the per-servo
						// packets are null and dropped.
						this.buildPackets(this.servoIds);
							
						this.initServos(false);
						
						StringBuffer servoList = new StringBuffer();
							
						for (int i=0; i<this.servoIds.size(); i++) {
							if (i > 0) {
								servoList.append(",");
							}
							servoList.append(this.servoIds.get(i));
						}
							
						appLog.info("Found " + this.servoIds.size() + " servos: " + servoList);
						break;
						
					case 6:
						// If the first reply fails with a ProtocolException, the wait is skipped
						// and no motionComplete attribute is set.
						try {
							(response = new ReadResponse()).readFrom(input,500L);

							if (response.errorCode() != 0) {
								throw new IOException("Invalid instruction, code: " + response.errorCode());
							}
						}
						catch (ProtocolException e) {
							appLog.warn(commandName(ct)+": "+e.getMessage());
							break;
						}
						
						appLog.info("Waiting for motion to complete");
						
						final long started = System.currentTimeMillis();
						
						// Poll the controller until the motion has finished, a queued motion packet is due or 10 minutes have passed
						
						while (System.currentTimeMillis()-started < 600000L) {
							final Packet next;
							
							if ((next = queue.peek()).command == 8) {
								queue.remove(next);
								
								next.writeTo(output);
								
								appLog.trace("Sent " + commandName(next) +" packet");
								
								try {
									(response = new ReadResponse()).readFrom(input,500L);

									if (response.errorCode() != 0) {
										throw new IOException("Invalid instruction, code: " + response.errorCode());
									}
								}
								catch (ProtocolException e) {
									appLog.warn("Timeout waiting for " + commandName(next) +" packet");
								}
								break;
							}
							
							// A reply whose type differs from the poll packet's type means the
							// motion is still running, so the loop polls again.
							getPacket(7).writeTo(output);
							
							try {
								(response = new ReadResponse()).readFrom(input,100L);

								if (response.errorCode() != 0) {
									throw new IOException("Invalid response packet " + response);
								}
								
								if (response.type == getPacket(7).type) {
									appLog.info("Motion completed in " + (System.currentTimeMillis()-started) + "ms");
									break;
								}
							}
							catch (ProtocolException e) {
								// No reply yet, poll again
							}
						}

						// Reached however the wait loop ended, including the ten-minute limit, so
						// the busy marker for ct.label is cleared.
						NamedValue.removeIfPresent(connection, "busy", ct.label);

						connection.putAttribute(new NamedValue("motionComplete", JsonObject.of(ct.label)));
					
						// If no scan has built packet 16 yet, enqueue drops the null.
						if (this.firmwareVersion < 20) {
							this.enqueue(getPacket(16));
						}
						break;
							
					case 19:
					// Status packets from buildStatusPacket (9) and command 19 only need their
					// reply consumed and its error code checked.
					case 9:
						// Get response to the status packet
						(response = new ReadResponse()).readFrom(input,500L);
							
						if (response.errorCode() != 0) {
							throw new IOException("Invalid instruction, code: " + response.errorCode());
						}
	
						break;
							
					case 20:
						try {
							List<Integer> servos = new ArrayList<Integer>();
							ServoStatus status;
														
							// Reads one reply per known servo; the count of accepted replies ends
							// the loop, not the number of distinct ids, so a repeated id counts
							// twice. Under the new protocol nothing is counted, so only an
							// exception ends it.
							while (servos.size() < servoIds.size()) {
								(response = new ReadResponse()).readFrom(input,200L);

								if (response.errorCode() != 0) {
									throw new IOException("Invalid instruction, code: " + response.errorCode());
								}
								
								// Any reply, even one for an unknown id, resets the timeout
								// counter.
								failures = 0;
									
								// The old protocol gets the status from the servo status packets.
								//  The new protocol gets the port statuses from the port status packet
									
								if (!this.useNewProtocol) {
									// Track the servos that we receive data for
									
									int servoId = response.type;
									
									if (this.servoIds.contains(servoId)) {
										servos.add(servoId);
								
										(status=new ServoStatus()).readFrom(response);
											
										status.publish(this.connection,this.extendedServoData);
										
										appLog.trace(status);
									}
								}
							}
						}
						catch (PacketTimeoutException e) {
							// Timeouts count toward a disconnect only under the protocol that
							// polls this packet; for example, five timeouts of 20 in a row under
							// the old protocol, with no good reply between them, disconnect.
							if (!this.useNewProtocol) {
								appLog.debug(commandName(ct)+": "+e.getMessage());
									
								// Disconnect after 5 consecutive timeouts
									
								if (++failures >= 5) {
									throw new Exception("Disconnected");
								}
							}
						}
						catch (ProtocolException e) {
							appLog.warn(commandName(ct)+": "+e.getMessage());
							
							// Unreadable bytes are flushed so that the next read starts on a fresh
							// reply.
							discardInput(input);
						}
						break;
							
					case 21:
						try {
							(response = new ReadResponse()).readFrom(input,200L);
							
							if (response.errorCode() != 0) {
								throw new IOException("Invalid instruction, code: " + response.errorCode());
							}
								
							failures = 0;
								
							if (this.useNewProtocol) {
								// Port values are read into the shared portData, and all four
								// ports are republished on every poll.
								portData.readPorts(response);
								
								Robot robot = this.connection;
								
								robot.putAttribute(new NamedValue("port1",JsonObject.of(portData.port1)));
								robot.putAttribute(new NamedValue("port2",JsonObject.of(portData.port2)));
								robot.putAttribute(new NamedValue("port3",JsonObject.of(portData.port3)));
								robot.putAttribute(new NamedValue("port4",JsonObject.of(portData.port4)));
							
								appLog.trace(portData);
							}
						}
						catch (PacketTimeoutException e) {
							if (this.useNewProtocol) {
								appLog.debug(commandName(ct)+": "+e.getMessage());
										
								// Disconnect after 5 consecutive timeouts
									
								if (++failures >= 5) {
									throw new Exception("Disconnected");
								}
							}
						}
						catch (ProtocolException e) {
							appLog.warn(commandName(ct)+": "+e.getMessage());
							
							discardInput(input);
						}
						break;
								
					// Everything else does not support a response.
				} // end-of-switch
			} // end-of-try
			catch (ProtocolException e) {
				// Protocol errors not handled inside the cases keep the connection: leftover input
				// is flushed and the loop continues.
				appLog.warn(commandName(ct)+": "+e.getMessage());
					
				discardInput(input);
			}
			catch (InterruptedException e) {}
			catch (Exception e) {
				appLog.warn("Communication problem: "+e.getMessage());
				
				// Any other failure asks the poller to disconnect; initialised is cleared only
				// once connected reads false.
				connection.poller.disconnect();
			} // end-of-catch
			finally {
				// Requeue the recurring status packet of the active protocol
				if (running && ct != null && ct.requiresAck) {
					if (ct.command == 21 && this.useNewProtocol) {
						this.enqueue(ct);
					}
					else if (ct.command == 20 && !this.useNewProtocol) {
						this.enqueue(ct);
					}
				}
			}
		} // end-of-while
	}

	/**
	 * Maps a command number to its template; filled once by loadPacketTemplates and extended by
	 * buildPackets after each scan, which replaces 20, 16 and 11.
	 */
	private Map<Integer,Packet> packetTemplates = null;
	
	/**
	 * Synchronized and null-checked so the templates are built only once per instance; getPacket
	 * hands out these same objects, so one Packet can be enqueued many times.
	 */
	private synchronized void loadPacketTemplates() {
		if (packetTemplates == null) {
			packetTemplates = new HashMap<>();
			
			Packet ct;
	
			// Controller ping

			(ct = new Packet(2, 120)).type = 0xC8;
			ct.address = 0x01;
			
			packetTemplates.put(2, ct.build());

			// Servo scan

			(ct = new Packet(3, 100)).type = 0xFE;
			ct.address = 0x01;
			
			packetTemplates.put(3, ct.build());

			// Motion status poll

			(ct = new Packet(7)).type = 0x01;
			ct.address = 0x02;
			
			ct.writeShort(0x25);
			ct.writeShort(0x02);
			
			packetTemplates.put(7, ct.build());

			// Port data request
			
			(ct = new Packet(21,-1,true)).type = 0xC8;
			ct.address = 0x02;
			
			ct.writeShort(0x0180);
			ct.writeShort(0x08);

			packetTemplates.put(21, ct.build());

			// Motion packet
			
			(ct = new Packet(8,1000)).type = 0xC8;
			ct.address = 0x03;

			ct.writeShort(0x42);
			ct.writeShort(0);
			
			packetTemplates.put(8, ct.build());
		}
	}
	
	/**
	 * Rebuilt after each scan with one entry per servo id; for example, ids [1, 2] add 2 bytes to
	 * packet 20, 8 bytes to packet 16 and 4 bytes to packet 11 after their two shorts.
	 */
	private void buildPackets(List<Integer> servoIds) {
		// Servo status request for all servos

		Packet ct;
		
		(ct = new Packet(20,-1,true)).type = 0xFE;
		ct.address = 0x82;

		ct.writeShort(0x18);
		ct.writeShort(0x1A);
		
		for (Integer servoId : servoIds) {
			ct.writeByte(servoId);
		}
		
		packetTemplates.put(20,ct.build());

		// Per-servo write of three bytes
		
		(ct = new Packet(16,200)).type = 0xFE;
		ct.address = 0x83;

		ct.writeShort(0x1B);
		ct.writeShort(0x03);
		
		for (Integer servoId : servoIds) {
			ct.writeByte(servoId);
			ct.writeByte(0x00);
			ct.writeByte(0x00);
			ct.writeByte(0x20);
		}

		packetTemplates.put(16,ct.build());

		// Per-servo write of one byte
		
		(ct = new Packet(11)).type = 0xFE;
		ct.address = 0x83;

		ct.writeShort(0x19);
		ct.writeShort(0x01);
		
		for (Integer servoId : servoIds) {
			ct.writeByte(servoId);
			ct.writeByte(0x00);
		}

		packetTemplates.put(11,ct.build());
	}
	
	/**
	 * Returns null for a command that has no template.
	 */
	Packet getPacket(int packetType) {
		return packetTemplates.get(packetType);
	}

	private static void discardInput(InputStream input) {
		try {
			// The pause lets the rest of a broken reply arrive so it is discarded in one read; any
			// error is ignored.
			Thread.sleep(100L);
			
			int available;
		
			if ((available = input.available()) > 0) {
				// A single read may return fewer bytes than are available; the log shows the count
				// actually read.
				int read = input.read(new byte[available],0,available);
			
				appLog.warn("Binned " + read + " bytes from input stream");
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Defaults are servoOn set, the new protocol and no extended servo data; the constructor and
	 * initServos(true) both apply them.
	 */
	private void resetFlags() {
		this.servoOn = true;
		this.useNewProtocol = true;
		this.extendedServoData = false;
	}
	
	/**
	 * Built anew on every call rather than kept as a template, so it carries the current servoOn
	 * value; run reads its command 9 reply.
	 */
	final Packet buildStatusPacket() {
		// Carries the servoOn flag

		Packet ct;
		
		(ct = new Packet(9)).type = 0xC8;
		ct.address = 0x03;

		ct.writeShort(0x52);
		ct.writeByte(this.servoOn ? 1 : 0);
		
		return ct.build();
	}
}

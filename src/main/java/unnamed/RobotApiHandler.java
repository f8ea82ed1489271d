/*
 * Validates one API request for a robot and turns it into write packets for the controller, queued
 * on the robot's serial communicator. The integer method selects the operation, and the request's
 * path segments from index 2 onward supply its arguments, usually in fixed-size groups per motor
 * port. Most cases collect values with putParam into one packet and queue it unbuilt, while the
 * torque, note and custom cases write explicit address/bytes packets and build them before
 * queueing. The speak case instead starts a background SpeechTask. Any parse or range failure is
 * rethrown as a PathException naming the request path.
 */
package unnamed;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Responsible for handling API requests for a robot, building packets
 * and updating values in memory and on the Edbot as required.
 */
public final class RobotApiHandler {
	static final Logger log = Logger.getLogger("appLogger");
	private DreamRobot connection;
	private SerialCommunicator communicator;
	private SpeechEngine speechConfig;

	static {
		Logger.getLogger("msgLogger");
	}
	
	/**
	 * The communicator and speech settings are copied once here, and the robot creates this
	 * handler on its first request. A communicator created by a later connect() is not seen by
	 * this handler.
	 */
	public RobotApiHandler(DreamRobot connection) {
		this.connection = connection;
		this.communicator = connection.monitor;
		this.speechConfig = connection.getVoiceSettings();
	}

	/**
	 * Check the validity of a received API request and process it if possible.
	 * @param method The API method requested.
	 * @param request The request to process.
	 * @throws PathException A description of the error. 
	 */
	@SneakyThrows
	public final void handleRequest(int method, Request request) {
		// Connection is checked before enablement, so a robot that is both disconnected and
		// disabled reports "not connected".
		if (!connection.connected.get())
			throw new PathException(connection.name + " is not connected");
		if (!connection.enabled.get())
			throw new PathException(connection.name + " is not enabled");
		
		// Counts every segment, including the two before the arguments; for example, 6 segments
		// give argument pairs at indexes 2/3 and 4/5.
		int params = request.segments.size();
		// The communicator's run() sets this map when its thread starts; the torque case reads and
		// writes it directly.
		MemoryMap memory = connection.memoryMap;
		
		// Determine the operation being requested
		Packet packet = null;
		// NumberFormatException is a subclass of IllegalArgumentException, so unparsable numbers
		// are also caught below.
		try {
			switch (method) {
			case 1:
				// Motor mode: {port 3-4}/{mode 0-1},...
				if ((params - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
				int port, mode;
				packet = new Packet(10);
				packet.type = 200;
				packet.address = 3;
				for (int i = 2; i < params; i += 2) {
					port = Integer.parseInt(request.segment(i));
					if (port < 3 || port > 4)
						throw new IllegalArgumentException("Invalid port " + port);
					mode = Integer.parseInt(request.segment(i+1));
					if (mode == 0 || mode == 1) {
						switch (port) {
						case 3: packet.putParam(128, 1, mode); break;
						case 4: packet.putParam(129, 1, mode); break;
						}
					} else {
						throw new IllegalArgumentException("Mode should be 0 or 1");
					}
				}
				// Queued without build(); for a packet with params, the communicator's loop keeps
				// only values that differ from its memory map and builds the write itself.
				communicator.enqueue(packet);
				break;
				
			case 2:
				// Torque: {port 3-4}/{torque 0-1},...
				if ((params - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
				int torque;
				// Each port gets its own built packet, queued inside the loop. A bad second pair
				// throws after the first pair's packet is already queued.
				for (int i = 2; i < params; i += 2) {
					port = Integer.parseInt(request.segment(i));
					if (port < 3 || port > 4)
						throw new IllegalArgumentException("Invalid port " + port);
					torque = Integer.parseInt(request.segment(i+1));
					if (torque != 0 && torque != 1)
						throw new IllegalArgumentException("Torque should be 0 or 1");
					switch (port) {
					
					case 3: // Port 3
						if (torque == 0) {
							// The memory map is updated first, so the packet's bytes come from
							// memory.read at that same address.
							memory.write(212, 0);
							packet = new Packet(12);
							packet.type = 200;
							packet.address = 3;
							packet.writeShort(212);
							packet.writeBytes(memory.read(212, 1));
							communicator.enqueue(packet.build());
						} else {
							// Torque 1 writes 1 to address 128, the same address the mode case
							// uses for port 3.
							memory.write(128, 1);
							packet = new Packet(12);
							packet.type = 200;
							packet.address = 3;
							packet.writeShort(128);
							packet.writeBytes(memory.read(128, 1));
							communicator.enqueue(packet.build());
						}
						break;
						
					case 4: // Port 4
						if (torque == 0) {
							memory.write(213, 0);
							packet = new Packet(12);
							packet.type = 200;
							packet.address = 3;
							packet.writeShort(213);
							packet.writeBytes(memory.read(213, 1));
							communicator.enqueue(packet.build());
						} else {
							memory.write(129, 1);
							packet = new Packet(12);
							packet.type = 200;
							packet.address = 3;
							packet.writeShort(129);
							packet.writeBytes(memory.read(129, 1));
							communicator.enqueue(packet.build());
						}
						break;
					}
				}
				break;
				
			case 4:
				// Motor speed: {port 1-4}/{speed -100-100},...
				if ((params - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
				// All ports given in one request are gathered into a single packet. A repeated
				// port is passed to putParam again for the same address.
				packet = new Packet(13);
				packet.type = 200;
				packet.address = 3;
				double speed = 0.0;
				int rawSpeed = 0;
				for (int i = 2; i < params; i += 2) {
					port = Integer.parseInt(request.segment(i));
					if (port <= 0 || port > 4)
						throw new IllegalArgumentException("Invalid port " + port);
					speed = Double.parseDouble(request.segment(i+1));
					if (speed < -100.0 || speed > 100.0)
						throw new IllegalArgumentException("Invalid speed " + speed);
					// Example: port 1 with speed 50 puts percentToRaw(50) as a 2-byte value at
					// address 152.
					rawSpeed = ClapIrPortSensorData.percentToRaw(speed);
					
					switch (port) {
					
					case 1: // Port 1
						packet.putParam(152, 2, rawSpeed);
						break;
						
					case 2: // Port 2
						packet.putParam(154, 2, rawSpeed);
						break;
					
					case 3: // Port 3
						packet.putParam(136, 2, rawSpeed);
						break;
						
					case 4: // Port 4
						packet.putParam(138, 2, rawSpeed);
						break;
					}
				}
				communicator.enqueue(packet);
				break;
				
			case 5:
				// Motor position: {port 3-4}/{position 0-300},...
				if ((params - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
				packet = new Packet(14);
				packet.type = 200;
				packet.address = 3;
				double position = 0.0;
				int rawPosition = 0;
				for (int i = 2; i < params; i += 2) {
					port = Integer.parseInt(request.segment(i));
					if (port < 3 || port > 4)
						throw new IllegalArgumentException("Invalid port " + port);
					position = Double.parseDouble(request.segment(i+1));
					if (position < 0.0 || position > 300.0)
						throw new IllegalArgumentException("Invalid position " + position);
					// Example: port 4 with position 150 puts distanceToRaw(150) at address 158.
					rawPosition = ClapIrPortSensorData.distanceToRaw(position);
					
					switch (port) {
					
					case 3: // Port 3
						packet.putParam(156, 2, rawPosition);
						break;
						
					case 4: // Port 4
						packet.putParam(158, 2, rawPosition);
						break;
					}
				}
				communicator.enqueue(packet);
				break;
				
			case 7:
				// Motor mode, speed and position: {port}/{mode}/{speed}/{position},...
				if ((params - 2) % 4 != 0) throw new IllegalArgumentException("Invalid number of parameters");
				packet = new Packet(15);
				packet.type = 200;
				packet.address = 3;
				int powerPort, powerMode;
				double powerValue, motorValue;
				int motorOffset;
				for (int i = 2; i < params; i += 4) {
					powerPort = Integer.parseInt(request.segment(i));
					if (powerPort <= 0 || powerPort > 4)
						throw new IllegalArgumentException("Invalid port " + powerPort);
					powerMode = Integer.parseInt(request.segment(i+1));
					if (powerMode < 0 || powerMode > 1)
						throw new IllegalArgumentException("Mode should be 0 or 1");
					powerValue = Double.parseDouble(request.segment(i+2));
					if (powerValue < -100.0 || powerValue > 100.0)
						throw new IllegalArgumentException("Invalid speed " + powerValue);
					motorValue = Double.parseDouble(request.segment(i+3));
					if (motorValue < 0.0 || motorValue > 300.0) 
						throw new IllegalArgumentException("Invalid position " + motorValue);
					
					rawSpeed = ClapIrPortSensorData.percentToRaw(powerValue);
					motorOffset = ClapIrPortSensorData.distanceToRaw(motorValue);
					switch (powerPort) {
					
					// For ports 1 and 2, only speed is written; their mode and position are parsed
					// and range-checked but not used.
					case 1:
						packet.putParam(152, 2, rawSpeed);
						break;
					
					case 2:
						packet.putParam(154, 2, rawSpeed);
						break;
						
					// Example: 3/1/50/150 writes mode 1 at 128, raw speed at 136 and raw position
					// at 156; with mode 0 the position is left out.
					case 3:
						packet.putParam(128, 1, powerMode);
						packet.putParam(136, 2, rawSpeed);
						
						// Set position only if motor mode is 1
						if (powerMode == 1) {
							packet.putParam(156, 2, motorOffset);
						}
						break;
						
					case 4:
						packet.putParam(129, 1, powerMode);
						packet.putParam(138, 2, rawSpeed);
						
						// Set position only if motor mode is 1
						if (powerMode == 1) {
							packet.putParam(158, 2, motorOffset);
						}
						
						break;
					}
				}
				communicator.enqueue(packet);
				break;
				
			case 9:
				// Speak: {text string}
				if (!speechConfig.isReady())
					throw new PathException(connection.name + " is not configured for speech");
				
				// The busy key is recorded before speaking starts; SpeechTask later reports it as
				// speechComplete and removes it from busy, even if speaking throws.
				if (request.busy != null) {
					NamedValue.append(connection, "busy", request.busy);
				}
				
				// Speak the supplied text phrase in the background
				String text = request.segment(2);
				// Speech runs on its own thread, so the request returns at once.
				new SpeechTask(connection, request.busy).speak(text);
				break;
			
			case 10:
				// Play a note: {time}/{note}
				if (params != 4) throw new IllegalArgumentException("Invalid number of parameters");
				// The time comes before the note in the path: segment 2 is time and segment 3 is
				// note.
				int noteValue = Integer.parseInt(request.segment(3));
				int timeValue = Integer.parseInt(request.segment(2));
				
				// Out-of-range values are clamped, not rejected. A note of 255 limits time to
				// 0..24; any other note limits time to 0..48 and the note to 3..50. For example,
				// time 60 with note 20 becomes 48 and 20.
				if (noteValue == 255) {
					if (timeValue < 0) {
						timeValue = 0;
					} else if (timeValue > 24) {
						timeValue = 24;
					}
				} else {
					if (timeValue < 0) {
						timeValue = 0;
					} else if (timeValue > 48) {
						timeValue = 48;
					}
					
					if (noteValue < 3) {
						noteValue = 3;
					} else if (noteValue > 50) {
						noteValue = 50;
					}
				}
				
				// The note byte at address 85 is queued before the time byte at address 84, as two
				// separate packets.
				packet = new Packet(18);
				packet.type = 200;
				packet.address = 3;
				packet.writeShort(85);
				packet.writeByte(noteValue);
				communicator.enqueue(packet.build());
				
				packet = new Packet(17);
				packet.type = 200;
				packet.address = 3;
				packet.writeShort(84);
				packet.writeByte(timeValue);
				communicator.enqueue(packet.build());
				
				break;
			
			case 11:
				// Skips current speech and, if connected, clears and refills the communicator's
				// queue.
				connection.resetSpeech();
				break;
				
			case 12:
				// Options: no option is supported
				if ((params - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
				
				// Exactly two segments is a valid no-op; any option pair is rejected with its
				// name.
				if (2 < params) {
					String option = request.segment(2);
					throw new IllegalArgumentException("Unknown option " + option);
				}
				
				break;
			
			case 13:
				// Custom write: {address}/{byteLength}/{value}
				if (params != 5) throw new IllegalArgumentException("Invalid number of parameters");
				int customAddress = Integer.parseInt(request.segment(2));
				// Example: address 100, size 1, value 300 fails the 0..255 check; with size 2 the
				// same value is accepted and written as a short.
				if (customAddress < 0 || customAddress > 65535)
					throw new IllegalArgumentException("Invalid custom address (0-65535) " + customAddress);
				int customSize = Integer.parseInt(request.segment(3));
				if (customSize <= 0 || customSize > 2)
					throw new IllegalArgumentException("Invalid custom size (1-2) " + customSize);
				int customValue = Integer.parseInt(request.segment(4));
				if (customSize == 1) {
					if (customValue < 0 || customValue > 255)
						throw new IllegalArgumentException("Invalid custom value (0-255) " + customValue);
				} else if (customValue < 0 || customValue > 65535) {
					throw new IllegalArgumentException("Invalid custom value (0-65535) " + customValue);
				}
				
				packet = new Packet(19);
				packet.type = 200;
				packet.address = 3;
				packet.writeShort(customAddress);
				if (customSize == 1) {
					packet.writeByte(customValue);
				} else {
					packet.writeShort(customValue);
				}
				communicator.enqueue(packet.build());
				break;
			
			default:
				// Unknown method numbers are reported using the first path segment.
				throw new PathException("Unsupported method /api/" + request.segment(0));
			}
		} catch (IllegalArgumentException ex) {
			// The original exception is kept as the cause, and the message names the full request
			// path.
			throw new PathException("Invalid path " + request.path, ex);
		}
	}
}

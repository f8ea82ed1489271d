/*
 * Turns a parsed request into servo or motion packets for the robot's MiniCommunicator, picking
 * the action by numeric method id. It refuses to act unless the robot is connected and enabled,
 * then reads arguments from path segment 2 onward. Each argument is range-checked, and the handler
 * writes a register header and per-servo entries into a Packet and enqueues the built bytes. Any
 * parse or range failure becomes a PathException carrying the request path, and every throwable
 * leaves execute unchecked through sneakyThrow.
 */
package unnamed;

import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public final class ServoCommandHandler {

  static final Logger appLog = Logger.getLogger("appLogger");
  
  static {
    Logger.getLogger("msgLogger");
    Pattern.compile("servo-[0]?([0-9]+)");
  }
  
  private MiniRobot robot;
  private MiniCommunicator telemetry;
  private MotionFile motions;
  private SpeechEngine speech;
  
  /**
   * The references are copied once here, and MiniRobot.handleRequest builds this handler only on
   * the first request. Later replacements of the robot's telemetry, motions or speech are
   * therefore not seen.
   */
  public ServoCommandHandler(MiniRobot robot) {
    this.robot = robot;
    motions = robot.motions;
    telemetry = robot.telemetry;
    speech = robot.speech;
  }

  public final void execute(final int methodId,
      final Request request) {

    try {
      // Connection is checked before enablement, so an offline robot reports "not connected" even
      // when it is also disabled.
      if (!robot.connected.get()) throw new PathException(robot.name + " is not connected");
      if (!robot.enabled.get()) throw new PathException(robot.name + " is not enabled");

      // size counts every segment, so size - 2 is the number of arguments after the two leading
      // segments.
      final int size = request.segments.size();

      try {
        switch(methodId) {
        
        // play motion
        case 8:
          
          // Ids -1 and 0 skip the name lookup; a positive id must be known to the motion file. For
          // example, an unknown id 5 throws here and surfaces as "Invalid path".
          int motionId = Integer.parseInt(request.segment(2));
          
          if (motionId < -1 || (motionId > 0 && motions.nameFor(motionId) == null))
            throw new IllegalArgumentException("Unknown motion " + motionId);
          
          Packet packet;
          if (motionId > 0) {
            // For a real motion, request.busy is appended to the busy reporter and is also set as
            // the packet label.
            NamedValue.append(robot, "busy", request.busy);
            packet = new Packet(6);
            packet.type = 200;
            packet.address = 3;
            packet.writeShort(0x42);
            packet.writeShort(motionId);
            packet.label = request.busy;
          } else {
            // Ids 0 and -1 use the two-argument Packet constructor and set neither a busy entry
            // nor a label.
            packet = new Packet(8, 1000);
            packet.type = 200;
            packet.address = 3;
            packet.writeShort(0x42);
            packet.writeShort(motionId);
          } 
          telemetry.enqueue(packet.build());

          break;

        // say
        case 9:  
          
          if (!speech.isReady())
            throw new PathException(robot.name + " is not configured for speech");
          
          // busy is appended only when the request carries one; speech readiness is checked first.
          if (request.busy != null) NamedValue.append(robot, "busy", request.busy);
          String phrase = request.segment(2);
          SpeechThread speaker = new SpeechThread(robot, request.busy);

          speaker.speak(phrase);
          
          break;

        // reset state
        case 11:

          // Resetting through the API behaves like a user change: speech is skipped and servos are
          // re-initialised with newUser true.
          robot.publishDefaults(true);

          break;
          
        // options
        case 12:
          
          // Arguments are name/value pairs with each value 0 or 1. Options apply in order, so
          // "motion_leds/1/foo/0" switches the LEDs and then fails on foo.
          if ((size - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
          
          for (int index = 2; index < size; index += 2) {
            
            final String name = request.segment(index);
            
            if (name.equals("motion_leds")) {
              
              final int on = Integer.parseInt(request.segment(index + 1));
              if (on < 0 || on > 1) throw new IllegalArgumentException("Option motion_leds should be 0 or 1");
              
              telemetry.setMotionLeds(on != 0);
              
            } else if (name.equals("sensor_data")) {
              
              final int on = Integer.parseInt(request.segment(index + 1));
              if (on < 0 || on > 1) throw new IllegalArgumentException("Option sensor_data should be 0 or 1");

              telemetry.useNewSensorReporter(on != 0);
              
            } else if (name.equals("ext_servo_data")) {
              
              final int on = Integer.parseInt(request.segment(index + 1));
              if (on < 0 || on > 1) throw new IllegalArgumentException("Option ext_servo_data should be 0 or 1");
              
              telemetry.extendedServoData = on != 0;
              
            } else throw new IllegalArgumentException("Unknown option " + name);
          }
          
          break;
          
        // write a custom value to an address
        case 13:
          
          // Exactly three arguments are taken: address 0-65535, width 1 or 2 bytes, and a value
          // that must fit that width. For example, width 1 with value 300 is rejected.
          if (size != 5) throw new IllegalArgumentException("Invalid number of parameters");
          
          final int cmdAddress = Integer.parseInt(request.segment(2));
          if (cmdAddress < 0 || cmdAddress > 65535)
            throw new IllegalArgumentException("Invalid custom address (0-65535) " + cmdAddress);

          final int cmdSize = Integer.parseInt(request.segment(3));
          if (cmdSize <= 0 || cmdSize > 2)
            throw new IllegalArgumentException("Invalid custom size (1-2) " + cmdSize);
          
          final int cmdValue = Integer.parseInt(request.segment(4));
          if (cmdSize == 1) {
            if (cmdValue < 0 || cmdValue > 255)
              throw new IllegalArgumentException("Invalid custom value (0-255) " + cmdValue);
          } else if (cmdValue < 0 || cmdValue > 65535)
            throw new IllegalArgumentException("Invalid custom value (0-65535) " + cmdValue);
          
          packet = new Packet(19);
          packet.type = 200;
          packet.address = 3;
          packet.writeShort(cmdAddress);
          if (cmdSize == 1) packet.writeByte(cmdValue);
          else packet.writeShort(cmdValue);
          telemetry.enqueue(packet.build());
          
          break;
          
        // set multiple servo speeds
        case 4:

          // Sends two packets: first torque on (register 0x18, one byte, value 1), then speed
          // (register 0x20, two bytes). The torque packet is queued before speeds are parsed, so a
          // request failing on a speed has already switched torque on.
          if ((size - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
          
          // Torque register
          packet = new Packet(12);
          packet.type = 254;
          packet.address = 131;
          packet.writeShort(0x18);
          packet.writeShort(1);
          
          // A leading 0 selects every id in servoIds, and then only segment 3 is read as the
          // shared speed.
          if (Integer.parseInt(request.segment(2)) == 0) {
            for (Integer id: telemetry.servoIds) {
              packet.writeByte(id);
              packet.writeByte(1);
            }
          } else for (int idIndex = 2; idIndex < size; idIndex += 2) {
              
              final int servoIndex = Integer.parseInt(request.segment(idIndex));
              // Indexes run from 1 to the number of known servos, and the index itself is written
              // as the servo id.
              if (servoIndex <= 0 || servoIndex > telemetry.servoIds.size())
                throw new IllegalArgumentException("Invalid servo " + servoIndex);
              packet.writeByte(servoIndex);
              packet.writeByte(1);
          }
          
          telemetry.enqueue(packet.build());
          
          // Servo speed register
          packet = new Packet(13);
          packet.type = 254;
          packet.address = 131;
          packet.writeShort(0x20);
          packet.writeShort(2);
          
          if (Integer.parseInt(request.segment(2)) == 0) {
            
            final double speed = Double.parseDouble(request.segment(3));
            if (speed < 1 || speed > 100) throw new IllegalArgumentException("Invalid speed " + speed);
            
            for (Integer id: telemetry.servoIds) {
              packet.writeByte(id);
              // Speeds are percentages from 1 to 100, converted to the register's raw scale by
              // ServoStatus.percentToRaw.
              packet.writeShort(ServoStatus.percentToRaw(speed));
            }
          } else for (int idIndex = 2; idIndex < size; idIndex += 2) {
              
              final int servoIndex = Integer.parseInt(request.segment(idIndex));
              if (servoIndex <= 0 || servoIndex > telemetry.servoIds.size())
                throw new IllegalArgumentException("Invalid servo " + servoIndex);
              
              final double speed = Double.parseDouble(request.segment(idIndex + 1));
              if (speed < 1 || speed > 100) throw new IllegalArgumentException("Invalid speed " + speed);
              
              packet.writeByte(servoIndex);
              packet.writeShort(ServoStatus.percentToRaw(speed));
          }
          
          telemetry.enqueue(packet.build());

          break;
          
        // servo-positions
        case 5:

          // Positions use register 0x1e with two bytes, and there is no all-servos shortcut, so
          // servo 0 is rejected.
          if ((size - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
          
          packet = new Packet(14);
          packet.type = 254;
          packet.address = 131;
          packet.writeShort(0x1e);
          packet.writeShort(2);
          
          for (int idIndex = 2; idIndex < size; idIndex += 2) {
            
            final int servoIndex = Integer.parseInt(request.segment(idIndex));
            if (servoIndex <= 0 || servoIndex > telemetry.servoIds.size())
              throw new IllegalArgumentException("Invalid servo " + servoIndex);
            
            final double degrees = Double.parseDouble(request.segment(idIndex + 1));
            if (degrees < 0 || degrees > 300) throw new IllegalArgumentException("Invalid position " + degrees);
            
            packet.writeByte(servoIndex);
            // Degrees 0-300 scale linearly to 0-1023. For example, 150 degrees gives 511.5 before
            // rounding to a whole number.
            packet.writeShort((int) UnitConverter.round(1023 * (degrees / 300), 0));
          }
          
          telemetry.enqueue(packet.build());

          break;

        // servo torque
        case 2:

          // Torque uses register 0x18 with one byte per servo, either for all servos with one
          // shared value or per listed servo, and each value must be 0 or 1.
          if ((size - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
          
          // Torque register
          packet = new Packet(12);
          packet.type = 254;
          packet.address = 131;
          packet.writeShort(0x18);
          packet.writeShort(1);
          
          if (Integer.parseInt(request.segment(2)) == 0) {
            
            final int torque = Integer.parseInt(request.segment(3));
            if (torque < 0 || torque > 1) throw new IllegalArgumentException("Torque should be 0 or 1");
            
            for (Integer id: telemetry.servoIds) {
              packet.writeByte(id);
              packet.writeByte(torque);
            }
          } else for (int idIndex = 2; idIndex < size; idIndex += 2) {
            
            final int servoIndex = Integer.parseInt(request.segment(idIndex));
            if (servoIndex <= 0 || servoIndex > telemetry.servoIds.size())
              throw new IllegalArgumentException("Invalid servo " + servoIndex);
            
            final int torque = Integer.parseInt(request.segment(idIndex + 1));
            if (torque < 0 || torque > 1) throw new IllegalArgumentException("Torque should be 0 or 1");
            
            packet.writeByte(servoIndex);
            packet.writeByte(torque);
          }
          
          telemetry.enqueue(packet.build());
          
          break;
          
        // servo-colors
        case 3:
          
          // Colours use register 0x19 with one byte, and a value is accepted only if it appears
          // among ServoStatus.colourCodes() values.
          if ((size - 2) % 2 != 0) throw new IllegalArgumentException("Invalid number of parameters");
          
          // Servo colour register
          packet = new Packet(11);
          packet.type = 254;
          packet.address = 131;
          packet.writeShort(0x19);
          packet.writeShort(1);
          
          if (Integer.parseInt(request.segment(2)) == 0) {
            
            final int color = Integer.parseInt(request.segment(3));
            if (!ServoStatus.colourCodes().values().contains(color))
              throw new IllegalArgumentException("Invalid colour " + color);
            
            for (Integer id: telemetry.servoIds) {
              packet.writeByte(id);
              packet.writeByte(color);
            }
          } else for (int idIndex = 2; idIndex < size; idIndex += 2) {
            
            final int servoIndex = Integer.parseInt(request.segment(idIndex));
            if (servoIndex <= 0 || servoIndex > telemetry.servoIds.size())
              throw new IllegalArgumentException("Invalid servo " + servoIndex);
            
            final int color = Integer.parseInt(request.segment(idIndex + 1));
            if (!ServoStatus.colourCodes().values().contains(color))
              throw new IllegalArgumentException("Invalid colour " + color);
            
            packet.writeByte(servoIndex);
            packet.writeByte(color);
          }
          
          telemetry.enqueue(packet.build());
          
          break;
          
        // servo-pid
        case 6:
          
          // Gains come in groups of four (servo, p, i, d), each gain 0-254, and are written after
          // the id in d, i, p order. For example, segments 3, 10, 0, 5 produce bytes 3, 5, 0, 10.
          if ((size - 2) % 4 != 0) throw new IllegalArgumentException("Invalid number of parameters");
          
          packet = new Packet(16);
          packet.type = 254;
          packet.address = 131;
          packet.writeShort(0x1b);
          packet.writeShort(3);
          
          for (int idIndex = 2; idIndex < size; idIndex += 4) {
            
            final int servoIndex = Integer.parseInt(request.segment(idIndex));
            if (servoIndex <= 0 || servoIndex > telemetry.servoIds.size())
              throw new IllegalArgumentException("Invalid servo " + servoIndex);
            
            final int p = Integer.parseInt(request.segment(idIndex + 1));
            if (p < 0 || p > 254) throw new IllegalArgumentException("Invalid p gain " + p);

            final int i = Integer.parseInt(request.segment(idIndex + 2));
            if (i < 0 || i > 254) throw new IllegalArgumentException("Invalid i gain " + i);
            
            final int d = Integer.parseInt(request.segment(idIndex + 3));
            if (d < 0 || d > 254) throw new IllegalArgumentException("Invalid d gain " + d);
            
            packet.writeByte(servoIndex);
            packet.writeByte(d);
            packet.writeByte(i);
            packet.writeByte(p);
          }
          
          telemetry.enqueue(packet.build());

          break;
        
        default:
          // Unknown method ids report segment 0 of the path.
          throw new PathException("Unsupported method /api/" + request.segment(0));
        }
      } catch (IllegalArgumentException ex) {
        throw new PathException("Invalid path " + request.path, ex);
      }
    } catch (Throwable thrown) {
      // Catching Throwable lets checked exceptions leave execute without a throws clause.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased and never checked, so the original throwable is rethrown as is; the
    // method always throws and its return type only lets callers write throw.
    throw (T) thrown;
  }
}

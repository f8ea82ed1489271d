/*
 * Turns parsed API requests for one robot into actions. dispatch first checks that the robot is
 * connected and enabled, then picks a branch by the numeric method code and validates the path
 * segments. Each branch speaks text locally, resets speech, or builds a byte packet with
 * PacketBuilder and hands it to the robot's Communicator queue for sending. Argument errors,
 * including unparsable numbers, are turned into a PathException that names the request path.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public final class CommandHandler {
  static final Logger log = Logger.getLogger("appLogger");
  private static final Logger messages = Logger.getLogger("msgLogger");
  private EV3Robot robot;
  private Communicator communicator;
  private SpeechEngine speech;
  // Port letters mapped to their bit in the port mask
  private static final Map<String, Byte> portIds;
  
  static {
    portIds = new HashMap<String, Byte>() {{
        put("A", (byte)0x01);
        put("B", (byte)0x02);
        put("C", (byte)0x04);
        put("D", (byte)0x08);
      }};  
  }
  
  /**
   * Takes the robot's communicator and speech engine once. If the robot later replaces either
   * object, this handler keeps using the ones taken here.
   */
  public CommandHandler(EV3Robot robotInstance) {
    this.robot = robotInstance;
    this.communicator = robotInstance.communicator;
    this.speech = robotInstance.speech;
  }
  
  /**
   * SneakyThrows lets checked exceptions from the body propagate without a throws clause.
   * Parameters start at segment 2, so argCount minus 2 is the number of values each branch must
   * divide evenly.
   */
  @SneakyThrows
  public final void dispatch(int port, Request context) {
    // Both state checks come before any parsing, so a disconnected or disabled robot rejects every
    // method code, valid or not.
    if (this.robot.connected.get() == false) {

      throw new PathException(this.robot.name + " is not connected");
    }
    if (this.robot.enabled.get() == false) {

      throw new PathException(this.robot.name + " is not enabled");

    }
    int argCount = context.segments.size();
    String portId, option;
    PacketBuilder packet = null;
    try {
      switch (port) {
        case 9: {
          if (this.speech.isReady() == false) {

            throw new PathException(this.robot.name + " is not configured for speech");
          }
          // The busy token is appended before the speaking thread starts, so a client polling the
          // busy attribute sees it at once. SpeakTask removes it when speech ends.
          if (context.busy != null) {
            NamedValue.append(this.robot, "busy", context.busy);
          }
          String speechText = context.segment(2);
          // Speaking runs on its own thread, so dispatch returns without waiting for the text to
          // finish.
          SpeakTask reporter = new SpeakTask(this.robot, context.busy);
          reporter.speak(speechText);
          break;
        }
        case 10: {
          packet = new PacketBuilder(15);
          packet.startMessage((byte)0x80, 0);
          // Three segments means no parameters, four adds volume and text, and five adds volume,
          // pitch and speed. Any other count is rejected.
          if (argCount == 3) {
            packet.addByte((byte)0x94);
            packet.addByte((byte)0x00);
          } else if (argCount == 4) {
            // An out-of-range volume is clamped rather than rejected, e.g. 150 becomes 100 and -5
            // becomes 0. A non-numeric value throws NumberFormatException, which the catch at the
            // end reports as an invalid path.
            int volume = Integer.parseInt(context.segment(2));
            if (volume < 0) {

              volume = 0;

            }
            if (volume > 100) {

              volume = 100;

            }
            String speechText = context.segment(3);
            packet.addByte((byte)0x94);
            packet.addByte((byte)0x02);
            packet.addInt(volume);
            packet.addString(speechText);
          } else if (argCount == 5) {
            int volume = Integer.parseInt(context.segment(2));
            int pitch = Integer.parseInt(context.segment(3));
            int speed = Integer.parseInt(context.segment(4));
            if (volume < 0) {

              volume = 0;

            }
            if (volume > 100) {

              volume = 100;

            }
            // Pitch is held within 250 to 10000, so 100 becomes 250. Speed has only a lower bound
            // of 0.
            if (pitch < 250) {

              pitch = 250;

            }
            if (pitch > 10000) {

              pitch = 10000;

            }
            if (speed < 0) {

              speed = 0;

            }
            packet.addByte((byte)0x94);
            packet.addByte((byte)0x01);
            packet.addInt(volume);
            packet.addInt(pitch);
            packet.addInt(speed);
          } else {

            throw new IllegalArgumentException("Invalid number of parameters");
          }
          this.communicator.enqueue(packet.build());
          break;
        }
        case 11: {
          this.robot.resetSpeech();
          break;
        }
        case 2: {
          packet = new PacketBuilder(11);
          packet.startMessage((byte)0x80, 0);
          // Values come in port/torque pairs. For example, A,1,C,0 in segments 2 to 5 gives
          // argCount 6, (6-2)%2 is 0, and two four-byte entries are added.
          if (((argCount - 2) % 2) != 0) {

            throw new IllegalArgumentException("Invalid number of parameters");

          }
          for (int i = 2; i < argCount; i += 2) {
            portId = context.segment(i);
            // Port letters are case-sensitive map keys, so a lowercase a is rejected.
            if (portIds.keySet().contains(portId) == false) {

              throw new IllegalArgumentException("Invalid port " + portId);

            }
            int torque = Integer.parseInt(context.segment(i + 1));
            if (torque < 0 || torque > 1) {

              throw new IllegalArgumentException("Torque should be 0 or 1");

            }
            packet.addByte((byte)0xA3);
            packet.addByte((byte)0x00);
            packet.addByte(portIds.get(portId));
            packet.addByte((torque == 1 ? (byte)0x01 : (byte)0x00));
          }
          this.communicator.enqueue(packet.build());
          break;
        }
        case 4: {
          packet = new PacketBuilder(10);
          packet.startMessage((byte)0x80, 0);
          // Values come in port/speed pairs, and each speed must be within -100 to 100 inclusive.
          if (((argCount - 2) % 2) != 0) {

            throw new IllegalArgumentException("Invalid number of parameters");

          }
          byte portMask = 0;
          for (int i = 2; i < argCount; i += 2) {
            portId = context.segment(i);
            if (portIds.keySet().contains(portId) == false) {

              throw new IllegalArgumentException("Invalid port " + portId);

            }
            // Every named port is OR-ed into one mask that is sent after the per-port entries. For
            // example, A and C give 0x01 | 0x04 = 0x05. Naming a port twice leaves the mask
            // unchanged but adds its entry twice.
            portMask = (byte)(portMask | portIds.get(portId));
            int speed = Integer.parseInt(context.segment(i + 1));
            if (speed < -100 || speed > 100) {
              throw new IllegalArgumentException("Invalid speed " + speed);
            }
            packet.addByte((byte)0xA5);
            packet.addByte((byte)0x00);
            packet.addByte(portIds.get(portId));
            packet.addInt(speed);
          }
          // This trailing block is written once, after the loop, and carries the combined mask.
          // With no pairs the mask stays 0.
          packet.addByte((byte)0xA6);
          packet.addByte((byte)0x00);
          packet.addByte(portMask);
          this.communicator.enqueue(packet.build());
          break;
        }
        case 5: {
          packet = new PacketBuilder(12);
          packet.startMessage((byte)0x80, 0);
          // Values come in port/speed/angle triples.
          if (((argCount - 2) % 3) != 0) {

            throw new IllegalArgumentException("Invalid number of parameters");

          }
          for (int i = 2; i < argCount; i += 3) {
            portId = context.segment(i);
            if (portIds.keySet().contains(portId) == false) {

              throw new IllegalArgumentException("Invalid port " + portId);

            }
            int speed = Integer.parseInt(context.segment(i + 1));
            if (speed < -100 || speed > 100) {

              throw new IllegalArgumentException("Invalid speed " + speed);

            }
            double rawAngle = Double.parseDouble(context.segment(i + 2));
            // Negative angles are rejected. Fractional angles are rounded by Math.rint, which
            // rounds halves to even, so 2.5 becomes 2 and 3.5 becomes 4.
            if (rawAngle < 0.0d) {

              throw new IllegalArgumentException("Invalid angle " + rawAngle);

            }
            int angle = (int)Math.rint(rawAngle);
            packet.addByte((byte)0xAE);
            packet.addByte((byte)0x00);
            packet.addByte(portIds.get(portId));
            packet.addInt(speed);
            packet.addInt(0);
            packet.addInt(angle);
            packet.addInt(0);
            packet.addByte((byte)0x01);
          }
          this.communicator.enqueue(packet.build());
          break;
        }
        case 12: {
          // Options come in name/value pairs, and the count check runs before any option name is
          // read.
          if (((argCount - 2) % 2) != 0) {

            throw new IllegalArgumentException("Invalid number of parameters");

          }
          for (int i = 2; i < argCount; i += 2) {
            option = context.segment(i);
            throw new IllegalArgumentException("Unknown option " + option);
          }
          break;
        }
        default: {

          // Any other method code ends here, and the message reports the first path segment.
          throw new PathException("Unsupported method /api/" + context.segment(0));

        }
      }
    } catch (IllegalArgumentException e) {
      // Catches IllegalArgumentException, including its subclass NumberFormatException from the
      // parsing above, and rewraps it with the full request path, keeping the original as the
      // cause.
      throw new PathException("Invalid path " + context.path, e);
    }
  }
}

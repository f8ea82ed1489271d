/*
 * Executes numbered robot commands from a parsed request path, turning validated parameters into
 * register writes sent to the robot as type 200 packets at address 3. A map caches the last value
 * written to each register, so a packet is enqueued only when a value changes. Which packets go
 * out depends on whether the transport reports extended firmware: extended firmware gets one
 * combined write, otherwise each register is written on its own. Bad or unparseable parameters
 * become a PathException carrying the request path, and checked exceptions are rethrown unchecked.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class PlayCommandHandler {
  static final Logger logger = Logger.getLogger("appLogger");
  private PlayRobot robot;
  private SpeechEngine speech;
  private RobotCommunicator transport;
  /**
   * Last value sent for each register address; addresses never written read as 0, the same value
   * command 11 stores.
   */
  private Map<Integer, Integer> registers = new HashMap<Integer, Integer>();
  private static final Logger msgLogger = Logger.getLogger("msgLogger");

  public PlayCommandHandler(PlayRobot brick) {
    this.robot = brick;
    this.transport = brick.transport;
    this.speech = brick.speech;
  }

  private int readRegister(int address) {
    return this.registers.get(address) != null ? this.registers.get(address) : 0;
  }

  private void writeRegister(int address, int value) {
    this.registers.put(address, value);
  }

  /**
   * Segment 0 names the method and parameters start at segment 2, so contentSize counts both
   * leading segments.
   */
  public final void handle(int command, Request request) {
    try {
      // These checks sit outside the inner try, so their PathException reaches the caller without
      // the Invalid path wrapping.
      if (!this.robot.connected.get()) {
        throw new PathException(this.robot.name + " is not connected");
      } else if (!this.robot.enabled.get()) {
        throw new PathException(this.robot.name + " is not enabled");
      } else {
        int contentSize = request.segments.size();

        try {
          boolean flag;
          int left;
          int turn;
          int right;
          double percent;
          switch(command) {
            case 4:
              // Parameters come as port and speed pairs, so their count after the two leading
              // segments must be even; a request with no pairs is accepted and sends nothing.
              if ((contentSize - 2) % 2 != 0) {
                throw new IllegalArgumentException("Invalid number of parameters");
              }

              flag = false;

              for(turn = 2; turn < contentSize; turn += 2) {
                if ((left = Integer.parseInt(request.segment(turn))) <= 0 || left > 2) {
                  throw new IllegalArgumentException("Invalid port " + left);
                }

                if ((percent = Double.parseDouble(request.segment(turn + 1))) < -100.0D || percent > 100.0D) {
                  throw new IllegalArgumentException("Invalid speed " + percent);
                }

                double speed = percent;
                // Scales the percent to 0 to 512 and marks a negative speed by adding 1024 to the
                // magnitude. Example: 50 gives 256, -50 gives 1024 + 256 = 1280, and -100 gives
                // 1536.
                int param = percent < 0.0D ? 1024 + Math.abs((int)UnitConverter.round(speed / 100.0D * 512.0D, 0)) : (int)UnitConverter.round(speed / 100.0D * 512.0D, 0);
                // Port 1 maps to register 136 and port 2 to register 138.
                switch(left) {
                  case 1:
                    if (this.readRegister(136) != param) {
                      this.writeRegister(136, param);
                      flag = true;
                    }
                    break;
                  case 2:
                    if (this.readRegister(138) != param) {
                      this.writeRegister(138, param);
                      flag = true;
                    }
                }
              }

              if (flag) {
                Packet pkt;
                // Extended firmware takes one packet starting at 136 with both 2-byte values back
                // to back. Otherwise each register is written in its own packet, and both packets
                // are sent even if only one value changed.
                if (this.transport.extendedFirmware) {
                  (pkt = new Packet(13)).type = 200;
                  pkt.address = 3;
                  pkt.writeShort(136);
                  pkt.writeShort(this.readRegister(136));
                  pkt.writeShort(this.readRegister(138));
                  this.transport.enqueue(pkt.build());
                } else {
                  (pkt = new Packet(13)).type = 200;
                  pkt.address = 3;
                  pkt.writeShort(136);
                  pkt.writeShort(this.readRegister(136));
                  this.transport.enqueue(pkt.build());
                  (pkt = new Packet(13)).type = 200;
                  pkt.address = 3;
                  pkt.writeShort(138);
                  pkt.writeShort(this.readRegister(138));
                  this.transport.enqueue(pkt.build());
                }
              }
              break;
            case 9:
              // The speech engine must be ready before the busy value is recorded or any text is
              // spoken from segment 2.
              if (!this.speech.isReady()) {
                throw new PathException(this.robot.name + " is not configured for speech");
              }

              if (request.busy != null) {
                NamedValue.append(this.robot, "busy", request.busy);
              }

              String message = request.segment(2);
              (new SpeechTask2(this.robot, request.busy)).say(message);
              break;
            case 10:
              if (contentSize != 4) {
                throw new IllegalArgumentException("Invalid number of parameters");
              }

              flag = false;
              // segment(3) is read into turn and segment(2) into left; a turn of 255 selects a
              // mode where left is capped at 24 and turn stays 255.
              turn = Integer.parseInt(request.segment(3));
              left = Integer.parseInt(request.segment(2));
              if (turn == 255) {
                if (left < 0) {
                  left = 0;
                } else if (left > 24) {
                  left = 24;
                }
              } else {
                // Otherwise left is clamped to 0..48 and turn to 3..50. Example: segment values 60
                // and 100 become left 48 and turn 50, while 10 and 1 become left 10 and turn 3.
                if (left < 0) {
                  left = 0;
                } else if (left > 48) {
                  left = 48;
                }

                if (turn < 3) {
                  turn = 3;
                } else if (turn > 50) {
                  turn = 50;
                }
              }

              if (this.readRegister(85) != turn) {
                this.writeRegister(85, turn);
                flag = true;
              }

              if (this.readRegister(84) != left) {
                this.writeRegister(84, left);
                flag = true;
              }

              // Both one-byte writes go out when either value changed: register 85 with command
              // 18, then register 84 with command 17.
              if (flag) {
                Packet pckt;
                (pckt = new Packet(18)).type = 200;
                pckt.address = 3;
                pckt.writeShort(85);
                pckt.writeByte(this.readRegister(85));
                this.transport.enqueue(pckt.build());
                (pckt = new Packet(17)).type = 200;
                pckt.address = 3;
                pckt.writeShort(84);
                pckt.writeByte(this.readRegister(84));
                this.transport.enqueue(pckt.build());
              }
              break;
            case 11:
              // Only the cache is cleared and no packets are sent, so later commands resend any
              // nonzero value but skip a zero the cache already holds.
              this.writeRegister(136, 0);
              this.writeRegister(138, 0);
              this.writeRegister(79, 0);
              this.writeRegister(80, 0);
              this.robot.resetSpeech();
              break;
            case 12:
              // No options are supported: an empty option list succeeds and any option throws
              // Unknown option.
              if ((contentSize - 2) % 2 != 0) {
                throw new IllegalArgumentException("Invalid number of parameters");
              }

              if (2 < contentSize) {
                String param = request.segment(2);
                throw new IllegalArgumentException("Unknown option " + param);
              }
              break;
            case 13:
              if (contentSize != 5) {
                throw new IllegalArgumentException("Invalid number of parameters");
              }

              // The segments are a register address 0..1023, a size of 1 or 2 bytes, and a value,
              // which must fit 0..255 for size 1 or 0..1023 for size 2.
              if ((turn = Integer.parseInt(request.segment(2))) < 0 || turn > 1023) {
                throw new IllegalArgumentException("Invalid custom address (0-1023) " + turn);
              }

              if ((right = Integer.parseInt(request.segment(3))) <= 0 || right > 2) {
                throw new IllegalArgumentException("Invalid custom size (1-2) " + right);
              }

              int payload = Integer.parseInt(request.segment(4));
              if (right == 1) {
                if (payload < 0 || payload > 255) {
                  throw new IllegalArgumentException("Invalid custom value (0-255) " + payload);
                }
              } else if (payload < 0 || payload > 1023) {
                throw new IllegalArgumentException("Invalid custom value (0-1023) " + payload);
              }

              if (this.readRegister(turn) != payload) {
                this.writeRegister(turn, payload);
                Packet pckt;
                // Extended firmware receives the value in one packet at the requested width.
                if (this.transport.extendedFirmware) {
                  (pckt = new Packet(19)).type = 200;
                  pckt.address = 3;
                  if (right == 1) {
                    pckt.writeShort(turn);
                    pckt.writeByte(this.readRegister(turn));
                  } else {
                    pckt.writeShort(turn);
                    pckt.writeShort(this.readRegister(turn));
                  }

                  this.transport.enqueue(pckt.build());
                } else {
                  // Without extended firmware each byte gets its own packet: the low byte at the
                  // address, then for size 2 the high byte at address + 1. Example: 700 sends 188
                  // to the address and 2 to the next one; only the address itself is cached.
                  left = this.readRegister(turn) & 255;
                  (pckt = new Packet(19)).type = 200;
                  pckt.address = 3;
                  pckt.writeShort(turn);
                  pckt.writeByte(left);
                  this.transport.enqueue(pckt.build());
                  if (right == 2) {
                    int highByte = payload >> 8 & 255;
                    (pckt = new Packet(19)).type = 200;
                    pckt.address = 3;
                    pckt.writeShort(turn + 1);
                    pckt.writeByte(highByte);
                    this.transport.enqueue(pckt.build());
                  }
                }
              }
              break;
            default:
              // segment(0) names the unsupported method in the message.
              throw new PathException("Unsupported method /api/" + request.segment(0));
          }

        } catch (IllegalArgumentException e) {
          // NumberFormatException from parseInt and parseDouble is an IllegalArgumentException, so
          // non-numeric segments also report Invalid path.
          throw new PathException("Invalid path " + request.path, e);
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

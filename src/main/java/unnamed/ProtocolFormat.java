package unnamed;

/**
 * Formatting helpers for ports, bytes and packet commands
 * of the robot controller protocol.
 *
 */
public class ProtocolFormat {
	
	/** Display port as a pair of hexadecimal bytes */
	public static String formatPort(int port) {
        // Low byte first: 57820 (0xE1DC) prints as "dc:e1". Negative byte casts still print as two
        // hex digits.
        return String.format("%02x:%02x", (byte)port, (byte)(port >> 8));
     }
	
	/** Display a set of bytes as hexadecimal with colons between symbols. */
	public static String formatBytes(byte[] data) {
		// An empty array gives an empty string, and null throws NullPointerException.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < data.length; ++i) {
			if (i > 0) {
				buf.append(":");
			}
			buf.append(String.format("%02x", data[i]));
		}
		return buf.toString();
	}
	
	/**
	 * Fetches a control table key word for the command code.
	 * @return Control operation command name.
	 */
	public static String commandName(Packet packet) {
		// Codes 0, 1 and 4, negative codes and anything above 23 map to "UNKNOWN". The cases are
		// not in numeric order.
		switch (packet.command) {
		case 2:
			return "PING_CONTROLLER";
		case 3:
			return "PING_SERVOS";
		case 23:
			return "RESET";
		case 6:
			return "MOTION_RUN";
		case 7:
			return "MOTION_PROBE";
		case 8:
			return "MOTION_RESET";
		case 9:
			return "MOTION_LEDS";
		case 10:
			return "SET_SERVO_MODE";
		case 11:
			return "SET_SERVO_LED";
		case 12:
			return "SET_SERVO_TORQUE";
		case 13:
			return "SET_SERVO_SPEED";
		case 14:
			return "SET_SERVO_POSITION";
		case 15:
			return "SET_SERVO_COMBINED";
		case 16:
			return "SET_SERVO_PID";
		case 17:
			return "SET_BUZZER_INDEX";
		case 18:
			return "SET_BUZZER_DURATION";
		case 19:
			return "SET_CUSTOM";
		case 20:
			return "GET_SERVO_DATA";
		case 21:
			return "GET_SENSOR_DATA";
		case 22:
			return "GET_CONTROL_TABLE";
		case 5:
			return "STATUS_RETURN";
		default: 
			return "UNKNOWN";
		}
	}
}

/*
 * Describes the Scratch 2.0 extension of the model held in model, and updates blocks saved by it.
 * describe builds the descriptor from the settings: the menus, and the block specs whose robot
 * slot defaults to the first robot. rewriteBlock matches a saved opcode against either prefix and
 * renames it to the model's display name, the \037 control character and the short opcode. For the
 * commands in knownCommands it also replaces the robot in the block's second element from the
 * given map.
 */
package unnamed;

import com.altavan.edbot.model.robotis.PlayModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EdbotPlayExtension extends ScratchExtension {

	private final static RobotModel model = new PlayModel ();
	/**
	 * The Boolean values are never read: rewriteBlock only tests whether the short opcode is a
	 * key, so a command missing here keeps its robot name unchanged.
	 */
	private static Map<String, Boolean> knownCommands = new HashMap<String, Boolean> ();
	/**
	 * The two prefixes differ only in the separator after the name, a dot or the \037 control
	 * character, so at most one matches a given opcode.
	 */
	private static List<String> prefixes = new ArrayList<> ();

	static {
		knownCommands.put ("set_motor", true);
		knownCommands.put ("set_motors", true);
		knownCommands.put ("set_controller_led", true);
		knownCommands.put ("set_buzzer_note", true);
		knownCommands.put ("set_buzzer_melody", true);
		knownCommands.put ("left_ir", true);
		knownCommands.put ("right_ir", true);
		knownCommands.put ("centre_ir", true);
		knownCommands.put ("clap_count", true);
		knownCommands.put ("clap_count_reset", true);
		knownCommands.put ("say", true);
		knownCommands.put ("say_wait", true);
		knownCommands.put ("current_word", true);
		knownCommands.put ("reset", true);
		knownCommands.put ("status", true);

		prefixes.add ("Edbot Play&Code.");
		prefixes.add ("Edbot Play&Code\037");
	}

	@Override
	public synchronized final MotionFile getMotions ()
	{
		// null tells callers, as the base class allows, that this model offers no motions.
		return null;
	}

	/**
	 * Each spec lists the block type (space for a command, r for a reporter, w for a waiting
	 * command, - for a separator line), the label with its %m menu and %n or %s slots, the opcode,
	 * then the default argument values.
	 */
	public @Override final JsonObject describe (ModelSettings settings) {

		String defaultRobot = settings.robots.first ();

		return JsonObject.create ()
			.put ("extensionName", model.displayName)
			.put ("extensionPort", settings.port)
			.put ("menus", JsonObject.create ()
				.put ("edbot", settings.robots)
				.put ("ports", Arrays.asList ("port 1", "port 2"))
				.put ("direction", Arrays.asList ("clockwise", "anti-clockwise"))
				.put ("led", Arrays.asList ("off", "red", "blue", "both"))
				.put ("unitsIR", Arrays.asList ("IR sensor", "IR raw value"))
				.put ("clap", Arrays.asList ("live", "last"))
				.put ("status", Arrays.asList ("connected", "enabled")))
			.put ("blockSpecs", JsonObject.newArray ()
				// Motors, LED and buzzer
				.add (JsonObject.arrayOf  (" ", "%m.edbot set %m.ports motor speed %n %m.direction", "set_motor", defaultRobot, "port 1", 100, "clockwise"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set motor speeds %s", "set_motors", defaultRobot, "1/50/2/50"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set controller LED %m.led", "set_controller_led", defaultRobot, "off"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot buzzer pitch %n duration %n", "set_buzzer_note", defaultRobot, 0, 3))
				.add (JsonObject.arrayOf  (" ", "%m.edbot buzzer melody %n", "set_buzzer_melody", defaultRobot, 0))
				// Sensors
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  ("r", "%m.edbot left %m.unitsIR", "left_ir", defaultRobot, "IR sensor"))
				.add (JsonObject.arrayOf  ("r", "%m.edbot right %m.unitsIR", "right_ir", defaultRobot, "IR sensor"))
				.add (JsonObject.arrayOf  ("r", "%m.edbot centre %m.unitsIR", "centre_ir", defaultRobot, "IR sensor"))
				.add (JsonObject.arrayOf  ("r", "%m.edbot clap count %m.clap", "clap_count", defaultRobot, "live"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot clap count reset", "clap_count_reset", defaultRobot))
				// Speech
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot say %s", "say", defaultRobot, "Hello!"))
				.add (JsonObject.arrayOf  ("w", "%m.edbot say %s until done", "say_wait", defaultRobot, "Hello!"))
				.add (JsonObject.arrayOf  ("r", "%m.edbot current word", "current_word", defaultRobot, ""))
				// State
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot reset", "reset", defaultRobot))
				.add (JsonObject.arrayOf  ("r", "%m.edbot %m.status", "status", defaultRobot, "connected"))
			);
	}

	public @Override final void rewriteBlock (JsonObject block, Map<String, String> robotNames) {

		// The block must be an array whose first element is the opcode string.
		String opcode = block.get (0).asString ();
		for (String prefix : prefixes) {
			if (opcode.startsWith (prefix)) {
				String shortOpcode = opcode.substring (prefix.length ());
				// The opcode is rewritten even when it is not a known command; for example "Edbot
				// Play&Code.say" becomes the display name, then \037, then "say".
				block.set (0, model.displayName + "\037" + shortOpcode);
				if (knownCommands.get (shortOpcode) != null) {
					String robot = block.get (1).asString ();
					if (robotNames.get (robot) != null) {
						block.set (1, robotNames.get (robot));
					} else if (robotNames.get ("/*/") != null) {
						block.set (1, robotNames.get ("/*/"));
					}
				}
				// No other prefix can match once one has, so the search ends here.
				break;
			}
		}
	}
}

/*
 * Exposes the Mini robot model to the block editor through three tables built once in the static
 * block (known opcodes, accepted opcode prefixes and motion aliases) and three methods. getMotions
 * loads the motion data on first use and caches it in a static field shared by every instance.
 * describe turns that motion data plus the model settings into the extension descriptor of menus
 * and block specs, so it fails with IOException whenever the motions cannot be loaded.
 * rewriteBlock edits a saved block in place, replacing an old prefix with the model's display name
 * and the \037 separator and remapping the robot argument.
 */
package unnamed;

import com.altavan.edbot.model.robotis.MiniModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EdbotMiniExtension extends ScratchExtension {

	private final static RobotModel model = new MiniModel ();
	/**
	 * Null until the first successful getMotions call, which is the only code that assigns it.
	 */
	private static MotionFile motions = null;
	/**
	 * Only key presence is ever checked, in rewriteBlock, and it decides whether the robot
	 * argument of a rewritten block gets remapped.
	 */
	private static Map<String, Boolean> knownCommands = new HashMap<String, Boolean> ();
	/**
	 * Each name variant appears twice, once ending in "." and once ending in \037. No entry is a
	 * prefix of another, so at most one can match a given opcode.
	 */
	private static List<String> prefixes = new ArrayList<> ();
	/**
	 * Maps a motion name stored as a string argument to the numbered run_motion opcode of its
	 * group. For example "gangnam" becomes run_motion_4.
	 */
	private static Map<String, String> motionAliases;

	static {
		knownCommands.put ("run_motion", true);
		knownCommands.put ("run_motion_1", true);
		knownCommands.put ("run_motion_2", true);
		knownCommands.put ("run_motion_3", true);
		knownCommands.put ("run_motion_4", true);
		knownCommands.put ("run_motion_5", true);
		knownCommands.put ("run_motion_6", true);
		knownCommands.put ("set_motion_leds", true);
		knownCommands.put ("set_servo_torque", true);
		knownCommands.put ("set_servo_led", true);
		knownCommands.put ("set_servo_speed", true);
		knownCommands.put ("set_servo_position", true);
		knownCommands.put ("position", true);
		knownCommands.put ("load", true);
		knownCommands.put ("set_torque", true);
		knownCommands.put ("set_led", true);
		knownCommands.put ("set_speed", true);
		knownCommands.put ("set_position", true);
		knownCommands.put ("positions", true);
		knownCommands.put ("set_sensor", true);
		knownCommands.put ("head_ir", true);
		knownCommands.put ("chest_ir", true);
		knownCommands.put ("say", true);
		knownCommands.put ("say_wait", true);
		knownCommands.put ("current_word", true);
		knownCommands.put ("reset", true);
		knownCommands.put ("status", true);

		prefixes.add ("Edbot.");
		prefixes.add ("Edbot\037");
		prefixes.add ("Edbot Mini.");
		prefixes.add ("Edbot Mini\037");
		prefixes.add ("Edbot Robotis Mini.");
		prefixes.add ("Edbot Robotis Mini\037");

		motionAliases = new HashMap<> ();
		motionAliases.put ("crouch", "run_motion_1");
		motionAliases.put ("get up", "run_motion_1");
		motionAliases.put ("initial position", "run_motion_1");
		motionAliases.put ("run forwards", "run_motion_1");
		motionAliases.put ("sidestep left", "run_motion_1");
		motionAliases.put ("sidestep right", "run_motion_1");
		motionAliases.put ("stand", "run_motion_1");
		motionAliases.put ("turn left", "run_motion_1");
		motionAliases.put ("turn right", "run_motion_1");
		motionAliases.put ("walk backwards", "run_motion_1");
		motionAliases.put ("walk forwards", "run_motion_1");
		motionAliases.put ("goalie block", "run_motion_2");
		motionAliases.put ("goalie left", "run_motion_2");
		motionAliases.put ("goalie right", "run_motion_2");
		motionAliases.put ("goalie spread", "run_motion_2");
		motionAliases.put ("left kick", "run_motion_2");
		motionAliases.put ("left side kick", "run_motion_2");
		motionAliases.put ("right kick", "run_motion_2");
		motionAliases.put ("right side kick", "run_motion_2");
		motionAliases.put ("bow 1", "run_motion_3");
		motionAliases.put ("bow 2", "run_motion_3");
		motionAliases.put ("left wave", "run_motion_3");
		motionAliases.put ("right wave", "run_motion_3");
		motionAliases.put ("break dance", "run_motion_4");
		motionAliases.put ("break dance flip", "run_motion_4");
		motionAliases.put ("gangnam", "run_motion_4");
		motionAliases.put ("backward roll", "run_motion_5");
		motionAliases.put ("forward roll", "run_motion_5");
		motionAliases.put ("head stand", "run_motion_5");
		motionAliases.put ("push up", "run_motion_5");
		motionAliases.put ("sit up", "run_motion_5");
		motionAliases.put ("karate left 1", "run_motion_6");
		motionAliases.put ("karate left 2", "run_motion_6");
		motionAliases.put ("karate right 1", "run_motion_6");
		motionAliases.put ("karate right 2", "run_motion_6");
		motionAliases.put ("left hook", "run_motion_6");
		motionAliases.put ("left jab", "run_motion_6");
		motionAliases.put ("left uppercut", "run_motion_6");
		motionAliases.put ("push", "run_motion_6");
		motionAliases.put ("right hook", "run_motion_6");
		motionAliases.put ("right jab", "run_motion_6");
		motionAliases.put ("right uppercut", "run_motion_6");
	}

	/**
	 * On failure, motions stays null, so the next call tries the load again. The cause is kept
	 * inside the IOException.
	 */
	@Override
	public synchronized final MotionFile getMotions () throws IOException
	{
		if (motions == null) {
			try {
				motions = new MotionData (model.getMotionFilePath ());
			}
			catch (Exception e)
			{
				throw new IOException ("Failed to load motions", e);
			}
		}
		return motions;
	}

	/**
	 * Motion blocks are added to blocks first, and the fixed blocks are appended after them in the
	 * return chain. The motion menus go into the same menus object as the fixed menus.
	 */
	public @Override final JsonObject describe (ModelSettings settings) throws IOException {

		List<String> servoSegments = new ArrayList<> ();
		// Servo menu entries count from 1 up to model.getVersion(). A value of 3 gives
		// "1","2","3", and servoAll adds "all" after them.
		for (int i = 1; i <= model.getVersion (); i++) {
			servoSegments.add (String.valueOf (i));
		}
		List<String> servoAllSegments = new ArrayList<> (servoSegments);
		servoAllSegments.add ("all");
		// SortedSet.first() throws NoSuchElementException when no robots are configured, so
		// describe needs at least one robot.
		String defaultRobot = settings.robots.first ();

		JsonObject blocks = JsonObject.newArray ();
		JsonObject menus = JsonObject.create ();

		// The first field (index 0) never produces a block. A field named "all" is skipped by
		// continue before index++, so it does not consume a number. With fields [a, walk, all,
		// kick], walk becomes run_motion_1 and kick becomes run_motion_2.
		int index = 0;
		for (Map.Entry<String, JsonObject> motion : getMotions ().getData ().fields ().entrySet ()) {
			if (index > 0)
			{
				String motionName = motion.getKey ().toLowerCase ();
				if (motionName.equals ("all")) continue;
				// The name of the group's first element becomes the default value shown in the
				// block's motion menu.
				String friendlyName = motion.getValue ().get (0).get ("name").asString ();

				blocks.add (JsonObject.arrayOf ("w", "%m.edbot " + motionName + " motion %m.motion_" + index, "run_motion_" + index, defaultRobot, friendlyName));

				JsonObject menuItems = JsonObject.newArray ();
				// Every element's name goes into the group's menu, in data order, under the key
				// motion_N that the block text refers to.
				for (JsonObject item : motion.getValue ().elements ()) {
					menuItems.add (item.get ("name").asString ());
				}
				menus.put ("motion_" + index, menuItems);
			}
			index++;
		}

		return JsonObject.create ()
			.put ("extensionName", model.displayName)
			.put ("extensionPort", settings.port)
			.put ("menus", menus
				.put ("edbot", settings.robots)
				.put ("servo",       servoSegments)
				.put ("servoAll",    servoAllSegments)
				.put ("colour",      ServoStatus.colourCodes ().keySet ())
				.put ("unitsIR",     Arrays.asList ("IR sensor", "IR raw value"))
				.put ("status",      Arrays.asList ("connected", "enabled"))
				.put ("toggle",      Arrays.asList ("off", "on")))
			.put ("blockSpecs", blocks
				// Motions
				.add (JsonObject.arrayOf  ("w", "%m.edbot motion number %n",        "run_motion", defaultRobot, 1))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set motion lights %m.toggle", "set_motion_leds", defaultRobot, "off"))
				.add (JsonObject.arrayOf  ("R", "name of motion number %n",       "get_motion_name", 1))
				.add (JsonObject.arrayOf  ("-"))
				// Servos
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set servo %d.servoAll %m.toggle", "set_servo_torque", defaultRobot, 1, "off"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set servo %d.servoAll colour %d.colour", "set_servo_led", defaultRobot, 1, "off"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set servo %d.servoAll speed %n", "set_servo_speed", defaultRobot, 1, 100))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set servo %d.servo position %n", "set_servo_position", defaultRobot, 1, 150))
				.add (JsonObject.arrayOf  ("r", "%m.edbot servo %d.servo position", "position", defaultRobot, 1))
				.add (JsonObject.arrayOf  ("r", "%m.edbot servo %d.servo load", "load", defaultRobot, 1))
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set servos %s", "set_torque", defaultRobot, "0/1"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set servo colours %s", "set_led", defaultRobot, "0/3"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set servo speeds %s", "set_speed", defaultRobot, "0/50"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set servo positions %s", "set_position", defaultRobot, "1/200/2/100"))
				.add (JsonObject.arrayOf  ("r", "%m.edbot servo positions", "positions", defaultRobot))
				// Sensors
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot set sensors %m.toggle", "set_sensor", defaultRobot, "off"))
				.add (JsonObject.arrayOf  ("r", "%m.edbot head %m.unitsIR", "head_ir", defaultRobot, "IR sensor"))
				.add (JsonObject.arrayOf  ("r", "%m.edbot chest %m.unitsIR", "chest_ir", defaultRobot, "IR sensor"))
				// Speech
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot say %s", "say", defaultRobot, "Hello!"))
				.add (JsonObject.arrayOf  ("w", "%m.edbot say %s until done", "say_wait", defaultRobot, "Hello!"))
				.add (JsonObject.arrayOf  ("r", "%m.edbot current word", "current_word", defaultRobot, ""))
				// State
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  ("-"))
				.add (JsonObject.arrayOf  (" ", "%m.edbot reset", "reset", defaultRobot))
				.add (JsonObject.arrayOf  ("r", "%m.edbot %m.status", "status", defaultRobot, "connected"))
			);
	}

	/**
	 * Expects block[0] to hold the opcode, block[1] the robot name and block[2] the first
	 * argument, and mutates the block directly. If no prefix matches, the block is left untouched.
	 */
	public @Override final void rewriteBlock (JsonObject block, Map<String, String> robotNames) {

		String opcode = block.get (0).asString ();
		for (String prefix : prefixes) {
			if (opcode.startsWith (prefix)) {
				String shortOpcode = opcode.substring (prefix.length ());
				// A string argument is rewritten only if it is a known alias, and it then selects
				// the numbered opcode. An unknown name leaves block[0] exactly as it was, but
				// shortOpcode stays run_motion, so the robot is still remapped. A non-string
				// argument keeps the generic run_motion opcode under the new prefix.
				if (shortOpcode.equals ("run_motion")) {
					if (block.get (2).isString ()) {
						String motionName = block.get (2).asString ();
						if (motionAliases.get (motionName) != null) {
							shortOpcode = motionAliases.get (motionName);
							block.set (0, model.displayName + "\037" + shortOpcode);
						}
					} else {
						block.set (0, model.displayName + "\037" + shortOpcode);
					}
				} else if (shortOpcode.equals ("connected")) {
					shortOpcode = "status";
					block.set (0, model.displayName + "\037" + shortOpcode).add ("connected");
				} else if (shortOpcode.equals ("distance")) {
					shortOpcode = "head_ir";
					block.set (0, model.displayName + "\037" + shortOpcode).add ("IR sensor");
				} else {
					block.set (0, model.displayName + "\037" + shortOpcode);
				}
				if (knownCommands.get (shortOpcode) != null) {
					String robot = block.get (1).asString ();
					if (robotNames.get (robot) != null) {
						block.set (1, robotNames.get (robot));
					} else if (robotNames.get ("/*/") != null) {
						block.set (1, robotNames.get ("/*/"));
					}
				}
				// Stops after the first matching prefix, so a block is never rewritten twice.
				break;
			}
		}
	}
}

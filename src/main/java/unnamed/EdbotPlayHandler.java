/*
 * Serves the editor's requests for the Play model: parse checks the path prefix and either answers
 * directly (policy XML, problem text, poll status lines, the describe descriptor) or turns one
 * action path into a device command. Each action rewrites this request's own segments in place
 * (set, add, remove) and then sends them. A simulated robot gets them through its provider, and a
 * real robot gets them only when it is in bypass or its user matches the server's active user;
 * otherwise a warning is logged. Every branch that falls through to the end answers "DONE", even
 * after a warning, while reset_all returns without writing anything.
 */
package unnamed;

import com.altavan.edbot.WebContext;
import com.altavan.edbot.model.robotis.PlayModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringJoiner;

import lombok.SneakyThrows;
import org.apache.log4j.Logger;

public final class EdbotPlayHandler extends Request {

	private static final RobotModel model = new PlayModel ();
	private static final Logger log = Logger.getLogger ("appLogger");
	/**
	 * Translates the editor's port menu text into a port number. Any other text yields 0 in
	 * set_motor.
	 */
	private static Map<String, Integer> portNumbers;

	static {
		Logger.getLogger ("msgLogger");
		portNumbers = new HashMap<String, Integer> ();
		portNumbers.put ("port 1", 1);
		portNumbers.put ("port 2", 2);
	}

	@SneakyThrows
	public @Override final void parse (WebContext context) {
		// Inherited method to parse the request details
		super.parse (context);

		// Crossdomain request
		if (path.startsWith ("/crossdomain.xml")) {
			writeXml (context, "<cross-domain-policy>\n\t<allow-access-from domain=\"*.scratch.mit.edu\" to-ports=\"*\"/>\n\t<allow-access-from domain=\"*.media.mit.edu\" to-ports=\"*\"/>\n</cross-domain-policy>");
			return;
		}

		// No robot - no handler
		if (ModelSettings.forModel (model) == null) {
			writeText (context, "_problem No Edbot Plays available\n" );
			return;
		}

		// Poll for connected Edbots
		if (path.startsWith ("/poll")) {

			// Problems are joined with ", " and busy tags with " ", each after its own label.
			// setEmptyValue("") means a joiner with no entries appends nothing, so a clean poll
			// has no _problem or _busy line.
			StringBuffer response = new StringBuffer ();
			StringJoiner problems = new StringJoiner (", ", "_problem ", "\n").setEmptyValue ("");
			SortedSet<String> robots = ModelSettings.forModel (model).robots;
			if (robots.size () <= 0) {
				problems.add ("No Edbot Plays available");
			} else {
				StringJoiner busy = new StringJoiner (" ", "_busy ", "\n").setEmptyValue ("");
				for (String name : robots) {
					Robot robot = RobotRegistry.getRobot (name);
					// The registry lookup uses the raw name, while the output keys use the encoded
					// name.
					name = MemoryMap.encodePathSegment (robot.getName ());
					response.append ("status/" + name + "/connected " + (robot.isReady () ? 1 : 0) + "\n");
					response.append ("status/" + name + "/enabled " + (robot.isRunning () ? 1 : 0) + "\n");
					// The connected and enabled lines are written for every robot, but attribute
					// lines only for ready ones. A robot that is not ready adds a problem entry
					// instead.
					if (!robot.isReady ()) problems.add (name + " is not connected");
					else {
						StringBuffer status = new StringBuffer ();
						for (Map.Entry<String, NamedValue> entry : robot.getAttributes ().entrySet ()) {
							String field = entry.getKey ();
							JsonObject value = entry.getValue ().value;
							// Each IR reading is reported twice, as a range from rawToRange and as
							// the raw value. The %20-encoded key endings match the unitsIR menu
							// items.
							if (field.equals ("leftIR")) {
								int reading = value.asInt ();
								response.append ("left_ir/" + name + "/IR%20sensor " + ClapIrPortSensorData.rawToRange (reading) + "\n");
								response.append ("left_ir/" + name + "/IR%20raw%20value " + reading + "\n");
								continue;
							}
							if (field.equals ("rightIR")) {
								int reading = value.asInt ();
								response.append ("right_ir/" + name + "/IR%20sensor " + ClapIrPortSensorData.rawToRange (reading) + "\n");
								response.append ("right_ir/" + name + "/IR%20raw%20value " + reading + "\n");
								continue;
							}
							if (field.equals ("centreIR")) {
								int reading = value.asInt ();
								response.append ("centre_ir/" + name + "/IR%20sensor " + ClapIrPortSensorData.rawToRange (reading) + "\n");
								response.append ("centre_ir/" + name + "/IR%20raw%20value " + reading + "\n");
								continue;
							}
							if (field.equals ("clapCountLive")) {
								response.append ("clap_count/" + name + "/live " + value.asInt () + "\n");
								continue;
							}
							if (field.equals ("clapCountLast")) {
								response.append ("clap_count/" + name + "/last " + value.asInt () + "\n");
								continue;
							}
							// Busy tags from all robots go into one shared _busy line.
							if (field.equals ("busy")) {
								if (value != null) {
									for (JsonObject tag : value.elements ()) {
										busy.add (tag.asString ());
									}
								}
								continue;
							}
							if (field.equals ("speechCurrentWord")) {
								String word = "";
								// A null word still writes the key followed by a space and an
								// empty value.
								if (!(value.isNull ())) word = value.asString ();
								response.append ("current_word/" + name + " " + word + "\n");
								continue;
							}
						}
					}
				}
				if (busy.toString ().length () > 0) response.append (busy.toString ());
			}

			if (problems.toString ().length () > 0) response.append (problems.toString ());
			writeText (context, response.toString ());
			return;
		}

		// All other commands
		log.info ("Got a request: " + this);

		if (path.startsWith ("/get_specs")) {
			writeJson (context, ScratchExtension.forModel (model).describe (ModelSettings.forModel (model)));
			return;
		}

		// Copies the robots before iterating, and drops any exception from one robot so that the
		// others still get reset. resetRobot reuses this request's segments, overwriting segment 1
		// on each pass.
		if (path.startsWith ("/reset_all")) {
			Map<String, Robot> all = RobotRegistry.getRobots ();
			List<Robot> robots = new ArrayList<> (all.values ());
			for (Robot robot : robots) {
				try {
					resetRobot (robot);
				} catch (Exception e) {
				}
			}
			return;
		}

		// Expects set_motor/robot/port/speed/direction and sends
		// servo_speed/robot/port/signedSpeed. A non-numeric speed becomes 100.0. For example,
		// "port 2", 50, "anti-clockwise" gives 2 and 50.0, and any other direction gives -50.0.
		if (path.startsWith ("/set_motor/")) {

			EdbotPlayHandler request = this;
			Robot robot = this.getRobot (5, false);

			String portName = request.segment (2);
			int port = (portNumbers.get (portName) == null) ? 0 : portNumbers.get (portName);
			double speed = 100.0;
			try {
				speed = Double.parseDouble (request.segment (3));
			} catch (NumberFormatException nfe) {
			}
			int dir = -1;
			String direction = request.segment (4);
			if (direction.equals ("anti-clockwise")) dir = 1;
			request.setSegment (0, "servo_speed");
			request.setSegment (2, String.valueOf (port));
			request.setSegment (3, String.valueOf (dir * speed));
			request.removeSegment (4);

			if (robot.isSimulated ()) logStatus (robot.getProvider ().request (request.segments, null));
			else {
				RobotServer server = RobotServer.getInstance ();
				if (!robot.isBypass () && !robot.getUser ().equals (server.user)) {
					log.warn ("Not the active user");
				} else {
					robot.handleRequest (4, request);
				}
			}

		} else if (path.startsWith ("/set_motors/")) {

			this.setMotors ();

		} else if (path.startsWith ("/set_controller_led/")) {

			// The LED menu adds up to a value: red gives 1, blue gives 256, both gives 257 and
			// anything else gives 0. The request then becomes custom/robot/79/2/setting.
			EdbotPlayHandler request = this;
			Robot robot = this.getRobot (3, false);

			int setting = 0;
			if (request.segment (2).equals ("red")) setting += 1;
			else if (request.segment (2).equals ("blue")) setting += 256;
			else if (request.segment (2).equals ("both")) setting += 1 + 256;

			request.setSegment (0, "custom");
			request.setSegment (2, "79");
			request.addSegment ("2");
			request.addSegment (String.valueOf (setting));

			if (robot.isSimulated ()) logStatus (robot.getProvider ().request (request.segments, null));
			else {
				RobotServer server = RobotServer.getInstance ();
				if (!robot.isBypass () && !robot.getUser ().equals (server.user)) {
					log.warn ("Not the active user");
				} else {
					robot.handleRequest (13, request);
				}
			}

		} else if (path.startsWith ("/set_buzzer_note/")) {

			EdbotPlayHandler request = this;
			Robot robot = this.getRobot (4, false);

			// An unparsable note falls back to 0 and an unparsable time to 3, and both are written
			// back as numbers.
			int note = 0;
			try {
				note = Integer.parseInt (request.segment (2));
			} catch (NumberFormatException e) {
			}

			int time = 3;
			try {
				time = Integer.parseInt (request.segment (3));
			} catch (NumberFormatException e) {
			}

			request.setSegment (0, "buzzer");
			request.setSegment (2, String.valueOf (note));
			request.setSegment (3, String.valueOf (time));

			if (robot.isSimulated ()) logStatus (robot.getProvider ().request (request.segments, null));
			else {
				RobotServer server = RobotServer.getInstance ();
				if (!robot.isBypass () && !robot.getUser ().equals (server.user)) {
					log.warn ("Not the active user");
				} else {
					robot.handleRequest (10, request);
				}
			}

		} else if (path.startsWith ("/set_buzzer_melody/")) {

			EdbotPlayHandler request = this;
			Robot robot = this.getRobot (3, false);

			int music = 0;
			try {
				music = Integer.parseInt (request.segment (2));
			} catch (NumberFormatException e) {
			}

			// Sent as buzzer/robot/music/255. An unparsable melody number becomes 0.
			request.setSegment (0, "buzzer");
			request.setSegment (2, String.valueOf (music));
			request.addSegment ("255");

			if (robot.isSimulated ()) logStatus (robot.getProvider ().request (request.segments, null));
			else {
				RobotServer server = RobotServer.getInstance ();
				if (!robot.isBypass () && !robot.getUser ().equals (server.user)) {
					log.warn ("Not the active user");
				} else {
					robot.handleRequest (10, request);
				}
			}

		} else if (path.startsWith ("/say")) {

			EdbotPlayHandler request = this;
			Robot robot;

			// Three segments mean say/robot/text. Four mean say/busyTag/robot/text, and getRobot
			// removes the tag, so both shapes reach the robot as say/robot/text.
			if (this.segments.size () == 3) {
				robot = request.getRobot (3, false);
			} else if (request.segments.size () == 4) {
				robot = request.getRobot (4, true);
			} else {
				throw new PathException ("Invalid path " + path);
			}

			request.setSegment (0, "say");

			if (robot.isSimulated ()) {

				RemoteServer provider = robot.getProvider ();
				// For a simulated robot, the busy tag travels as a seed entry under "busy". A real
				// robot receives the request itself, which carries the busy field.
				if (request.busy != null) {
					Map<String, String> seed = new HashMap<> ();
					seed.put ("busy", request.busy);
					logStatus (provider.request (request.segments, seed));
				} else {
					logStatus (provider.request (request.segments, null));
				}
			} else {
				RobotServer server = RobotServer.getInstance ();
				if (!robot.isBypass () && !robot.getUser ().equals (server.user)) {
					log.warn ("Not the active user");
				} else {
					robot.handleRequest (9, request);
				}
			}

		// Resets Clap Counter
		} else if (path.startsWith ("/clap_count_reset/")) {

			EdbotPlayHandler request = this;
			Robot robot = this.getRobot (2, false);

			// reset clap counter
			request.setSegment (0, "custom");
			request.addSegment ("86");
			request.addSegment ("1");
			request.addSegment ("0");

			if (robot.isSimulated ()) logStatus (robot.getProvider ().request (request.segments, null));
			else {
				RobotServer server = RobotServer.getInstance ();
				if (!robot.isBypass () && !robot.getUser ().equals (server.user)) {
					log.warn ("Not the active user");
				} else {
					robot.handleRequest (13, request);
				}
			}

		} else if (path.startsWith ("/reset/")) {
			resetRobot (this.getRobot (2, false));
		} else {
			// An unknown action is only logged, and the caller still receives DONE.
			log.warn ("Not a valid action " + path);
		}
		writeText (context, "DONE");
	}

	/**
	 * Everything in remainingPath() is read as port/speed pairs after servo_speed and the robot
	 * name. For example, 1/50/2/-50 becomes servo_speed/robot/1/50/2/-50. An empty remainder
	 * splits into one empty string, an odd count, so it throws.
	 */
	@SneakyThrows
	private void setMotors () {

		Robot robot = this.getRobot (3, false);
		String[] params = this.remainingPath ().split ("/");
		if (params.length % 2 != 0) {
			throw new PathException ("Invalid number of parameters");
		}

		List<String> segments = new ArrayList<> ();
		segments.add ("servo_speed");
		segments.add (robot.getName ());
		for (int p = 0; p < params.length; p += 2) {
			segments.add (params[p]);
			segments.add (params[p + 1]);
		}
		this.setSegments (segments);

		if (robot.isSimulated ()) logStatus (robot.getProvider ().request (this.segments, null));
		else {
			RobotServer server = RobotServer.getInstance ();
			if (!robot.isBypass () && !robot.getUser ().equals (server.user)) {
				log.warn ("Not the active user");
			} else {
				robot.handleRequest (4, this);
			}
		}

		return;
	}

	/**
	 * Robots of any other model are ignored. Segment 1 is appended or overwritten so the request
	 * always reads reset/name.
	 */
	private void resetRobot (Robot robot) {

		if (!robot.getModel ().modelId.equals ("play")) return;

		this.setSegment (0, "reset");
		if (this.segments.size () < 2) this.addSegment (robot.getName ());
		else this.setSegment (1, robot.getName ());

		if (robot.isSimulated ()) logStatus (robot.getProvider ().request (this.segments, null));
		else {
			RobotServer server = RobotServer.getInstance ();
			if (!robot.isBypass () && !robot.getUser ().equals (server.user)) {
				log.warn ("Not the active user for " + robot.getName ());
			} else {
				robot.handleRequest (11, this);
			}
		}

		return;
	}

	/**
	 * expected is the minimum segment count. With withStatus, segment 1 is the busy tag and
	 * segment 2 the robot, and removing the tag shifts later segments down by one, so callers must
	 * read indices after this call.
	 */
	private Robot getRobot (int expected, boolean withStatus) throws PathException {
		Map<String, Robot> robots = RobotRegistry.getRobots ();
		if (this.segments.size () < expected) {
			throw new PathException ("Invalid path " + this.path);
		}
		Robot robot;
		if (withStatus) {
			robot = robots.get (this.segment (2));
			if (robot == null) throw new PathException ("Unknown robot " + this.path);
			this.busy = this.segment (1);
			this.removeSegment (1);
		} else {
			robot = robots.get (this.segment (1));
			if (robot == null) throw new PathException ("Unknown robot " + this.path);
		}
		return robot;
	}

	/**
	 * Logs the message only when success is false. A null status, missing fields or a wrong type
	 * all end up as "garbled response".
	 */
	private static void logStatus (JsonObject status) {
		try {
			if (!status.get ("status").get ("success").asBoolean ()) {
				log.warn (status.get ("status").get ("message").asString ());
			}
		} catch (Exception e) {
			log.warn ("garbled response");
		}
	}

}

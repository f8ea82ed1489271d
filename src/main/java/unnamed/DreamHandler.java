/*
 * Answers HTTP requests from a Scratch extension for Edbot Dream robots. It serves a cross-domain
 * policy, a plain-text poll of robot status and sensors, the extension spec, and action paths for
 * motors, servos, LEDs, buzzer, speech, clap counter and resets. Each action helper first finds
 * the target robot from the path, then rewrites the inherited segment list in place into a
 * command. A simulated robot gets those segments from its remote provider; a real robot gets the
 * request with a numeric code, but only in bypass or when its user is the server's user.
 * super.parse must run before anything else, because every branch reads the path and segments it
 * fills in.
 */
package unnamed;

import com.altavan.edbot.WebContext;
import com.altavan.edbot.model.robotis.DreamModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringJoiner;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Each instance works on one request; path, segments and busy come from Request, and the helpers
 * below change segments in place before sending them.
 */
public final class DreamHandler extends Request {
   /**
    * One shared model instance is the key for ModelSettings and ScratchExtension lookups; when
    * forModel returns null, only the cross-domain path is served.
    */
   private static final RobotModel model = new DreamModel();

   private static final Logger logger = Logger.getLogger("appLogger");

   /**
    * Maps the port labels used in paths to port numbers; it is filled in the static block and read
    * only through parsePort, which casts the raw values.
    */
   private static Map portIds;

   @Override
   @SneakyThrows
   public final void parse(final WebContext context) {
      // This must come first: it fills path and segments, which every branch below reads.
      super.parse(context);

      // This is checked before the settings lookup, so the policy is served even when no Dream is
      // configured.
      if (path.startsWith("/crossdomain.xml")) {
         String crossdomain = "<cross-domain-policy>\n" +
         "\t<allow-access-from domain=\"*.scratch.mit.edu\" to-ports=\"*\"/>\n" +
         "\t<allow-access-from domain=\"*.media.mit.edu\" to-ports=\"*\"/>\n" +
         "</cross-domain-policy>";
         writeXml(context, crossdomain);

         return;
      } else if (ModelSettings.forModel(model) == null) {
         writeText(context, "_problem No Edbot Dreams available\n");

         return;
      } else if (path.startsWith("/poll")) {
         // Collects one "key value\n" line per reading, e.g. a ready, running robot with encoded
         // name R starts with "status/R/connected 1" and "status/R/enabled 1".
         StringBuffer buf = new StringBuffer();

         // With the empty value "", nothing is written when there are no problems; two problems
         // give one line such as "_problem A is not connected, B is not connected\n".
         StringJoiner problems = new StringJoiner(", ", "_problem ", "\n").setEmptyValue("");

         SortedSet<String> IDs = ModelSettings.forModel(model).robots;
         if (IDs.size() <= 0) {
            problems.add("No Edbot Dreams available");
         } else {
            // Gathers action ids from every connected robot into a single "_busy id1 id2\n" line,
            // or "" when none.
            StringJoiner busy = new StringJoiner(" ", "_busy ", "\n").setEmptyValue("");
            for (String robotID : IDs) {
               Robot robot = RobotRegistry.getRobot(robotID);
               String name = MemoryMap.encodePathSegment(robot.getName());
               // A robot that is not ready still reports its two status lines, but the continue
               // below skips all of its attributes.
               boolean connected = robot.isReady();
               buf.append("status/" + name + "/connected " + (connected ? "1" : "0") + "\n");
               buf.append("status/" + name + "/enabled " + (robot.isRunning() ? "1" : "0") + "\n");
               if (!connected) {
                  problems.add(name + " is not connected");

                  continue;
               }

               StringBuffer buffer = new StringBuffer();
               Map<String, NamedValue> items = robot.getAttributes();
               // Only the keys matched below produce output; any other attribute is ignored, and
               // the line order follows the map's iteration order.
               for (Iterator<Map.Entry<String, NamedValue>> i = items.entrySet().iterator(); i.hasNext(); ) {
                  Map.Entry<String, NamedValue> element = i.next();

                  String key = element.getKey();
                  JsonObject val = element.getValue().value;
                  // Each IR reading gives two lines: the value after rawToRange, and the raw
                  // integer.
                  if (key.equals("leftIR")) {
                     int IR = val.asInt();
                     buf.append("left_ir/" + name + "/IR%20sensor " + ClapIrPortSensorData.rawToRange(IR) + "\n");
                     buf.append("left_ir/" + name + "/IR%20raw%20value " + IR + "\n");
                  } else if (key.equals("rightIR")) {
                     int IR = val.asInt();
                     buf.append("right_ir/" + name + "/IR%20sensor " + ClapIrPortSensorData.rawToRange(IR) + "\n");
                     buf.append("right_ir/" + name + "/IR%20raw%20value " + IR + "\n");
                  } else if (key.equals("centreIR")) {
                     int IR = val.asInt();
                     buf.append("centre_ir/" + name + "/IR%20sensor " + ClapIrPortSensorData.rawToRange(IR) + "\n");
                     buf.append("centre_ir/" + name + "/IR%20raw%20value " + IR + "\n");
                  } else if (key.equals("clapCountLive")) {
                     buf.append("clap_count/" + name + "/live " + val.asInt() + "\n");
                  } else if (key.equals("clapCountLast")) {
                     buf.append("clap_count/" + name + "/last " + val.asInt() + "\n");
                  } else if (key.equals("port3")) {
                     // The one raw reading is written under every module kind, each with its own
                     // conversion; touch and magnetic are 1 for any positive reading and 0 for
                     // zero or less.
                     int sensor = val.asInt();
                     String module = "port%203";
                     buf.append("port/" + name + "/" + module + "/servo%20position " + ClapIrPortSensorData.rawToDistance(sensor) + "\n");
                     buf.append("port/" + name + "/" + module + "/IR%20sensor " + ClapIrPortSensorData.rawToDistanceShort(sensor) + "\n");
                     buf.append("port/" + name + "/" + module + "/DMS%20sensor " + ClapIrPortSensorData.rawToDistanceLong(sensor) + "\n");
                     buf.append("port/" + name + "/" + module + "/temperature%20sensor " + ClapIrPortSensorData.rawToTemperature(sensor) + "\n");
                     buf.append("port/" + name + "/" + module + "/touch%20sensor " + (sensor > 0 ? 1 : 0) + "\n");
                     buf.append("port/" + name + "/" + module + "/magnetic%20sensor " + (sensor > 0 ? 1 : 0) + "\n");
                     buf.append("port/" + name + "/" + module + "/raw%20value " + sensor + "\n");
                  } else if (key.equals("port4")) {
                     int sensor = val.asInt();
                     String module = "port%204";
                     buf.append("port/" + name + "/" + module + "/servo%20position " + ClapIrPortSensorData.rawToDistance(sensor) + "\n");
                     buf.append("port/" + name + "/" + module + "/IR%20sensor " + ClapIrPortSensorData.rawToDistanceShort(sensor) + "\n");
                     buf.append("port/" + name + "/" + module + "/DMS%20sensor " + ClapIrPortSensorData.rawToDistanceLong(sensor) + "\n");
                     buf.append("port/" + name + "/" + module + "/temperature%20sensor " + ClapIrPortSensorData.rawToTemperature(sensor) + "\n");
                     buf.append("port/" + name + "/" + module + "/touch%20sensor " + (sensor > 0 ? 1 : 0) + "\n");
                     buf.append("port/" + name + "/" + module + "/magnetic%20sensor " + (sensor > 0 ? 1 : 0) + "\n");
                     buf.append("port/" + name + "/" + module + "/raw%20value " + sensor + "\n");
                  } else if (key.equals("busy")) {
                     if (val != null) {
                        for (JsonObject actionID : val.elements()) {
                           busy.add(actionID.asString());
                        }
                     }
                  } else if (key.equals("speechCurrentWord")) {
                     // A JSON null word still writes a line, with nothing after the space.
                     String word = "";
                     if (!val.isNull()) {
                        word = val.asString();
                     }
                     buf.append("current_word/" + name + " " + word + "\n");
                  }
               }
            }
            // The busy line is written once, after every robot's lines, and any problem line comes
            // last.
            if (busy.toString().length() > 0) {
               buf.append(busy.toString());
            }
         }
         if (problems.toString().length() > 0) {
            buf.append(problems.toString());
         }

         writeText(context, buf.toString());
         return;
      }

      // Every request that gets this far is logged, whether or not it is a valid action.
      logger.info("Got a request: " + this);

      if (path.startsWith("/get_specs")) {
         ScratchExtension dream = ScratchExtension.forModel(model);
         writeJson(context, dream.describe(ModelSettings.forModel(model)));
         return;
      } else if (path.startsWith("/reset_all")) {
         // Iterates over a copy of the registry's values, so changes to the map during a reset
         // don't disturb the loop. An exception from one robot is swallowed so the rest still
         // reset, and the branch returns without the DONE reply.
         Map<String, Robot> robots = RobotRegistry.getRobots();
         for (Robot robot : new ArrayList<Robot>(robots.values())) {
            try {
               resetRobot(robot);
            } catch (Exception e) {
            }
         }
         return;
      } else if (path.startsWith("/set_motor/")) {
         rotateMotor();
      } else if (path.startsWith("/set_motors/")) {
         setMotors();
      } else if (path.startsWith("/set_servo_torque/")) {
         setServoTorque();
      } else if (path.startsWith("/set_torque/")) {
         setTorque();
      } else if (path.startsWith("/set_servo_position/")) {
         setServoPosition();
      } else if (path.startsWith("/set_position/")) {
         setPosition();
      } else if (path.startsWith("/set_led_module/")) {
         setLedModule();
      } else if (path.startsWith("/set_buzzer_note/")) {
         setBuzzerNote();
      } else if (path.startsWith("/set_buzzer_melody/")) {
         setBuzzerMelody();
      } else if (path.startsWith("/say")) {
         // Three segments means segment 1 names the robot; four means segment 1 is a busy id and
         // segment 2 is the robot, and findRobot removes the busy id so both forms end with the
         // same layout.
         Robot robot;
         if (segments.size() == 3) {
            robot = findRobot(3, false);
         } else if (segments.size() == 4) {
            robot = findRobot(4, true);
         } else {
            throw new PathException("Invalid path " + path);
         }
         // Segment 0 is rewritten to exactly "say", since the path test only checks the prefix.
         setSegment(0, "say");
         if (robot.isSimulated()) {
            RemoteServer providerObj = robot.getProvider();
            // The busy id goes to the provider as a parameter only when it is set.
            if (busy != null) {
               Map params = new HashMap();
               params.put("busy", busy);
               checkResponse(providerObj.request(segments, params));
            } else {
               checkResponse(providerObj.request(segments, null));
            }
         } else {
            RobotServer server = RobotServer.getInstance();
            // A real robot takes commands only in bypass or when its user matches the server's
            // user; otherwise the command is dropped with a warning and DONE is still sent.
            if (robot.isBypass() || robot.getUser().equals(server.user)) {
               robot.handleRequest(9, this);
            } else {
               logger.warn("Not the active user");
            }
         }
      } else if (path.startsWith("/clap_count_reset/")) {
         // Rewrites the path into a "custom" command with three fixed values appended after the
         // robot name.
         Robot robot = findRobot(2, false);
         setSegment(0, "custom");
         addSegment("86");
         addSegment("1");
         addSegment("0");
         if (robot.isSimulated()) {
            RemoteServer providerObj = robot.getProvider();
            checkResponse(providerObj.request(segments, null));
         } else {
            RobotServer server = RobotServer.getInstance();
            if (robot.isBypass() || robot.getUser().equals(server.user)) {
               robot.handleRequest(13, this);
            } else {
               logger.warn("Not the active user");
            }
         }
      } else if (path.startsWith("/reset/")) {
         // Resets the one robot named in segment 1.
         resetRobot(findRobot(2, false));
      } else if (path.startsWith("/motor_speed/")) {
         rotateMotor();
      } else if (path.startsWith("/servo_torque/")) {
         setServoTorque();
      } else if (path.startsWith("/servo_position/")) {
         setServoPosition();
      } else if (path.startsWith("/led_module/")) {
         setLedModule();
      } else if (path.startsWith("/buzzer_note/")) {
         setBuzzerNote();
      } else if (path.startsWith("/buzzer_melody/")) {
         setBuzzerMelody();
      } else {
         // An unknown action is only logged, and the reply is still DONE.
         logger.warn("Not a valid action " + path);
      }

      writeText(context, "DONE");
   }

   /**
    * Reads /set_motor/robot/port/speed/direction; at least five segments are needed, so findRobot
    * throws on a shorter path.
    */
   private void rotateMotor() {
      Robot robot = findRobot(5, false);
      int port = parsePort(segment(2));
      // If the speed segment is not a number, the speed stays 100.
      double param = 100;
      try {
         param = Double.parseDouble(segment(3));
      } catch (NumberFormatException e) {
      }
      int direction = -1; // 1: anti-clockwise
      if (segment(4).equals("anti-clockwise")) {
         direction = 1;
      }
      setSegment(0, "servo_combined");
      setSegment(2, String.valueOf(port));
      setSegment(3, "0");
      // The speed carries the sign of the direction, e.g. speed 50 with any direction but
      // "anti-clockwise" gives segments servo_combined, robot, port, 0, -50.0, 0.
      setSegment(4, String.valueOf(direction * param));
      addSegment("0");
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(7, this);
         } else {
            logger.warn("Not the active user");
         }
      }
   }

   /**
    * Takes port/speed pairs from the rest of the path and passes them on unparsed, each pair
    * becoming four values, e.g. "1/50/2/-50" gives servo_combined, robot, 1, 0, 50, 0, 2, 0, -50,
    * 0.
    */
   @SneakyThrows
   private void setMotors() {
      Robot robot = findRobot(3, false);
      String[] params = remainingPath().split("/");
      // An empty remainder splits to one empty string, which is an odd count, so it throws here
      // too.
      if ((params.length % 2) != 0) {
         throw new PathException("Invalid number of parameters");
      }
      // This local list shadows the inherited field, which is why the request below uses
      // this.segments.
      List<String> segments = new ArrayList<String>();
      segments.add("servo_combined");
      segments.add(robot.getName());
      for (int i = 0; i < params.length; i += 2) {
         segments.add(params[i]);
         segments.add("0");
         segments.add(params[i+1]);
         segments.add("0");
      }
      setSegments(segments);
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(this.segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(7, this);
         } else {
            logger.warn("Not the active user");
         }
      }
   }

   /**
    * "on" gives torque 1, and any other value gives 0.
    */
   private void setServoTorque() {
      Robot robot = findRobot(4, false);
      int port = parsePort(segment(2));
      int param = 0;
      if (segment(3).equals("on")) {
         param = 1;
      }
      setSegment(0, "servo_torque");
      setSegment(2, String.valueOf(port));
      setSegment(3, String.valueOf(param));
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(2, this);
         } else {
            logger.warn("Not the active user");
         }
      }
   }

   /**
    * Port/value pairs pass through as given, with no on/off translation, e.g. "1/1/2/0" gives
    * servo_torque, robot, 1, 1, 2, 0.
    */
   @SneakyThrows
   private void setTorque() {
      Robot robot = findRobot(3, false);
      String[] params = remainingPath().split("/");
      if ((params.length % 2) != 0) {
         throw new PathException("Invalid number of parameters");
      }
      List<String> segments = new ArrayList<String>();
      segments.add("servo_torque");
      segments.add(robot.getName());
      for (int i = 0; i < params.length; i += 2) {
         segments.add(params[i]);
         segments.add(params[i+1]);
      }
      setSegments(segments);
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(this.segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(2, this);
         } else {
            logger.warn("Not the active user");
         }
      }
   }

   private void setServoPosition() {
      Robot robot = findRobot(5, false);
      int port = parsePort(segment(2));
      // An angle or velocity that is not a number keeps its default of 150 or 100.
      double angle = 150;
      try {
         angle = Double.parseDouble(segment(3));
      } catch (NumberFormatException e) {
      }
      double velocity = 100;
      try {
         velocity = Double.parseDouble(segment(4));
      } catch (NumberFormatException e) {
      }
      // Velocity goes before angle, e.g. port 1, angle 90, velocity 50 gives servo_combined,
      // robot, 1, 1, 50.0, 90.0, where rotateMotor sends 0 in the fourth place.
      setSegment(0, "servo_combined");
      setSegment(2, String.valueOf(port));
      setSegment(3, "1");
      setSegment(4, String.valueOf(velocity));
      addSegment(String.valueOf(angle));
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(7, this);
         } else {
            logger.warn("Not the active user");
         }
      }
   }

   /**
    * Triples of port/angle/speed; the third value goes before the second to keep
    * setServoPosition's velocity-then-angle order, e.g. "1/90/50" gives 1, 1, 50, 90.
    */
   @SneakyThrows
   private void setPosition() {
      Robot robot = findRobot(3, false);
      String[] params = remainingPath().split("/");
      if ((params.length % 3) != 0) {
         throw new PathException("Invalid number of parameters");
      }
      List<String> segments = new ArrayList<String>();
      segments.add("servo_combined");
      segments.add(robot.getName());
      for (int i = 0; i < params.length; i += 3) {
         segments.add(params[i]);
         segments.add("1");
         segments.add(params[i+2]);
         segments.add(params[i+1]);
      }
      setSegments(segments);
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(this.segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(7, this);
         } else {
            logger.warn("Not the active user");
         }
      }
   }

   private void setLedModule() {
      Robot robot = findRobot(3, false);
      int port = parsePort(segment(2));
      // A state that is not a number becomes 0, and any state is clamped to the range 0 to 3, e.g.
      // 7 becomes 3.
      int state = 0;
      try {
         state = Integer.parseInt(segment(3));
      } catch (NumberFormatException e) {
      }
      if (state < 0) {
         state = 0;
      }
      if (state > 3) {
         state = 3;
      }
      setSegment(0, "custom");
      // Any port other than 3 takes the port-4 value, including an unknown label that parsePort
      // turned into 0.
      if (port == 3) {
         setSegment(2, "212"); // LED module on port 3
      } else {
         setSegment(2, "213"); // LED module on port 4
      }
      setSegment(3, "1");
      addSegment(String.valueOf(state));
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(13, this);
         } else {
            logger.warn("Not the active user");
         }
      }
   }

   private void setBuzzerNote() {
      Robot robot = findRobot(4, false);
      // If not numeric, the note defaults to 0 and the interval to 3.
      int note = 0;
      try {
         note = Integer.parseInt(segment(2));
      } catch (NumberFormatException e) {
      }
      int interval = 3;
      try {
         interval = Integer.parseInt(segment(3));
      } catch (NumberFormatException e) {
      }
      setSegment(0, "buzzer");
      setSegment(2, String.valueOf(note));
      setSegment(3, String.valueOf(interval));
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(10, this);
         } else {
            logger.warn("Not the active user");
         }
      }
   }

   private void setBuzzerMelody() {
      Robot robot = findRobot(3, false);
      // If not numeric, the melody number defaults to 0; 255 is appended as a fixed fourth value.
      int music = 0;
      try {
         music = Integer.parseInt(segment(2));
      } catch (NumberFormatException e) {
      }
      setSegment(0, "buzzer");
      setSegment(2, String.valueOf(music));
      addSegment("255");
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(10, this);
         } else {
            logger.warn("Not the active user");
         }
      }
   }

   /**
    * Robots of any other model are skipped, which matters for reset_all because it walks every
    * registered robot.
    */
   private void resetRobot(Robot robot) {
      if (!robot.getModel().modelId.equals("dream")) {
         return;
      }
      setSegment(0, "reset");
      // Under reset_all the segment list may have fewer than two entries, so the name is appended
      // the first time and overwritten for each later robot, since the same list is reused.
      if (segments.size() < 2) {
         addSegment(robot.getName());
      } else {
         setSegment(1, robot.getName());
      }
      if (robot.isSimulated()) {
         RemoteServer providerObj = robot.getProvider();
         checkResponse(providerObj.request(segments, null));
      } else {
         RobotServer server = RobotServer.getInstance();
         if (robot.isBypass() || robot.getUser().equals(server.user)) {
            robot.handleRequest(11, this);
         } else {
            logger.warn("Not the active user for " + robot.getName());
         }
      }
   }

   // When extract is set, segment 1 holds the busy id and is removed from the path
   @SneakyThrows
   private Robot findRobot(int segments, boolean extract) {
      // The segments parameter is the minimum segment count the path needs; the robot is looked up
      // by name in the registry.
      Map<String, Robot> robots = RobotRegistry.getRobots();

      // A path with too few segments throws before any lookup, so later segment(n) calls in the
      // helpers stay in range.
      if (this.segments.size() < segments) {
         throw new PathException("Invalid path " + path);
      }

      Robot robot;
      if (extract) {
         robot = robots.get(segment(2));
         if (robot == null) {
            throw new PathException("Unknown d robot " + path);
         }
         busy = segment(1);
         // After removal, the later segments shift down by one, so callers read the robot name
         // from segment 1 as in the non-extract case.
         removeSegment(1);
      } else {
         robot = robots.get(segment(1));
         if (robot == null) {
            throw new PathException("Unknown d robot " + path);
         }
      }

      return robot;
   }

   /**
    * Unknown labels give 0 rather than throwing, e.g. "port 3" gives 3 and "port 9" gives 0.
    */
   private static int parsePort(String port) {
      if (portIds.get(port) == null) {
         return 0;
      }
      return (Integer)portIds.get(port);
   }

   /**
    * A failed status logs the provider's message; any exception while reading the reply, such as a
    * missing field or a null response, logs "garbled response" instead.
    */
   private static void checkResponse(JsonObject response) {
      try {
         if (!response.get("status").get("success").asBoolean()) {
            logger.warn(response.get("status").get("message").asString());
         }
      } catch (Exception e) {
         logger.warn("garbled response");
      }
   }

   static {
      Logger.getLogger("msgLogger");
      // Runs once when the class loads, so portIds is filled before any parse call reaches
      // parsePort.
      portIds = new HashMap();
      portIds.put("port 1", 1);
      portIds.put("port 2", 2);
      portIds.put("port 3", 3);
      portIds.put("port 4", 4);
   }
}

/*
 * Answers path-based web requests for the mini robot model. It serves a cross-domain policy, a
 * /poll status feed, the block description and motion names, and a set of action paths that are
 * turned into command segments and sent to a robot. parse checks path prefixes in a fixed order.
 * Each action branch finds the robot through findRobot, which may record a busy id and remove that
 * segment. It then rewrites the inherited segments list in place and either forwards it to the
 * robot's remote provider when the robot is simulated, or passes this request to the robot under a
 * numeric request code. The robot only gets the request when it is in bypass mode or its user is
 * the server's current user. Because segments and busy are shared fields changed step by step, the
 * order of setSegment, insertSegment and removeSegment calls decides what is sent; action branches
 * then share a single DONE reply.
 */
package unnamed;

import com.altavan.edbot.WebContext;
import com.altavan.edbot.model.robotis.MiniModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public final class EdbotRequestHandler
  extends Request
{

  /**
   * Every lookup in this handler goes through this model: settings, robot names, the extension
   * description and motions.
   */
  private static final RobotModel miniModel = new MiniModel();

  /**
   * Application log for request traces and warnings about rejected or failed actions.
   */
  private static final Logger log = Logger.getLogger("appLogger");
  private static final Logger msgLog = Logger.getLogger("msgLogger");

  /**
   * Captures the servo id after at most one leading zero: "servo-07" gives "7", "servo-12" gives
   * "12", but "servo-007" gives "07".
   */
  private static Pattern servoIdPattern = Pattern.compile("servo-[0]?([0-9]+)");

  @Override
  @SneakyThrows
  public final void parse(WebContext context)
  {
    // Fills path and segments, which every branch below reads.
    super.parse(context);

    // Checked before the settings lookup, so the policy is served even when no robots are
    // configured.
    if(path.startsWith("/crossdomain.xml"))
    {
      writeXml
        (
          context,
          (
           "<cross-domain-policy>\n" +
           "\t<allow-access-from domain=\"*.scratch.mit.edu\" to-ports=\"*\"/>\n" +
           "\t<allow-access-from domain=\"*.media.mit.edu\" to-ports=\"*\"/>\n" +
           "</cross-domain-policy>"
          )
        );
      return;
    }

    ModelSettings settings = ModelSettings.forModel(miniModel);
    // Without settings no other path is handled, not even /poll; the reply is a single problem
    // line.
    if(settings == null)
    {
      writeText(context,"_problem No Edbots available\n");
      return;
    }
        
    if(path.startsWith("/poll"))
    {
      // The poll reply is line-based text, each line a slash-separated key, a space and a value;
      // robot names in keys are path-encoded.
      StringBuffer sb = new StringBuffer();

      // setEmptyValue("") makes toString() empty when nothing was added, which is what the length
      // test before appending relies on; two problems give "_problem a is not connected, b is not
      // connected\n".
      StringJoiner problems = new StringJoiner(", ","_problem ","\n").setEmptyValue("");

      // A sorted set, so robots appear in the reply in name order.
      SortedSet<String> names = ModelSettings.forModel(miniModel).robots;
      if(names.size() <= 0)
      {
        problems.add("No Edbots available");
      }
      else
      {
        // Busy ids from all robots are gathered into one "_busy id1 id2\n" line, or nothing if
        // there are none.
        StringJoiner busy = new StringJoiner(" ","_busy ","\n").setEmptyValue("");
        for(String name : names)
        {
          Robot robot = RobotRegistry.getRobot(name);
          // From here on name is the encoded form of the robot's own name, used both in keys and
          // in problem text.
          name = MemoryMap.encodePathSegment(robot.getName());
          // Flags are written as 1 or 0; the connected state is reported under two different keys.
          sb.append("status/" + name + "/connected " + (robot.isReady()?1:0) + "\n");
          sb.append("status/" + name + "/enabled " + (robot.isRunning()?1:0) + "\n");
          sb.append("connected/" + name + " " + (robot.isReady()?1:0) + "\n");
          // A robot that is not ready reports only its status lines plus a problem, with no sensor
          // or servo lines.
          if(!robot.isReady())
          {
            problems.add(name + " is not connected");
            continue;
          }
          // Collects "id/position" pairs joined by "/", so servos 1 at 512 and 2 at 300 give
          // "1/512/2/300".
          StringBuffer positions = new StringBuffer();
          for(Map.Entry<String,NamedValue> entry : robot.getAttributes().entrySet())
          {
            String attribute = entry.getKey();
            JsonObject value = entry.getValue().value;
            // Attributes starting with "servo" that hold null or do not match the id pattern are
            // skipped without output.
            if(attribute.startsWith("servo"))
            {
              if(value.isNull())
                continue;
              Matcher matcher = servoIdPattern.matcher(attribute);
              if(!matcher.find())
                continue;
              String id = matcher.group(1);
              if(id == null)
                continue;
              // Each servo's position gets its own line and is also added to the combined
              // positions list.
              String position = value.get("position").asString();
              if(position != null)
              {
                sb.append("position/" + name + "/" + id + " " + position + "\n");
                if(positions.length() > 0)
                  positions.append("/");
                positions.append(id + "/" + position);
              }
              String load = value.get("load").asString();
              if(load != null)
                sb.append("load/" + name + "/" + id + " " + load + "\n");
            }
            else
            if(attribute.equals("port1"))
            {
              if(value.isNull())
                continue;
              // Port 1 readings go through the long-range conversion and port 2 readings through
              // the short-range one; both write a distance/<name> line, so a robot with both gives
              // two such lines.
              int ir = value.asInt();
              double distance = PortSensorData.rawToDistanceLong(ir);
              sb.append("distance/" + name + " " + distance + "\n");
              // The %20 sequences stand for the spaces in the unitsIR menu entries "IR sensor" and
              // "IR raw value", so the keys line up with those menu choices.
              sb.append("head_ir/" + name + "/IR%20sensor " + distance + "\n");
              sb.append("head_ir/" + name + "/IR%20raw%20value " + ir + "\n");
            }
            else
            if(attribute.equals("port2"))
            {
              if(value.isNull())
                continue;
              int ir = value.asInt();
              double distance = PortSensorData.rawToDistanceShort(ir);
              sb.append("distance/" + name + " " + distance + "\n");
              sb.append("chest_ir/" + name + "/IR%20sensor " + distance + "\n");
              sb.append("chest_ir/" + name + "/IR%20raw%20value " + ir + "\n");
            }
            else
            if(attribute.equals("busy"))
            {
              // Every element of the busy value is added to the shared busy line for this poll.
              if(value != null)
              {
                for(JsonObject busyId : value.elements())
                {
                  busy.add(busyId.asString());
                }
              }
            }
            else
            if(attribute.equals("speechCurrentWord"))
            {
              // A null word still yields a line, with an empty value after the space.
              String current_word = "";
              if(!value.isNull())
                current_word = value.asString();
              sb.append("current_word/" + name + " " + current_word + "\n");
            }
          } // For all Edbot attributes
          // The combined line is written only if at least one servo reported a position.
          if(positions.length() > 0)
            sb.append("positions/" + name + " " + positions.toString() + "\n");
        } // For all registered Edbots

        // Busy and problem lines come after all per-robot lines, busy first.
        if(busy.toString().length() > 0)
          sb.append(busy.toString());

      } // any Edbots at all
      if(problems.toString().length() > 0)
        sb.append(problems.toString());
      writeText(context,sb.toString());
      return;
    }

    // Policy and poll requests have already returned, so only the remaining requests are logged.
    log.info("Got a request: " + this);

    if(path.startsWith("/get_specs"))
    {
      writeJson(context,ScratchExtension.forModel(miniModel).describe(ModelSettings.forModel(miniModel)));
      return;
    }

    if(path.startsWith("/get_motion_name"))
    {
      MotionFile motionFile = ScratchExtension.forModel(miniModel).getMotions();

      // Segment 1 holds the motion id; any exception while parsing it or looking up the name gives
      // an empty reply rather than an error.
      String motionId = segment(1);
      try
      {
        writeText(context,motionFile.nameFor(Integer.valueOf(motionId)));
      }
      catch(Exception e)
      {
        log.warn("Not a valid motion id " + path);
        writeText(context,"");
        return;
      }

      // This branch replies with the motion name, not DONE.
      return;
    }

    if(path.startsWith("/reset_all"))
    {
      // Loops over a copy of the registry's values rather than the map's own view.
      Map<String,Robot> robots = RobotRegistry.getRobots();
      for(Robot robot : new ArrayList<Robot>(robots.values()))
      {
        try
        {
          // resetRobot rewrites segment 0 and segment 1 for each robot in turn; a failure skips
          // only that robot, and this branch returns without writing any reply.
          resetRobot(robot);
        }
        catch(Exception e)
        {
          // A failed reset does not stop the remaining robots from being reset
        }
      }
      return;
    }

    Robot robot;

    if(path.startsWith("/run_motion"))
    {
      // Expects /run_motion/<busy>/<robot>/<motion>; findRobot keeps segment 1 as busy and removes
      // it, so "/run_motion/b7/alpha/wave" leaves segments run_motion, alpha, wave.
      robot = findRobot(4,true);

      // The motion may be given by id or by name
      Integer id = null;
      try
      {
        id = Integer.valueOf(segment(2));
      }
      catch(NumberFormatException e)
      {
        String name = segment(2);
        // A non-numeric motion is looked up by name in the robot's motion file; if it is unknown,
        // the reply is DONE and nothing is sent.
        id = robot.getMotionFile().idFor(name);
        if(id == null)
        {
          log.warn("Not a valid motion " + path);
          writeText(context,"DONE");
          return;
        }
      }
      // The segments become motion, robot name, numeric id, for example motion, alpha, 3.
      setSegment(0,"motion");
      setSegment(2,id.toString());

      if(robot.isSimulated())
      {
        RemoteServer remote = robot.getProvider();
        JsonObject response;
        Map<String,String> properties = new HashMap();
        properties.put("busy",busy); 
        response = remote.request(segments,properties);
        logFailure(response);
      }
      else
      {
        RobotServer server = RobotServer.getInstance();
        // Requests from anyone but the server's current user are dropped with a warning, unless
        // the robot is in bypass mode; the caller still gets DONE.
        if(!robot.isBypass() && !robot.getUser().equals(server.user))
        {
          log.warn("Not the active user");
        }
        else
          robot.handleRequest(8,this);
      }
    }

    else
    if(path.startsWith("/set_motion_leds/"))
    {
      // Path /set_motion_leds/<robot>/<value>; only the exact value "on" gives 1, anything else
      // gives 0.
      robot = findRobot(3,false);

      int led;
      if(segment(2).equals("on"))
        led = 1;
      else
        led = 0;

      // After this step the segments hold options, the robot name and the 0/1 flag, plus the
      // option name motion_leds added by insertSegment.
      setSegment(0,"options");
      setSegment(2,String.valueOf(led));
      insertSegment("motion_leds");

      if(robot.isSimulated())
      {
        RemoteServer remote = robot.getProvider();
        JsonObject response = remote.request(segments,null);
        logFailure(response);
      }
      else
      {
        RobotServer server = RobotServer.getInstance();
        if(!robot.isBypass() && !robot.getUser().equals(server.user))
        {
          log.warn("Not the active user");
        }
        else
          robot.handleRequest(12,this);
      }
    }

    else
    if(path.startsWith("/set_sensor/"))
    {
      // Same shape as the motion LED branch, but the option name is sensor_data.
      robot = findRobot(3,false);

      int sensor;
      if(segment(2).equals("on"))
        sensor = 1;
      else
        sensor = 0;

      setSegment(0,"options");
      setSegment(2,String.valueOf(sensor));
      insertSegment("sensor_data");

      if(robot.isSimulated())
      {
        RemoteServer remote = robot.getProvider();
        JsonObject response = remote.request(segments,null);
        logFailure(response);
      }
      else
      {
        RobotServer server = RobotServer.getInstance();
        if(!robot.isBypass() && !robot.getUser().equals(server.user))
        {
          log.warn("Not the active user");
        }
        else
          robot.handleRequest(12,this);
      }
    }

    else
    if(path.startsWith("/set_torque/"))
      sendTorque();
    else
    if(path.startsWith("/set_servo_torque/"))
    {
      // Path /set_servo_torque/<robot>/<servo>/<on|off>. A non-numeric servo id is replaced by "0"
      // in segment 2, while a numeric id is left as written, so "03" stays "03".
      robot = findRobot(4,false);

      // A non-numeric servo id becomes 0; torque is given as off or on
      Integer servoId = 0;
      try
      {
        servoId = Integer.valueOf(segment(2));
      }
      catch(NumberFormatException e)
      {
        setSegment(2,servoId.toString());
      }

      // Only the exact text "on" enables torque; "On" or "1" gives 0.
      int torque = 0;

      if(segment(3).equals("on"))
        torque = 1;

      setSegment(0,"servo_torque");
      setSegment(3,String.valueOf(torque));

      if(robot.isSimulated())
      {
        RemoteServer remote = robot.getProvider();
        JsonObject response = remote.request(segments,null);
        logFailure(response);
      }
      else
      {
        RobotServer server = RobotServer.getInstance();
        if(!robot.isBypass() && !robot.getUser().equals(server.user))
        {
          log.warn("Not the active user");
        }
        else
          robot.handleRequest(2,this);
      }
    }

    else
    if(path.startsWith("/set_led/"))
      sendLed();
    else
    if(path.startsWith("/set_servo_led/"))
    {
      // Path /set_servo_led/<robot>/<servo>/<colour>; the servo id follows the same rule as the
      // torque branch.
      robot = findRobot(4,false);

      Integer servoId = 0;
      try
      {
        servoId = Integer.valueOf(segment(2));
      }
      catch(NumberFormatException e)
      {
        setSegment(2,servoId.toString());
      }

      Integer colour = 0;
      try
      {
        // A numeric colour is used as is; otherwise the name is looked up in
        // ServoStatus.colourCodes(), and an unknown name gives 0.
        colour = Integer.valueOf(segment(3));
      }
      catch(NumberFormatException e)
      {
        colour = ServoStatus.colourCodes().get(segment(3));
        if(colour == null)
          colour = 0;
      }

      setSegment(0,"servo_led");
      // The colour is written back in normalised form, so "007" becomes "7".
      setSegment(3,colour.toString());

      if(robot.isSimulated())
      {
        RemoteServer remote = robot.getProvider();
        JsonObject response = remote.request(segments,null);
        logFailure(response);
      }
      else
      {
        RobotServer server = RobotServer.getInstance();
        if(!robot.isBypass() && !robot.getUser().equals(server.user))
        {
          log.warn("Not the active user");
        }
        else
          robot.handleRequest(3,this);
      }
    }

    else
    if(path.startsWith("/set_speed/"))
      sendSpeed();
    else
    if(path.startsWith("/set_servo_speed/"))
    {
      // Path /set_servo_speed/<robot>/<servo>/<speed>; the speed is passed on as text without
      // parsing.
      robot = findRobot(4,false);

      Integer servoId = 0;
      try
      {
        servoId = Integer.valueOf(segment(2));
      }
      catch(NumberFormatException e)
      {
        setSegment(2,servoId.toString());
      }

      setSegment(0,"servo_speed");
      setSegment(3,segment(3));

      if(robot.isSimulated())
      {
        RemoteServer remote = robot.getProvider();
        JsonObject response = remote.request(segments,null);
        logFailure(response);
      }
      else
      {
        RobotServer server = RobotServer.getInstance();
        if(!robot.isBypass() && !robot.getUser().equals(server.user))
        {
          log.warn("Not the active user");
        }
        else
          robot.handleRequest(4,this);
      }
    }

    else
    if(path.startsWith("/set_position/"))
      sendPosition();
    else
    if(path.startsWith("/set_servo_position/"))
    {
      // Path /set_servo_position/<robot>/<servo>/<position>; the position is passed on as text,
      // and the robot gets request code 5.
      robot = findRobot(4,false);

      Integer servoId = 0;
      try
      {
        servoId = Integer.valueOf(segment(2));
      }
      catch(NumberFormatException e)
      {
        setSegment(2,servoId.toString());
      }

      setSegment(0,"servo_position");
      setSegment(3,segment(3));

      if(robot.isSimulated())
      {
        RemoteServer remote = robot.getProvider();
        JsonObject response = remote.request(segments,null);
        logFailure(response);
      }
      else
      {
        RobotServer server = RobotServer.getInstance();
        if(!robot.isBypass() && !robot.getUser().equals(server.user))
        {
          log.warn("Not the active user");
        }
        else
          robot.handleRequest(5,this);
      }
    }

    else
    if(path.startsWith("/say"))
    {
      // Accepts /say/<robot>/<text>, or /say/<busy>/<robot>/<text>, where the busy id is recorded
      // and removed; any other segment count throws PathException.
      if(segments.size() == 3)
        robot = findRobot(3,false);
      else
      if(segments.size() == 4)
        robot = findRobot(4,true);
      else
        throw new PathException("Invalid path " + path);

      setSegment(0,"say");

      if(robot.isSimulated())
      {
        RemoteServer remote = robot.getProvider();
        JsonObject response;
        // busy is set by findRobot only in the four-segment form; otherwise no properties are sent
        // with the request.
        if(busy != null)
        {
          Map<String,String> properties = new HashMap();
          properties.put("busy",busy); 
          response = remote.request(segments,properties);
        }
        else
          response = remote.request(segments,null);
        logFailure(response);
      }
      else
      {
        RobotServer server = RobotServer.getInstance();
        if(!robot.isBypass() && !robot.getUser().equals(server.user))
        {
          log.warn("Not the active user");
        }
        else
          robot.handleRequest(9,this);
      }
    }
    else
    if(path.startsWith("/reset/"))
    {
      // Path /reset/<robot>; robots of another model are silently ignored by resetRobot, and the
      // reply is still DONE.
      robot = findRobot(2,false);
      resetRobot(robot);
    }

    else
      log.warn("Not a valid action " + path);

    // Every action branch, rejected requests and unknown actions included, ends here; exceptions
    // from findRobot propagate instead and skip the reply.
    writeText(context,"DONE");
  }

  @SneakyThrows
  private void sendTorque()
  {
    // The rest of the path must hold id/value pairs: if remainingPath() yields "3/0/4/0", segments
    // become servo_torque, robot name, 3, 0, 4, 0. An odd count throws, and so does an empty
    // remainder, since "".split("/") has one element.
    Robot robot = findRobot(3,false);

    String[] content = remainingPath().split("/");
    if((content.length % 2) != 0)
      throw new PathException("Invalid number of parameters");
    List<String> contents = new ArrayList();
    contents.add("servo_torque");
    contents.add(robot.getName());
    for(int i=0; i<content.length; i+=2)
    {
      contents.add(content[i]);
      contents.add(content[i+1]);
    }
    setSegments(contents);

    if(robot.isSimulated())
    {
      RemoteServer remote = robot.getProvider();
      JsonObject response = remote.request(segments,null);
      logFailure(response);
    }
    else
    {
      RobotServer server = RobotServer.getInstance();
      if(!robot.isBypass() && !robot.getUser().equals(server.user))
      {
        log.warn("Not the active user");
      }
      else
        robot.handleRequest(2,this);
    }
  }

  @SneakyThrows
  private void sendLed()
  {
    // Same pairing as sendTorque, with the servo_led command and request code 3.
    Robot robot = findRobot(3,false);

    String[] content = remainingPath().split("/");
    if((content.length % 2) != 0)
      throw new PathException("Invalid number of parameters");
    List<String> contents = new ArrayList();
    contents.add("servo_led");
    contents.add(robot.getName());
    for(int i=0; i<content.length; i+=2)
    {
      contents.add(content[i]);
      contents.add(content[i+1]);
    }
    setSegments(contents);

    if(robot.isSimulated())
    {
      RemoteServer remote = robot.getProvider();
      JsonObject response = remote.request(segments,null);
      logFailure(response);
    }
    else
    {
      RobotServer server = RobotServer.getInstance();
      if(!robot.isBypass() && !robot.getUser().equals(server.user))
      {
        log.warn("Not the active user");
        
      }
      else
        robot.handleRequest(3,this);
    }
  }

  @SneakyThrows
  private void sendSpeed()
  {
    // Same pairing as sendTorque, with the servo_speed command and request code 4.
    Robot robot = findRobot(3,false);

    String[] content = remainingPath().split("/");
    if((content.length % 2) != 0)
      throw new PathException("Invalid number of parameters");
    List<String> contents = new ArrayList();
    contents.add("servo_speed");
    contents.add(robot.getName());
    for(int i=0; i<content.length; i+=2)
    {
      contents.add(content[i]);
      contents.add(content[i+1]);
    }
    setSegments(contents);

    if(robot.isSimulated())
    {
      RemoteServer remote = robot.getProvider();
      JsonObject response = remote.request(segments,null);
      logFailure(response);
    }
    else
    {
      RobotServer server = RobotServer.getInstance();
      if(!robot.isBypass() && !robot.getUser().equals(server.user))
      {
        log.warn("Not the active user");
        
      }
      else
        robot.handleRequest(4,this);
    }
  }

  @SneakyThrows
  private void sendPosition()
  {
    // Same pairing as sendTorque, with the servo_position command and request code 5.
    Robot robot = findRobot(3,false);

    String[] content = remainingPath().split("/");
    if((content.length % 2) != 0)
      throw new PathException("Invalid number of parameters");
    List<String> contents = new ArrayList();
    contents.add("servo_position");
    contents.add(robot.getName());
    for(int i=0; i<content.length; i+=2)
    {
      contents.add(content[i]);
      contents.add(content[i+1]);
    }
    setSegments(contents);

    if(robot.isSimulated())
    {
      RemoteServer remote = robot.getProvider();
      JsonObject response = remote.request(segments,null);
      logFailure(response);
    }
    else
    {
      RobotServer server = RobotServer.getInstance();
      if(!robot.isBypass() && !robot.getUser().equals(server.user))
      {
        log.warn("Not the active user");
        
      }
      else
        robot.handleRequest(5,this);
    }
  }

  /**
   * Only robots whose model id is "mini" are reset. The segments become reset and the robot name:
   * the name is appended when there is one segment and overwrites segment 1 otherwise, and any
   * later segments are left as they were.
   */
  private void resetRobot(Robot robot)
  {
    if(!robot.getModel().modelId.equals("mini"))
      return;
    setSegment(0,"reset");
    if(segments.size() < 2)
      addSegment(robot.getName());
    else
      setSegment(1,robot.getName());

    if(robot.isSimulated())
    {
      RemoteServer remote = robot.getProvider();
      JsonObject response = remote.request(segments,null);
      logFailure(response);
    }
    else
    {
      RobotServer server = RobotServer.getInstance();
      if(!robot.isBypass() && !robot.getUser().equals(server.user))
      {
        log.warn("Not the active user for " + robot.getName());
      }
      else
        robot.handleRequest(11,this);
    }
  }

  /**
   * Checks the segment count first, then looks the robot up by name in the registry; an unknown
   * name throws PathException.
   */
  private Robot findRobot(int minimumPathSize, boolean removeIdSegment) throws PathException
  {
    Robot robot;
    Map<String,Robot> robots = RobotRegistry.getRobots();
    if(segments.size() < minimumPathSize)
      throw new PathException("Invalid path " + path);
    
    if(removeIdSegment)
    {
      robot = robots.get(segment(2));
      if(robot == null)
        throw new PathException("Unknown robot " + path);
      // busy is read before removeSegment(1), which shifts the robot name from segment 2 down to
      // segment 1 for the caller's later setSegment calls.
      busy = segment(1);
      removeSegment(1);
    }
    else
    {
      robot = robots.get(segment(1));
      if(robot == null)
        throw new PathException("Unknown robot " + path);
    }

    return robot;
  }

  /**
   * Expects status.success and status.message in the response; a false flag logs the message, and
   * any exception while reading these fields logs "garbled response" instead of propagating.
   */
  private static void logFailure(JsonObject response)
  {
    try
    {
      if(!(response.get("status").get("success").asBoolean()))
        log.warn(response.get("status").get("message").asString());
    }
    catch(Exception e)
    {
      log.warn("garbled response");
    }
  }
}

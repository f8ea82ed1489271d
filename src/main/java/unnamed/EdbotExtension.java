/*
 * Tells the client which blocks and menus the robot offers, and rewrites incoming block commands
 * so they name a real robot. describe builds one JSON document from the given settings, with the
 * menu lists and every block specification, and uses the first robot name as each block's default
 * target. rewriteBlock strips a recognised prefix from element 0 of a block array and renames
 * short command names to their set_ forms. It writes the command back under the second prefix and,
 * for commands listed in knownCommands, replaces the robot name held in element 1. The static
 * tables knownCommands and prefixes are filled once when the class loads and are shared by every
 * call.
 */
package unnamed;

import com.altavan.edbot.model.robotis.DreamModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EdbotExtension
  extends ScratchExtension
{

  /**
   * Only its displayName is read, and describe reports it as extensionName.
   */
  private static final RobotModel model = new DreamModel();

  /**
   * A lookup table where only presence matters, since rewriteBlock tests get() == null and every
   * value stored is TRUE. A command missing from here still has its prefix rewritten, but its
   * robot name is left as it came in.
   */
  private static Map<String,Boolean> knownCommands = new HashMap();
  /**
   * Tried in list order by rewriteBlock; the entry at index 1 is the form every rewritten command
   * is written back with.
   */
  private static List<String> prefixes = new ArrayList();
  /**
   * Runs once when the class is loaded, before any describe or rewriteBlock call can read these
   * tables.
   */
  static
  {
    // Both the short names produced by rewriteBlock's renaming (set_motor, set_servo_torque, ...)
    // and the plural forms sent by the blocks in describe appear here.
    knownCommands.put("set_motor",Boolean.TRUE);
    knownCommands.put("set_motors",Boolean.TRUE);
    knownCommands.put("set_servo_torque",Boolean.TRUE);
    knownCommands.put("set_torque",Boolean.TRUE);
    knownCommands.put("set_servo_position",Boolean.TRUE);
    knownCommands.put("set_position",Boolean.TRUE);

    knownCommands.put("set_led_module",Boolean.TRUE);

    knownCommands.put("set_buzzer_note",Boolean.TRUE);
    knownCommands.put("set_buzzer_melody",Boolean.TRUE);

    knownCommands.put("port",Boolean.TRUE);
    knownCommands.put("left_ir",Boolean.TRUE);
    knownCommands.put("right_ir",Boolean.TRUE);
    knownCommands.put("centre_ir",Boolean.TRUE);

    knownCommands.put("clap_count",Boolean.TRUE);
    knownCommands.put("clap_count_reset",Boolean.TRUE);

    knownCommands.put("say",Boolean.TRUE);
    knownCommands.put("say_wait",Boolean.TRUE);
    knownCommands.put("current_word",Boolean.TRUE);

    knownCommands.put("reset",Boolean.TRUE);
    knownCommands.put("status",Boolean.TRUE);

    prefixes.add("Edbot Dream.");
    prefixes.add("Edbot Dream\u001f");
  }

  /**
   * No motion file is offered for this model; callers receive null.
   */
  @Override
  public final synchronized MotionFile getMotions()
  {
    return null;
  }

  @Override
  public final JsonObject describe(ModelSettings settings)
  {
    // settings.robots is a SortedSet, so first() gives the lowest name in sort order; on an empty
    // set first() throws NoSuchElementException instead of returning a default.
    final String defaultRobot = settings.robots.first();
    // Each block spec below is an array: a type code (" ", "r" or "w" here), a label template, the
    // command name, then one default per placeholder in label order. For example "%m.edbot set
    // %m.portsAll motor speed %n %m.direction" has four placeholders, so four defaults follow:
    // defaultRobot, "port 1", 100, "clockwise". Entries holding only "-" carry no command name.
    JsonObject blockSpecs = JsonObject.newArray();
    // Menu keys must match the %m.<name> placeholders in the block labels; for example %m.ports34
    // draws its choices from the ports34 list ("port 3", "port 4"), and %m.edbot from the robot
    // names in settings.
    JsonObject menus = JsonObject.create();
    return JsonObject
      .create()
      .put("extensionName",model.displayName)
      .put("extensionPort",settings.port)
      .put
        (
          "menus",
          menus
            .put("edbot",settings.robots)
            .put("ports34",Arrays.asList("port 3","port 4"))
            .put("portsAll",Arrays.asList("port 1","port 2","port 3","port 4"))
            .put("direction",Arrays.asList("clockwise","anti-clockwise"))
            .put
              (
                "unitsAll",
                Arrays.asList
                  (
                    "servo position",
                    "IR sensor",
                    "DMS sensor",
                    "temperature sensor",
                    "touch sensor",
                    "magnetic sensor",
                    "raw value"
                  )
              )
            .put("unitsIR",Arrays.asList("IR sensor","IR raw value"))
            .put("clap",Arrays.asList("live","last"))
            .put("status",Arrays.asList("connected","enabled"))
            .put("toggle",Arrays.asList("off","on"))
        )
      .put
        (
          "blockSpecs",
          blockSpecs

            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot set %m.portsAll motor speed %n %m.direction",
                      "set_motor",
                      defaultRobot,
                      "port 1",
                      100,
                      "clockwise"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot set %m.ports34 servo %m.toggle",
                      "set_servo_torque",
                      defaultRobot,
                      "port 3",
                      "off"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot set %m.ports34 servo position %n speed %n",
                      "set_servo_position",
                      defaultRobot,
                      "port 3",
                      150,
                      100
                    )
              )

            .add(JsonObject.arrayOf("-"))

            .add(JsonObject.arrayOf("-"))

            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot set motor speeds %s",
                      "set_motors",
                      defaultRobot,
                      "1/50/2/50/3/50/4/50"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot set servos %s",
                      "set_torque",
                      defaultRobot,
                      "3/0/4/0"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot set servo positions %s",
                      "set_position",
                      defaultRobot,
                      "3/150/50/4/150/100"
                    )
              )

            .add(JsonObject.arrayOf("-"))

            .add(JsonObject.arrayOf("-"))

            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot set %m.ports34 LED module %n",
                      "set_led_module",
                      defaultRobot,
                      "port 3",
                      0
                    )
              )

            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot buzzer pitch %n duration %n",
                      "set_buzzer_note",
                      defaultRobot,
                      0,
                      3
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot buzzer melody %n",
                      "set_buzzer_melody",
                      defaultRobot,
                      0,
                      3
                    )
              )

            .add(JsonObject.arrayOf("-"))

            .add(JsonObject.arrayOf("-"))

            .add
              (
                JsonObject
                  .arrayOf
                    (
                      "r",
                      "%m.edbot %m.ports34 %m.unitsAll",
                      "port",
                      defaultRobot,
                      "port 3",
                      "servo position"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      "r",
                      "%m.edbot left %m.unitsIR",
                      "left_ir",
                      defaultRobot,
                      "IR sensor"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      "r",
                      "%m.edbot right %m.unitsIR",
                      "right_ir",
                      defaultRobot,
                      "IR sensor"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      "r",
                      "%m.edbot centre %m.unitsIR",
                      "centre_ir",
                      defaultRobot,
                      "IR sensor"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      "r",
                      "%m.edbot clap count %m.clap",
                      "clap_count",
                      defaultRobot,
                      "live"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot clap count reset",
                      "clap_count_reset",
                      defaultRobot
                    )
              )

            .add(JsonObject.arrayOf("-"))

            .add(JsonObject.arrayOf("-"))

            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot say %s",
                      "say",
                      defaultRobot,
                      "Hello!"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      "w",
                      "%m.edbot say %s until done",
                      "say_wait",
                      defaultRobot,
                      "Hello!"
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      "r",
                      "%m.edbot current word",
                      "current_word",
                      defaultRobot,
                      ""
                    )
              )

            .add(JsonObject.arrayOf("-"))

            .add(JsonObject.arrayOf("-"))

            .add
              (
                JsonObject
                  .arrayOf
                    (
                      " ",
                      "%m.edbot reset",
                      "reset",
                      defaultRobot
                    )
              )
            .add
              (
                JsonObject
                  .arrayOf
                    (
                      "r",
                      "%m.edbot %m.status",
                      "status",
                      defaultRobot,
                      "connected"
                    )
              )

        );
  }

  /**
   * Element 0 of in is the prefixed command and element 1 the robot name. The array is changed in
   * place. If no prefix matches, nothing is changed.
   */
  @Override
  public final void rewriteBlock(JsonObject in, Map<String,String> robots)
  {
    String command = in.get(0).asString();
    for(String prefix : prefixes)
    {
      if(command.startsWith(prefix))
      {
        // Example: "Edbot Dream.motor_speed" matches the first prefix, which is 12 characters
        // long, leaving "motor_speed", which the chain below turns into "set_motor".
        command = command.substring(prefix.length());
        // Only these six names are renamed; anything else, such as "port" or "say", keeps its
        // name.
        if(command.equals("motor_speed"))
          command = "set_motor";
        else
        if(command.equals("servo_torque"))
          command = "set_servo_torque";
        else
        if(command.equals("servo_position"))
          command = "set_servo_position";

        else
        if(command.equals("led_module"))
          command = "set_led_module";

        else
        if(command.equals("buzzer_note"))
          command = "set_buzzer_note";
        else
        if(command.equals("buzzer_melody"))
          command = "set_buzzer_melody";

        in.set(0,prefixes.get(1) + command);
        // Unknown commands stop here with element 1 untouched.
        if(knownCommands.get(command) == null)
          return;
        String from = in.get(1).asString();
        // robots maps a robot name as sent in the block to the name it should be replaced with.
        String to = robots.get(from);
        if(to != null)
          in.set(1,to);
        else
        {
          to = robots.get("/*/");
          if(to != null)
            in.set(1,to);
        }
        // Stops at the first matching prefix, so a command is rewritten at most once per call.
        return;
      }
    }

  }

}

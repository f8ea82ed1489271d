package unnamed;

import java.util.Map;
import java.util.TreeMap;

/**
 * Tracks all robots currently registered in the library.
 */
public final class RobotRegistry
{
   private static Map<String, Robot> robots = new TreeMap<>();

   /**
    * Rebuilds the map from scratch. When names collide, robots from RemoteServer instances replace
    * configured ones, and later servers replace earlier ones.
    */
   public static synchronized void refresh()
   {
      // Clear out the existing map
      robots.clear();

      // Add the configured robots
      RobotServer server;
      if ((server = RobotServer.getInstance()) != null)
      {
         robots.putAll(server.robots);
      }

      // Add the bulk-discovered robots
      for (RemoteServer cb: RemoteServer.getInstances())
      {
         robots.putAll(cb.robots);
      }
   }

   /**
    * Get a reference to the map containing the robots in the registry.
    * @return a map containing all the robots in the system, keyed by name
    */
   public static Map<String, Robot> getRobots()
   {
      // Returns the live map itself, which refresh clears and refills in place.
      return robots;
   }

   /**
    * Get a reference to the specified robot
    * @param name name of the robot instance to locate
    * @return a reference to the robot instance (or null if not found)
    */
   public static Robot getRobot(String name)
   {
      return robots.get(name);
   }
}

/*
 * Holds the single server configuration. The constructor builds a server identity user, loads
 * activations, then reads server.properties to create one robot per listed id; each robot needs a
 * name, a Bluetooth address that has an activation and, for models with motions, a motion file.
 * create builds the instance once and then refreshes RobotRegistry, which copies the robots map.
 * getInstance throws until create has run. save writes the robots back under ids renumbered from 1
 * in name order, so the ids read at load are not kept.
 */
package unnamed;

import com.altavan.edbot.Main;
import com.altavan.speech.Voice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public final class RobotServer
{
   private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("appLogger");
   private static final org.apache.log4j.Logger msg = org.apache.log4j.Logger.getLogger("msgLogger");

   /**
    * Set once by create; null until then.
    */
   private static RobotServer instance = null;

   /**
    * Keyed by robot name and sorted; a later robot with the same name replaces an earlier one.
    */
   public Map<String, Robot> robots = new TreeMap<>();
   /**
    * Default API port, kept when server.properties is absent or has no api.port.
    */
   public int port = 8080;
   public ActivationStore activations;
   public User user;

   private Environment properties;

   private RobotServer(String path)
   {
      String fs = File.separator;

      // Create user identity token for server
      user = new User();
      user.login = Main.environment.getString("edbot.user.name", "User");
      user.setHost(AddressFormatter.localHostName());
      user.displayName = "Scratch 2.0";

      // Creating the client registers it as an internal client in WebClient's static client list;
      // no reference to it is kept here.
      new WebClient(user);

      // Load activation store
      activations = new ActivationStore(path + fs + "activation.dat");
      // Loaded before the properties because each robot below is looked up by its address in this
      // store.
      activations.load();

      // Load server configuration
      try
      {
         properties = new Environment(path + fs + "server.properties");
         properties.load();
      }
      catch (FileNotFoundException exc)
      {
         // Without a configuration file no robots are created and port stays 8080.
         return;
      }

      // Create robot instances
      String ids;
      if ((ids = properties.getString("robot.ids", null)) != null)
      {
         // ids is a comma list with optional spaces after each comma; e.g. "1, 2,3" gives 1, 2 and
         // 3, each the stem of keys such as robot.2.name.
         for (String id: ids.split(",\\s*"))
         {
            String key, name;
            // key is assigned inside the condition so the error names the exact property, e.g.
            // robot.2.name.
            if ((name = properties.getString(key = "robot." + id + ".name", null)) == null)
            {
               log.error("Missing or invalid value for " + key);
               // A missing requirement skips only this robot; the others still load.
               continue;
            }

            // When unset, startup connect and broadcast default to true and bypass to false.
            boolean startupConnect = properties.getBoolean("robot." + id + ".startupConnect", true);
            boolean bypass = properties.getBoolean("robot." + id + ".bypass", false);
            boolean broadcast = properties.getBoolean("robot." + id + ".broadcast", true);

            String bluetooth;
            if ((bluetooth = properties.getString(key = "robot." + id + ".bluetooth", null)) == null)
            {
               log.error("Missing or invalid value for " + key);
               continue;
            }

            // Look for an activation for this address
            Activation activation;
            // The activation supplies the model and licence key, so the model is never read from
            // the properties; an address with no activation gets no robot.
            if ((activation = activations.findActivation(bluetooth)) == null)
            {
               log.error(name + " has not been activated");
               continue;
            }

            // Get model details from activation data
            RobotModel model = activation.model;
            LicenceKey link = activation.key;

            // Create instance of the robot
            Robot robot = model.createRobot(false);
            // The robot is created with simulated set to false, and the setters copy the settings
            // read above into it.
            robot.setName(name);
            robot.setBluetoothAddress(bluetooth);
            robot.setLink(link);
            robot.setStartupConnect(startupConnect);
            robot.setBypass(bypass);
            robot.setBroadcast(broadcast);

            // Bind a motion file to this instance
            if (model.hasMotions())
            {
               String mf;
               if ((mf = properties.getString(key = "robot." + id + ".motionFile", null)) == null)
               {
                  log.error("Missing or invalid value for " + key);
                  continue;
               }
               try
               {
                  // The configured motion file is tried first; if that throws, the model's default
                  // path in the data folder is tried, and the robot is skipped only when both
                  // fail.
                  robot.setMotionFile(mf);
               }
               catch (Exception e)
               {
                  try
                  {
                     // Fall back to default file
                     robot.setMotionFile(model.getMotionFilePath());
                  }
                  catch (Exception ee)
                  {
                     log.error("Error loading motions for " + name + ": " + e.getMessage());
                     continue;
                  }
               }
            }

            // Absent voice and audio device settings become empty strings; below, volume defaults
            // to 100 and rate and pitch to 0.
            Voice voice = new Voice(properties.getString("robot." + id + ".voice", ""));
            SpeechOption audioOutput = new SpeechOption(properties.getString("robot." + id + ".audioDevice", ""));

            // Prepare a voice configuration for the handler
            SpeechEngine engine =
               MemoryMap.createSynthesiser(robot.getVoiceHandler());
            engine.setVoice(voice);
            engine.setAudioOutput(audioOutput);
            engine.setVolume(properties.getInt("robot." + id + ".volume", 100));
            engine.setRate(properties.getInt("robot." + id + ".rate", 0));
            engine.setPitch(properties.getInt("robot." + id + ".pitch", 0));
            robot.setVoiceSettings(engine);
            // Every robot created here shares the server's own user identity.
            robot.setUser(user);

            // Add to registry
            robots.put(name, robot);
         }
      }

      // Read after the robots and skipped entirely when server.properties is missing.
      port = properties.getInt("api.port", 8080);

   }

   /**
    * Clears the properties and rebuilds them, so keys of removed robots vanish. Robots are
    * numbered from 1 in name order; e.g. robots Alpha and Beta become robot.1 and robot.2 with
    * robot.ids "1, 2". motionFile is written only for models with motions, and the voice keys only
    * when the voice settings report ready.
    */
   public final void save() throws IOException
   {
      log.info("Saving server configuration");
      properties.clear();
      if (robots.size() > 0)
      {
         String ids = "";
         int n=1;
         for (Robot robot: robots.values())
         {
            // A separator goes before every id except the first.
            if (n > 1) ids += ", ";
            ids += n;
            String k = "robot." + n + ".";
            properties.setProperty(k + "name", robot.getName());
            properties.setProperty(k + "startupConnect", String.valueOf(robot.isStartupConnect()));
            properties.setProperty(k + "bypass", String.valueOf(robot.isBypass()));
            properties.setProperty(k + "broadcast", String.valueOf(robot.isBroadcast()));
            properties.setProperty(k + "bluetooth", robot.getBluetoothAddress());
            if (robot.getModel().hasMotions())
               properties.setProperty(k + "motionFile", robot.getMotionFile().getFileName());
            if (robot.getVoiceSettings().isReady())
            {
               properties.setProperty(k + "voice", robot.getVoiceSettings().getVoice().getKey());
               properties.setProperty(k + "audioDevice", robot.getVoiceSettings().getAudioOutput().id);
               properties.setProperty(k + "volume", String.valueOf(robot.getVoiceSettings().getVolume()));
               properties.setProperty(k + "rate", String.valueOf(robot.getVoiceSettings().getRate()));
               properties.setProperty(k + "pitch", String.valueOf(robot.getVoiceSettings().getPitch()));
            }
            n++;
         }
         // robot.ids is left out when there are no robots, which the constructor reads as no
         // robots.
         properties.setProperty("robot.ids", ids);
      }
      properties.setProperty("api.port", String.valueOf(port));
      properties.save();
   }

   public static synchronized RobotServer create(String path)
   {
      // Synchronized and null-checked so the path is used only on the first call; later calls
      // return the existing server whatever path they pass.
      if (instance == null)
      {
         instance = new RobotServer(path);
         // Must come after the assignment, because the refresh reads the server through
         // getInstance, which throws while instance is null.
         RobotRegistry.refresh();
      }
      return instance;
   }

   /**
    * Get an instance of the server
    * @return an instance of the singleton server object
    */
   public static RobotServer getInstance()
   {
      // Unlike create, this never builds the server, so a call before create gets an exception
      // rather than null.
      if (instance == null)
         throw new RuntimeException("Server not initialised");
      return instance;
   }
}

package unnamed;

import com.altavan.speech.VoiceEventHandler;

import java.io.IOException;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.StringProperty;

/**
 * A robot either set up by RobotServer from server.properties or held in a RemoteServer's map, and
 * listed in RobotRegistry by name. Right after createRobot, RobotServer sets the name, Bluetooth
 * address, licence, flags, motion file, voice settings and user, and save() reads them back.
 * getAttribute returns null for an unknown name, which NamedValue.append and removeIfPresent
 * depend on. In save(), getVoiceSettings is always dereferenced, and getMotionFile is dereferenced
 * whenever the model has motions, with no null check on either.
 */
public interface Robot
{
   /**
    * Get the name for this robot.
    * @return the name set for this robot (if any)
    */
   String getName();

   /**
    * Get a reference the model entity.
    * @return the associated model entity for this robot
    */
   RobotModel getModel();

   /**
    * Get the Bluetooth address for this robot.
    * @return the Bluetooth address
    */
   String getBluetoothAddress();

   /**
    * Get the command provider in use for this robot.
    * @return the command provider binding for the link between software and robot.
    */
   RemoteServer getProvider();

   /**
    * Get the licence key or activation code that unlocks the use of this robot.
    * @return the licence key for this robot
    */
   LicenceKey getLink();

   /**
    * Get the motion file binding for this robot.
    * @return the motion file used to define the semantics of this robot
    */
   MotionFile getMotionFile();

   /**
    * Get a reference to the poller for this robot.
    * @return a reference to the poller handler for this robot
    */
   Poller getPoller();


   /**
    * Determine whether the robot is currently running.
    * @return true if the robot is currently running
    */
   boolean isRunning();

   /**
    * Determine whether the robot is ready.
    * @return true if the robot is ready to receive commands
    */
   boolean isReady();


   /**
    * Determine whether the robot stands in for a robot of another server, which its provider reaches.
    * @return true if the robot's commands go to its provider
    */
   boolean isSimulated();

   /**
    * Determine whether the robot should try to connect at startup.
    * @return true if the robot is set to connect at startup.
    */
   boolean isStartupConnect();

   /**
    * Determine whether the robot should be left in bypass mode on connect.
    * @return true if bypass mode should be enabled on connect
    */
   boolean isBypass();

   /**
    * Determine whether this robot is being broadcast to clients.
    * @return true if the robot should be broadcast to clients
    */
   boolean isBroadcast();

   /**
    * Get the client associated with this robot entity.
    * @return the client associated with this robot
    */
   User getUser();

   /**
    * Get a reference to the voice settings for this robot.
    * @return the current voice settings
    */
   SpeechEngine getVoiceSettings();

   /**
    * Get a reference to the voice handler for this robot.
    * @return the handler to be used for speech output
    */
   VoiceEventHandler getVoiceHandler();

   /**
    * Get the custom attributes for this robot.
    * @return the map of custom attributes associated with this robot
    */
   Map<String, NamedValue> getAttributes();

   /**
    * Look up a single attribute by name.
    * @param name name of the attribute to look up
    * @return the specified attribute (or null if not present)
    */
   NamedValue getAttribute(String name);

   /**
    * Returns a reference to the property used to track enabled status in the UI.
    * @return a boolean property supporting the UI enabled label and selector
    */
   BooleanProperty enabledProperty();

   /**
    * Returns a reference to the property used to track connection status in the UI.
    * @return a boolean property supporting the UI connection label
    */
   BooleanProperty connectedProperty();

   /**
    * Returns a reference to the property used to track and display connection status in the UI.
    * @return a string property supporting the UI status message
    */
   StringProperty statusProperty();

   /**
    * Set the name for the robot.
    * @param name the name associated with this particular robot instance
    */
   void setName(String name);

   /**
    * Connect to the robot.
    */
   void connect();

   /**
    * Disconnect from the robot.
    */
   void disconnect();

   /**
    * Return the JSON equivalent of this object.
    * @return a JSON object containing the contents of this object
    */
   JsonObject toJson();

   /**
    * Set the Bluetooth address to be used for connection to the robot.
    * @param address the new address to be associated with this robot
    */
   void setBluetoothAddress(String address);

   /**
    * Sets the command provider binding for this robot.
    * @param commands the command builder to associate with this robot
    */
   void setProvider(RemoteServer commands);

   /**
    * Set a licence to be used to unlock use of this robot.
    * @param key the licence key (or subscription code) to use.
    */
   void setLink(LicenceKey key);

   /**
    * Set the motion file binding for this robot.
    * @param file the motion file to use to store instance-specific information for this robot
    */
   void setMotionFile(String file);

   /**
    * Set the motions of this robot from the JSON that its remote server gives.
    * @param data the motion groups, each a list of motion ids and names
    */
   void setMotionData(JsonObject data) throws IOException;


   /**
    * Set/reset the running status for this robot.
    * @param running the truth value to be set
    */
   void setRunning(boolean running);

   /**
    * Set/reset the ready status for this robot.
    * @param ready the truth value to be set
    */
   void setReady(boolean ready);

   /**
    * Configure this robot for automatic connection at startup.
    * @param startupConnect the truth value to be set
    */
   void setStartupConnect(boolean startupConnect);

   /**
    * Set/reset the bypass status for this robot.
    * @param goal the truth value to be set
    */
   void setBypass(boolean goal);

   /**
    * Configure whether to allow other clients on the network to see this robot.
    * @param goal the truth value to be set
    */
   void setBroadcast(boolean goal);

   /**
    * Set the user associated with this robot.
    * @param user the client entity to associate
    */
   void setUser(User user);

   /**
    * Configure the voice settings for this robot.
    * @param settings a voice configuration to use
    */
   void setVoiceSettings(SpeechEngine settings);

   /**
    * Add a custom attribute to this robot.
    * @param value the value to be added
    */
   void putAttribute(NamedValue value);

   /**
    * Apply an array of tags to the robot.
    * @param value the tags to apply
    */
   void setTags(String[] value);

   /**
    * Carry out an API request on this robot.
    * @param method the API method requested
    * @param request the request, whose segments hold the method's parameters
    */
   void handleRequest(int method, Request request);

}

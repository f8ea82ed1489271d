/*
 * Holds the live state of one robot and pushes its changes to web clients as JSON messages of the
 * form robots → name → field. The state covers its model, link settings, motion data, speech
 * engine and a sorted map of named reporter values. For real robots, property listeners broadcast
 * changes to enabled, connected and the active user name, and putAttribute and setTags broadcast
 * reporter changes. A simulated robot broadcasts nothing and does no connect or disconnect work.
 * connect builds the Poller and MiniCommunicator. handleRequest lazily builds one
 * ServoCommandHandler that copies the telemetry, motions and speech references at that moment.
 */
package unnamed;

import com.altavan.speech.VoiceEventHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.apache.log4j.Logger;

/**
 * Robots order by name through a raw Comparable, so compareTo accepts only another MiniRobot with
 * a non-null name.
 */
public final class MiniRobot implements Robot, Comparable {
  
  static {
    Logger.getLogger("appLogger");
    Logger.getLogger("msgLogger");
  }
  
  String name;
  private RobotModel model;
  private String bluetoothAddress;
  private RemoteServer provider;
  private LicenceKey transport;
  MotionFile motions;
  
  Poller poller;
  boolean simulated;
  private boolean startupConnect, bypass, broadcast;
  private User activeUser;
  SpeechEngine speech;
  MiniCommunicator telemetry;
  
  private ServoCommandHandler commandHandler;
  private VoiceEventHandler voiceHandler;

  /**
   * A concurrent map sorted by key, so toJson lists reporters in name order and iteration
   * tolerates puts made while it runs.
   */
  Map<String, NamedValue> reporters = new ConcurrentSkipListMap<>();

  /**
   * The constructor sets enabled to true and connected to false before any listener is attached,
   * so neither initial value is broadcast.
   */
  SimpleBooleanProperty enabled = new SimpleBooleanProperty(), connected = new SimpleBooleanProperty();
  private SimpleStringProperty activeUserName = new SimpleStringProperty();
  
  /**
   * Each broadcast below first checks this list's size, so no JSON is built when no client is
   * present.
   */
  List<WebClient> sinks = WebClient.getClientList();
  
  public MiniRobot(RobotModel model, boolean simulated) {
    
    this.model = model;
    this.simulated = simulated;
    
    enabled.set(true);
    connected.set(false);
    
    // Listeners are attached only for real robots, so a simulated robot never broadcasts property
    // changes.
    if (!simulated) {
      
      enabled.addListener(new ChangeListener<Boolean>() {
        @Override
        public final void changed(ObservableValue value, Boolean prev, Boolean next) {
          Boolean enabled = (Boolean) next;
          if (sinks.size() > 0)
            WebClient.broadcast(JsonObject.create().put("robots",
              JsonObject.create().put(name,
                JsonObject.create().put("enabled", enabled))).toString());
        }
      });
    
      connected.addListener(new ChangeListener<Boolean>() {
        @Override
        public final void changed(ObservableValue value, Boolean prev, Boolean next) {
          Boolean connected = (Boolean) next;
          // Going offline drops every reporter and sends reporters as null; going online seeds
          // four defaults through putAttribute, each of which broadcasts only if it changed.
          if (!connected) {
            reporters.clear();
            if (sinks.size() > 0 && !simulated) WebClient.broadcast(JsonObject.create().put("robots",
              JsonObject.create().put(name,
                JsonObject.create().put("reporters", JsonObject.nullValue()))).toString());
          } else {
            putAttribute(new NamedValue("motionComplete", JsonObject.nullValue()));
            putAttribute(new NamedValue("speechComplete", JsonObject.nullValue()));
            putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
            putAttribute(new NamedValue("busy", JsonObject.falseValue()));
          }
          if (sinks.size() > 0) WebClient.broadcast(JsonObject.create().put("robots",
            JsonObject.create().put(name,
              JsonObject.create().put("connected", connected))).toString());
        }
      });
      
      activeUserName.addListener(new ChangeListener<String>() {
        @Override
        public final void changed(ObservableValue value, String prev, String next) {
          // The local name shadows the robot's name field, which is therefore reached as
          // MiniRobot.this.name below.
          String name = (String) next;
          if (sinks.size() > 0) WebClient.broadcast(JsonObject.create().put("robots",
            JsonObject.create().put(MiniRobot.this.name,
              JsonObject.create().put("activeUser", name))).toString());
        }
      });
    }
    
    // Built for simulated robots too; a null word resets speechCurrentWord to JSON null instead of
    // storing a null value.
    voiceHandler = new VoiceEventHandler() {
      @Override
      public final void handleWord(String word) {
        if (word != null) putAttribute(new NamedValue("speechCurrentWord", JsonObject.of(word)));
        else putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
      }
    };
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final RobotModel getModel() {
    return model;
  }
  
  @Override
  public final String getBluetoothAddress() {
    return bluetoothAddress;
  }

  @Override
  public final RemoteServer getProvider() {
    return provider;
  }
  
  @Override
  public final LicenceKey getLink() {
    return transport;
  }
  
  @Override
  public final MotionFile getMotionFile() {
    return motions;
  }

  @Override
  public final Poller getPoller() {
    return poller;
  }
  
  @Override
  public final boolean isRunning() {
    return enabled.get();
  }
  
  @Override
  public final boolean isReady() {
    return connected.get();
  }
  
  @Override
  public final boolean isSimulated() {
    return simulated;
  }
  
  @Override
  public final boolean isStartupConnect() {
    return startupConnect;
  }
  
  @Override
  public final boolean isBypass() {
    return bypass;
  }
  
  @Override
  public final boolean isBroadcast() {
    return broadcast;
  }
  
  @Override
  public final User getUser() {
    return activeUser;
  }
  
  @Override
  public final SpeechEngine getVoiceSettings() {
    return speech;
  }
  
  @Override
  public final VoiceEventHandler getVoiceHandler() {
    return voiceHandler;
  }

  @Override
  public final Map<String, NamedValue> getAttributes() {
    return reporters;
  }
  
  @Override
  public final NamedValue getAttribute(String name) {
    return reporters.get(name);
  }
 
  @Override
  public final BooleanProperty enabledProperty() {
    return enabled;
  }
  
  @Override
  public final BooleanProperty connectedProperty() {
    return connected;
  }
  
  /**
   * The status property is the active user name, which the listener above broadcasts as
   * activeUser.
   */
  @Override
  public final StringProperty statusProperty() {
    return activeUserName;
  }

  @Override
  public final void setName(String name) {
    this.name = name;
  }
  
  @Override
  public final void setBluetoothAddress(String address) {
    bluetoothAddress = address;
  }
  
  @Override
  public final void setProvider(RemoteServer provider) {
    this.provider = provider;
  }
  
  @Override
  public final void setLink(LicenceKey key) {
    transport = key;
  }
  
  @Override
  public final void setMotionFile(String path) {
    motions = new MotionData(path);
  }
  
  @Override
  public final void setMotionData(JsonObject json) throws IOException {
    motions = new MotionData(json);
  }
  
  @Override
  public final void setRunning(boolean state) {
    // Defaults are reset only on a real change, and before the property is set, so publishDefaults
    // still sees the old state.
    if (enabled.get() != state) publishDefaults(false);
    enabled.set(state);
  }
  
  @Override
  public final void setReady(boolean state) {
    // Here publishDefaults reads the old connected value. Going false to true it only skips
    // speech, and the listener seeds defaults. Going true to false it re-inits servos and resets
    // the four reporters, and then the listener clears them all.
    if (connected.get() != state) publishDefaults(false);
    connected.set(state);
  }
  
  @Override
  public final void setStartupConnect(boolean startupConnect) {
    this.startupConnect = startupConnect;
  }
  
  @Override
  public final void setBypass(boolean bypass) {
    this.bypass = bypass;
  }
  
  @Override
  public final void setBroadcast(boolean broadcast) {
    this.broadcast = broadcast;
  }
  
  @Override
  public final void setUser(User user) {
    // A null current name (first user) or a different description triggers a full reset with
    // newUser true; user must be non-null because describe is called on it.
    if (activeUserName.get() == null || !activeUserName.get().equals(user.describe()))
      publishDefaults(true);
    activeUserName.set(user.describe());
    activeUser = user;
  }
  
  @Override
  public final void setVoiceSettings(SpeechEngine speech) {
    this.speech = speech;
  }
  
  @Override
  public final void putAttribute(NamedValue value) {
    
    // The value is always stored but broadcast only when it is new or differs by valueEquals. For
    // example, putting busy=false twice sends one message.
    NamedValue prev = reporters.get(value.name);
    reporters.put(value.name, value);
    
    if (sinks.size() > 0 && !simulated && (prev == null || !prev.valueEquals(value)))
      WebClient.broadcast(JsonObject.create().put("robots",
          JsonObject.create().put(name,
              JsonObject.create().put("reporters",
                  JsonObject.create().put(value.name, value.value)))).toString());
  }
  
  @Override
  public final void setTags(String[] tagNames) {
    
    // Each tag gets a fresh NamedValue. One combined message lists all tags as null, and it is
    // sent only if some tag was absent or held a non-null value.
    boolean publish = false;
    JsonObject defaults = JsonObject.create();
    
    for (String tag: tagNames) {
      NamedValue prev = reporters.get(tag);
      reporters.put(tag, new NamedValue(tag));
      if (prev == null || prev.value != null) publish = true;
      defaults = defaults.put(tag, JsonObject.nullValue());
    }
    
    if (publish && sinks.size() > 0 && !simulated) WebClient.broadcast(JsonObject.create().put("robots",
        JsonObject.create().put(name,
            JsonObject.create().put("reporters", defaults))).toString());
  }
  
 @Override
 public final void connect() {

    // Only real robots open a link; the Poller and started MiniCommunicator are what later
    // requests reach through telemetry.
    if (!simulated) {
      poller = new Poller(this);
      
      telemetry = new MiniCommunicator(this); 
      telemetry.start();
    }
  }
  
  @Override
  public final void disconnect() {
    if (!simulated) {
      // Each reference is null-checked because disconnect may run without a prior connect or
      // speech setup.
      if (poller != null) poller.disconnect();
      if (telemetry != null) telemetry.stop();
      if (speech != null) speech.release();
    } 
  }
  
  /**
   * Synchronized so overlapping resets from property changes and the reset command run one at a
   * time. Speech is skipped even when offline. Servo init and the four default reporters happen
   * only while connected.
   */
  public final synchronized void publishDefaults(boolean newUser) {
    
    if (speech != null) speech.skip();

    if (connected.get()) {
      
      if (telemetry != null) telemetry.initServos(newUser);
      
      putAttribute(new NamedValue("motionComplete", JsonObject.nullValue()));
      putAttribute(new NamedValue("speechComplete", JsonObject.nullValue()));
      putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
      putAttribute(new NamedValue("busy", JsonObject.falseValue()));
    }
  }

  @Override
  public final JsonObject toJson() {
    // Reporters serialise as JSON null when the map is empty, not as an empty object.
    JsonObject outputs = JsonObject.nullValue();
    if (reporters.size() > 0) {
      outputs = JsonObject.create();
       for (Map.Entry<String, NamedValue> entry: reporters.entrySet())
         outputs.put(entry.getKey(), entry.getValue().value);
    }
    return JsonObject.create().put(name, JsonObject.create()
        .put("model", JsonObject.create()
            .put("key", model.modelId)
            .put("name", model.displayName)
            .put("type", model.variant))
        .put("enabled", enabled.get())
        .put("connected", connected.get())
        .put("activeUser", bypass ? JsonObject.nullValue(): activeUser.describe())
        .put("reporters", outputs));
  }
  
  @Override
  public final void handleRequest(int method, Request request) {
    // The lock makes concurrent first requests build a single handler; execute itself runs outside
    // the lock.
    synchronized(this) {
      if (commandHandler == null) commandHandler = new ServoCommandHandler(this);
    }
    commandHandler.execute(method, request);
  }

@Override
public int compareTo(Object comparison) {
  // A non-MiniRobot argument fails the cast with ClassCastException.
  return name.compareTo(((MiniRobot) comparison).name);
}
}

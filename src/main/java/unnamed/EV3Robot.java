/*
 * Holds the state of one EV3 robot and publishes its changes to web clients. The enabled,
 * connected and active-user values are JavaFX properties. Their listeners, installed only for
 * non-simulated robots, broadcast a JSON message shaped robots, then name, then field, whenever
 * there is at least one client. Reporter values live in a sorted concurrent map, and putAttribute
 * and setTags update it and broadcast only what changed. connect creates the Poller and
 * Communicator, handleRequest forwards API calls to a lazily built CommandHandler, and resetSpeech
 * ties speech, the send queue and the speech reporters together when state changes.
 */
package unnamed;

import com.altavan.speech.VoiceEventHandler;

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

public final class EV3Robot implements Robot, Comparable {
  private static final Logger log = Logger.getLogger("appLogger");
  private static final Logger messages = Logger.getLogger("msgLogger");
  String name;
  private RobotModel model;
  private String bluetoothAddress;
  private RemoteServer provider;
  private LicenceKey port;
  Poller connector;
  boolean simulated;
  private boolean startupConnect;
  private boolean bypass;
  private boolean broadcast;
  private User user;
  SpeechEngine speech;
  Communicator communicator;
  private CommandHandler commandHandler;
  private VoiceEventHandler wordHandler;
  /**
   * The map is sorted by name, so toJson lists reporters in key order. Being concurrent, it can be
   * updated from the communicator thread and request threads at the same time.
   */
  Map<String, NamedValue> reporters = new ConcurrentSkipListMap<>();
  SimpleBooleanProperty enabled = new SimpleBooleanProperty();
  SimpleBooleanProperty connected = new SimpleBooleanProperty();
  private SimpleStringProperty activeUser = new SimpleStringProperty();
  /**
   * Taken from WebClient once, at construction. The size checks below decide whether a broadcast
   * is built at all.
   */
  List<WebClient> listeners = WebClient.getClientList();
  
  public EV3Robot(RobotModel model, boolean simulated) {
    this.model = model;
    this.simulated = simulated;
    // Robots start enabled and disconnected. These sets happen before the listeners are added, so
    // they broadcast nothing.
    enabled.set(true);
    connected.set(false);
    if (simulated == false) {
      enabled.addListener(
        new ChangeListener<Boolean>() {
          public final void changed(ObservableValue<? extends Boolean> sender, Boolean previous, Boolean current) {
            Boolean isEnabled = (Boolean)current;
            final EV3Robot robot = EV3Robot.this;
            if (robot.listeners.size() > 0) {
              JsonObject message = JsonObject.create().put(
                "robots", JsonObject.create().put(robot.name, JsonObject.create().put("enabled", isEnabled))
              );
              WebClient.broadcast(message.toString());
            }
          }
        }
      );
      connected.addListener(
        new ChangeListener<Boolean>() {
          public final void changed(ObservableValue<? extends Boolean> sender, Boolean previous, Boolean current) {
            Boolean isReady = (Boolean)current;
            final EV3Robot robot = EV3Robot.this;
            // On disconnect every reporter is dropped and clients are told reporters is null. On
            // connect the speech reporters are seeded with null and busy with false, before the
            // connected flag is broadcast.
            if (isReady == false) {
              robot.reporters.clear();
              if (robot.listeners.size() > 0 && robot.simulated == false) {
                JsonObject message = JsonObject.create().put(
                  "robots", JsonObject.create().put(robot.name, 
                    JsonObject.create().put("reporters", JsonObject.nullValue())
                  )
                );
                WebClient.broadcast(message.toString());
              }
            } else {
              robot.putAttribute(new NamedValue("speechComplete", JsonObject.nullValue()));
              robot.putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
              robot.putAttribute(new NamedValue("busy", JsonObject.falseValue()));
            }
            if (robot.listeners.size() > 0) {
              JsonObject message = JsonObject.create().put(
                "robots", JsonObject.create().put(robot.name, JsonObject.create().put("connected", isReady))
              );
              WebClient.broadcast(message.toString());
            }
          }
        }
      );
      activeUser.addListener(
        new ChangeListener<String>() {
          public final void changed(ObservableValue<? extends String> sender, String previous, String current) {
            String activeUser = current;
            final EV3Robot robot = EV3Robot.this;
            if (robot.listeners.size() > 0) {
              JsonObject message = JsonObject.create().put(
                "robots", JsonObject.create().put(robot.name, JsonObject.create().put("activeUser", activeUser))
              );
              WebClient.broadcast(message.toString());
            }
          }
        }
      );
    }
    // Publishes each spoken word as speechCurrentWord, or null when the engine passes null.
    wordHandler = new VoiceEventHandler() {
      public final void handleWord(String expression) {
        if (expression != null) {
          EV3Robot.this.putAttribute(new NamedValue("speechCurrentWord", JsonObject.of((Object)expression)));
        } else {
          EV3Robot.this.putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue())); 
        }
      }
    };
  }
  
  public final String getName() {
    return(this.name);
  }
  
  public final RobotModel getModel() {
    return(this.model);
  }
  
  public final String getBluetoothAddress() {
    return(this.bluetoothAddress);
  }
  
  public final RemoteServer getProvider() {
    return(this.provider);
  }
  
  public final LicenceKey getLink() {
    return(this.port);
  }
  
  public final MotionFile getMotionFile() {
    return(null);
  }
  
  public final Poller getPoller() {
    return(this.connector);
  }
  
  public final boolean isRunning() {
    boolean isEnabled = this.enabled.get();
    return(isEnabled);
  }
  
  public final boolean isReady() {
    boolean isReady = this.connected.get();
    return(isReady);
  }
  
  public final boolean isSimulated() {
    return(this.simulated);
  }
  
  public final boolean isStartupConnect() {
    return(this.startupConnect);
  }
  
  public final boolean isBypass() {
    return(this.bypass);
  }
  
  public final boolean isBroadcast() {
    return(this.broadcast);
  }
  
  public final User getUser() {
    return(this.user);
  }
  
  public final SpeechEngine getVoiceSettings() {
    return(this.speech);
  }
  
  public final VoiceEventHandler getVoiceHandler() {
    return(this.wordHandler);
  }
  
  public final Map<String, NamedValue> getAttributes() {
    return(this.reporters);
  }
  
  public final NamedValue getAttribute(String name) {
    NamedValue result = this.reporters.get(name);
    return(result);
  }
  
  public final BooleanProperty enabledProperty() {
    return(this.enabled);
  }
  
  public final BooleanProperty connectedProperty() {
    return(this.connected);
  }
  
  public final StringProperty statusProperty() {
    return(this.activeUser);
  }
  
  public final void setName(String value) {
    this.name = value;
  }

  public final void setBluetoothAddress(String value) {
    this.bluetoothAddress = value;
  }
  
  public final void setProvider(RemoteServer value) {
    this.provider = value;
  }
  
  public final void setLink(LicenceKey value) {
    this.port = value;
  }
  
  public final void setMotionFile(String value) {
  }
  
  public final void setMotionData(JsonObject data) {
  }
  
  /**
   * Speech is reset only on a real change, and before the property is set, so resetSpeech sees the
   * old value.
   */
  public final void setRunning(boolean value) {
    boolean isEnabled;
    isEnabled = this.enabled.get();
    if (isEnabled != value) {
      this.resetSpeech();
    }
    this.enabled.set(value);
  }
  
  public final void setReady(boolean value) {
    boolean isReady;
    isReady = this.connected.get();
    // For example, going from connected to disconnected, resetSpeech still sees connected as true,
    // so it resets the send queue and publishes cleared speech reporters. The listener then clears
    // all reporters. Going the other way, resetSpeech only skips speech.
    if (isReady != value) {
      this.resetSpeech();
    }
    this.connected.set(value);
  }
  
  public final void setStartupConnect(boolean value) {
    this.startupConnect = value;
  }
  
  public final void setBypass(boolean value) {
    this.bypass = value;
  }
  
  public final void setBroadcast(boolean value) {
    this.broadcast = value;
  }
  
  public final void setUser(User user) {
    String previousUserName = this.activeUser.get();
    // The user must be non-null. Speech resets when there was no previous user or the description
    // differs, and the property listener then broadcasts the new description.
    if (previousUserName == null || previousUserName.equals(user.describe()) == false) {
      this.resetSpeech();
    }
    this.activeUser.set(user.describe());
    this.user = user;
  }
  
  public final void setVoiceSettings(SpeechEngine value) {
    this.speech = value;
  }
  
  public final void putAttribute(NamedValue attribute) {
    // The value is always stored, but a broadcast is sent only for a new name or a value that
    // valueEquals finds different. For example, putting busy=false twice broadcasts once.
    NamedValue previousValue = this.reporters.get(attribute.name);
    this.reporters.put(attribute.name, attribute);
    if (this.listeners.size() > 0 && this.simulated == false) {
      if (previousValue == null || previousValue.valueEquals(attribute) == false) {
        JsonObject message = JsonObject.create().put(
          "robots", JsonObject.create().put(this.name, JsonObject.create().put(
            "reporters", JsonObject.create().put(attribute.name, attribute.value)
          ))
        );
        WebClient.broadcast(message.toString());
      }
    }
  }
  
  public final void setTags(String[] names) {
    NamedValue previousValue = null;
    boolean changed = false;
    JsonObject message = JsonObject.create();
    for (String name : names) {
      previousValue = this.reporters.get(name);
      // Each name is reset to a valueless NamedValue. It counts as changed only if it was absent
      // or held a value, and all changes go out in one message.
      this.reporters.put(name, new NamedValue(name));
      if (previousValue == null || previousValue.value != null) {
        changed = true;
        message.put(name, JsonObject.nullValue());
      }
    }
    if (changed == true && this.listeners.size() > 0 && this.simulated == false) {
      message = JsonObject.create().put(
        "robots", JsonObject.create().put(this.name, JsonObject.create().put(
          "reporters", message
        ))
      );
      WebClient.broadcast(message.toString());
    }
  }
  
  public final void connect() {
    if (this.simulated == false) {
      // Each call builds a new Poller and Communicator, and the communicator thread starts at
      // once. Its run loop waits until connected is true.
      this.connector = new Poller(this);
      this.communicator = new Communicator(this);
      this.communicator.start();
    }
  }
    
  public final void disconnect() {
    if (this.simulated == false) {
      // The null checks cover a disconnect before any connect.
      if (this.connector != null) {
        this.connector.disconnect();
      }
      if (this.communicator != null) {
        this.communicator.stop();
      }
      if (this.speech != null) {
        this.speech.release();
      }
    }
  }
  
  /**
   * Synchronized, so overlapping resets from the setters and from requests run one at a time.
   */
  public final synchronized void resetSpeech() {
    if (this.speech != null) {
      this.speech.skip();
    }
    // The queue is rebuilt and the speech reporters are published only while connected.
    if (this.connected.get() == true) {
      if (this.communicator != null) {
        this.communicator.resetQueue();
      }
      putAttribute(new NamedValue("speechComplete", JsonObject.nullValue()));
      putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
      putAttribute(new NamedValue("busy", JsonObject.falseValue()));
    }
  }

  public final JsonObject toJson() {
    // With no reporters the field is a JSON null rather than an empty object.
    JsonObject reportersJson = JsonObject.nullValue();
    if (this.reporters.size() > 0) {
      reportersJson = JsonObject.create();
      for (Map.Entry<String, NamedValue> entry : this.reporters.entrySet()) {
        reportersJson.put(entry.getKey(), entry.getValue().value);
      }
    }
    // activeUser is null when bypass is set. Otherwise user must already be set.
    JsonObject result = JsonObject.create().put(
      this.name, JsonObject.create().put(
        "model", JsonObject.create().put("key", model.modelId).put("name", model.displayName).put("type", model.variant)
      ).put(
        "enabled", this.enabled.get()
      ).put(
        "connected", this.connected.get()
      ).put(
        "activeUser", this.bypass ? JsonObject.nullValue() : this.user.describe()
      ).put(
        "reporters", reportersJson
      )
    );
    return(result);
  }
  
  public final void handleRequest(int method, Request request) {
    boolean missing = false;
    // Only creation of the handler is locked. dispatch runs outside the lock, so requests on
    // different threads may dispatch at the same time.
    synchronized (this) {
      missing = (this.commandHandler == null ? true : false);
      if (missing) {
        this.commandHandler = new CommandHandler(this);
      }
    }
    this.commandHandler.dispatch(method, request);
  }

  public final int compareTo(Object instance) {
    int result;
    EV3Robot right;
    right = (EV3Robot)instance;
    // Orders robots by name. Both names must be non-null, and the argument must be an EV3Robot.
    result = this.name.compareTo(right.name);
    return(result);
  }
}

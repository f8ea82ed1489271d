/*
 * Holds the state of one robot and publishes its changes to connected web clients as JSON nested
 * under robots and then the robot's name. That state lives in enabled, connected and active-user
 * properties plus a reporter map of named values. Unless the robot is simulated, property
 * listeners broadcast each change, and connecting seeds or disconnecting clears the reporters.
 * Commands arrive through handleRequest and go to a lazily created PlayCommandHandler, which
 * reaches the hardware through the transport that connect() creates. Speech state is reset
 * whenever the running, connected or active-user value actually changes.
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

public final class PlayRobot implements Robot, Comparable {

  private RobotModel model;
  String name;
  private String bluetoothAddress;
  private RemoteServer provider;
  private LicenceKey session;
  private boolean bypass;
  private boolean broadcast;
  Poller poller;
  /**
   * This also gates command handling: PlayCommandHandler refuses requests unless both enabled and
   * connected are true.
   */
  SimpleBooleanProperty enabled;
  SimpleBooleanProperty connected;
  SpeechEngine speech;
  /**
   * A concurrent sorted map, so toJson lists reporters in name order.
   */
  Map<String, NamedValue> reporters = new ConcurrentSkipListMap<String, NamedValue>();
  private boolean startupConnect;
  private User user;
  private SimpleStringProperty activeUserName = new SimpleStringProperty();
  boolean simulated;
  RobotCommunicator transport;
  private VoiceEventHandler wordHandler;
  private PlayCommandHandler commandHandler;
  private static final Logger appLogger;
  private static final Logger msgLogger;

  public PlayRobot(RobotModel model, boolean simulated) {
    this.enabled = new SimpleBooleanProperty();
    this.connected = new SimpleBooleanProperty();
    // Shared list of web clients; every broadcast is skipped while it is empty.
    this.listeners = WebClient.getClientList();
    this.model = model;
    this.simulated = simulated;
    this.enabled.set(true);
    this.connected.set(false);
    // Simulated robots register no property listeners, so their changes are never broadcast and
    // connecting neither seeds nor clears reporters.
    if (!simulated) {
      this.enabled.addListener(new ChangeListener<Boolean>() {
        @Override
        public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
          if (PlayRobot.this.listeners.size() > 0) {
            WebClient.broadcast(JsonObject.create().put("robots", JsonObject.create().put(PlayRobot.this.name, JsonObject.create().put("enabled", newValue))).toString());
          }
        }
      });
      this.connected.addListener(new ChangeListener<Boolean>() {
        @Override
        public final void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
          // Losing the connection drops every reporter and tells clients reporters is null;
          // gaining it seeds speechComplete and speechCurrentWord as null and busy as false.
          if (!newValue) {
            PlayRobot.this.reporters.clear();
            if (PlayRobot.this.listeners.size() > 0 && !PlayRobot.this.simulated) {
              WebClient.broadcast(JsonObject.create().put("robots", JsonObject.create().put(PlayRobot.this.name, JsonObject.create().put("reporters", JsonObject.nullValue()))).toString());
            }
          } else {
            PlayRobot.this.putAttribute(new NamedValue("speechComplete", JsonObject.nullValue()));
            PlayRobot.this.putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
            PlayRobot.this.putAttribute(new NamedValue("busy", JsonObject.falseValue()));
          }
          if (PlayRobot.this.listeners.size() > 0) {
            WebClient.broadcast(JsonObject.create().put("robots", JsonObject.create().put(PlayRobot.this.name, JsonObject.create().put("connected", newValue))).toString());
          }
        }
      });
      this.activeUserName.addListener(new ChangeListener<String>() {
        @Override
        public final void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
          if (PlayRobot.this.listeners.size() > 0) {
            WebClient.broadcast(JsonObject.create().put("robots", JsonObject.create().put(PlayRobot.this.name, JsonObject.create().put("activeUser", newValue))).toString());
          }
        }
      });
    }
    // Created for every robot, simulated or not: each spoken word becomes the speechCurrentWord
    // reporter, and null clears it.
    this.wordHandler = new VoiceEventHandler() {
      @Override
      public final void handleWord(String word) {
        if (word != null) {
          PlayRobot.this.putAttribute(new NamedValue("speechCurrentWord", JsonObject.of((Object) word)));
        } else {
          PlayRobot.this.putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
        }
      }
    };
  }

  @Override
  public final String getName() {
    return this.name;
  }

  @Override
  public final RobotModel getModel() {
    return this.model;
  }

  @Override
  public final String getBluetoothAddress() {
    return this.bluetoothAddress;
  }

  @Override
  public final RemoteServer getProvider() {
    return this.provider;
  }

  @Override
  public final LicenceKey getLink() {
    return this.session;
  }

  @Override
  public final MotionFile getMotionFile() {
    return null;
  }

  @Override
  public final Poller getPoller() {
    return this.poller;
  }

  @Override
  public final boolean isRunning() {
    return this.enabled.get();
  }

  @Override
  public final boolean isReady() {
    return this.connected.get();
  }

  @Override
  public final boolean isSimulated() {
    return this.simulated;
  }

  @Override
  public final boolean isStartupConnect() {
    return this.startupConnect;
  }

  @Override
  public final boolean isBypass() {
    return this.bypass;
  }

  @Override
  public final boolean isBroadcast() {
    return this.broadcast;
  }

  @Override
  public final User getUser() {
    return this.user;
  }

  @Override
  public final SpeechEngine getVoiceSettings() {
    return this.speech;
  }

  @Override
  public final VoiceEventHandler getVoiceHandler() {
    return this.wordHandler;
  }

  @Override
  public final Map<String, NamedValue> getAttributes() {
    return this.reporters;
  }

  @Override
  public final NamedValue getAttribute(String key) {
    return this.reporters.get(key);
  }

  @Override
  public final BooleanProperty enabledProperty() {
    return this.enabled;
  }

  @Override
  public final BooleanProperty connectedProperty() {
    return this.connected;
  }

  @Override
  public final StringProperty statusProperty() {
    return this.activeUserName;
  }

  @Override
  public final void setName(String name) {
    this.name = name;
  }

  @Override
  public final void setBluetoothAddress(String bluetoothAddress) {
    this.bluetoothAddress = bluetoothAddress;
  }

  @Override
  public final void setProvider(RemoteServer provider) {
    this.provider = provider;
  }

  @Override
  public final void setLink(LicenceKey session) {
    this.session = session;
  }

  @Override
  public final void setMotionFile(String motionFile) {}

  @Override
  public final void setMotionData(JsonObject data) {}

  @Override
  public final void setRunning(boolean running) {
    // The reset runs only on a real change and before the property is set, so listeners fire after
    // speech has been cleared.
    if (this.enabled.get() != running) {
      this.resetSpeech();
    }

    this.enabled.set(running);
  }

  @Override
  public final void setReady(boolean isReady) {
    // Order matters here. On disconnect, resetSpeech still sees connected as true, so it requeues
    // init and resets the speech reporters before the listener clears all reporters. On connect,
    // resetSpeech only skips speech, and the listener then seeds the reporters.
    if (this.connected.get() != isReady) {
      this.resetSpeech();
    }

    this.connected.set(isReady);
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
    // Users are compared by their describe() text, so a different User object with the same
    // description does not reset speech; setting activeUserName also broadcasts activeUser.
    if (this.activeUserName.get() == null || !this.activeUserName.get().equals(user.describe())) {
      this.resetSpeech();
    }

    this.activeUserName.set(user.describe());
    this.user = user;
  }

  @Override
  public final void setVoiceSettings(SpeechEngine speech) {
    this.speech = speech;
  }

  @Override
  public final void putAttribute(NamedValue attribute) {
    // The attribute always replaces the stored one, but clients hear of it only when none was
    // stored or valueEquals reports a different value; the message nests it as robots, name,
    // reporters, attribute name to value.
    NamedValue previous = this.reporters.get(attribute.name);
    this.reporters.put(attribute.name, attribute);
    if (this.listeners.size() > 0 && !this.simulated && (previous == null || !previous.valueEquals(attribute))) {
      String message = JsonObject.create().put("robots", JsonObject.create().put(this.name, JsonObject.create().put("reporters", JsonObject.create().put(attribute.name, attribute.value)))).toString();
      WebClient.broadcast(message);
    }
  }

  @Override
  public final void setTags(String[] tags) {
    boolean changed = false;
    JsonObject changes = JsonObject.create();

    // Each tag is reset to a fresh NamedValue and reported only if it is new or its stored value
    // field was not null; all such tags go out in one broadcast as null. Example: if a is stored
    // with a null value field and b is absent, only b is sent.
    for (String tag : tags) {
      NamedValue previous = this.reporters.get(tag);
      this.reporters.put(tag, new NamedValue(tag));
      if (previous == null || previous.value != null) {
        changed = true;
        changes.put(tag, JsonObject.nullValue());
      }
    }

    if (changed && this.listeners.size() > 0 && !this.simulated) {
      WebClient.broadcast(JsonObject.create().put("robots", JsonObject.create().put(this.name, JsonObject.create().put("reporters", changes))).toString());
    }
  }

  @Override
  public final void connect() {
    // Simulated robots get no poller or transport, so transport stays null for them.
    if (!this.simulated) {
      this.poller = new Poller(this);
      this.transport = new RobotCommunicator(this);
      this.transport.start();
    }
  }

  @Override
  public final void disconnect() {
    if (!this.simulated) {
      if (this.poller != null) {
        this.poller.disconnect();
      }

      if (this.transport != null) {
        this.transport.stop();
      }

      if (this.speech != null) {
        this.speech.release();
      }
    }
  }

  /**
   * Synchronized so resets from the property setters and from command 11 run one at a time. Speech
   * is skipped even while disconnected, but requeueing init and resetting the speechComplete,
   * speechCurrentWord and busy reporters happen only while connected.
   */
  public final synchronized void resetSpeech() {
    if (this.speech != null) {
      this.speech.skip();
    }

    if (this.connected.get()) {
      if (this.transport != null) {
        this.transport.requeueInit();
      }

      this.putAttribute(new NamedValue("speechComplete", JsonObject.nullValue()));
      this.putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
      this.putAttribute(new NamedValue("busy", JsonObject.falseValue()));
    }

  }

  @Override
  public final JsonObject toJson() {
    // An empty reporter map is sent as null rather than as an empty object.
    JsonObject reporterValues = JsonObject.nullValue();
    if (this.reporters.size() > 0) {
      reporterValues = JsonObject.create();

      for (Map.Entry<String, NamedValue> entry : this.reporters.entrySet()) {
        reporterValues.put(entry.getKey(), entry.getValue().value);
      }
    }

    // activeUser is null in bypass mode and otherwise comes from user.describe(), so a user must
    // be set unless bypass is on.
    return JsonObject.create().put(this.name, JsonObject.create().put("model", JsonObject.create().put("key", this.model.modelId).put("name", this.model.displayName).put("type", this.model.variant)).put("enabled", this.enabled.get()).put("connected", this.connected.get()).put("activeUser", this.bypass ? (Object) JsonObject.nullValue() : (Object) this.user.describe()).put("reporters", reporterValues));
  }

  @Override
  public final void handleRequest(int command, Request request) {
    // The lock guards only lazy creation, so a single handler and its register cache are shared;
    // handling itself runs outside the lock.
    synchronized (this) {
      if (this.commandHandler == null) {
        this.commandHandler = new PlayCommandHandler(this);
      }
    }

    this.commandHandler.handle(command, request);
  }

  @Override
  public final int compareTo(Object other) {
    // Robots sort by name, so both names must be set.
    return this.name.compareTo(((PlayRobot) other).name);
  }

  static {
    appLogger = Logger.getLogger("appLogger");
    msgLogger = Logger.getLogger("msgLogger");
  }

  List<WebClient> listeners;
}

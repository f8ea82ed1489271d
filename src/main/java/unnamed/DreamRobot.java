/*
 * Holds one robot's live state and pushes every change to web clients as JSON shaped
 * {"robots":{name:{...}}}. Three JavaFX properties (enabled, connected, activeUser) and the
 * readings map are the shared state. When not simulated, listeners broadcast property changes;
 * losing the connection clears readings and gaining it seeds the speech and busy attributes.
 * connect() builds the poller and the serial communicator, and handleRequest passes API calls to a
 * handler created on first use. setRunning, setReady and setUser reset speech only on a real
 * change, before the property is set.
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

public final class DreamRobot implements Robot,Comparable {
	
	private static Logger appLogger = Logger.getLogger("appLogger");
	private static Logger msgLogger = Logger.getLogger("msgLogger");
	
	private RobotModel model;
	/**
	 * Used as the JSON key in every broadcast and by compareTo; stays null until setName is
	 * called.
	 */
	String name;
	private User user;
	private String bluetoothAddress;
	private RemoteServer provider;
	private LicenceKey settings;
	private SpeechEngine speech;
	private VoiceEventHandler wordHandler;
	private boolean startupConnect;
	private boolean broadcast;
	private boolean bypass;
	private RobotApiHandler apiHandler;
	/**
	 * When true, no listeners are attached, connect and disconnect do nothing, and putAttribute
	 * and setTags never broadcast.
	 */
	boolean simulated;
	Poller poller;
	private SimpleStringProperty activeUser = new SimpleStringProperty();
	SimpleBooleanProperty enabled = new SimpleBooleanProperty();
	SimpleBooleanProperty connected = new SimpleBooleanProperty();
	/**
	 * Every broadcast path first checks that this list is non-empty, so with no clients nothing is
	 * serialised or sent.
	 */
	List<WebClient> outputs = WebClient.getClientList();
	MemoryMap memoryMap;
	SerialCommunicator monitor;
	/**
	 * Written from the communicator thread, speech threads and API calls; the concurrent skip-list
	 * map allows that without external locking and keeps keys sorted, so toJson lists reporters in
	 * key order.
	 */
	Map<String, NamedValue> readings = new ConcurrentSkipListMap<String, NamedValue>();
	
	public DreamRobot(RobotModel m, boolean simulated) {
		this.model = m;
		this.simulated = simulated;
		// Initial values are set before the listeners are attached, so they produce no broadcast.
		enabled.set(true);
		connected.set(false);
		if (!simulated) {
			enabled.addListener(new ChangeListener<Boolean>(){
				@Override
				public final void changed(ObservableValue o, Boolean oldValue, Boolean newValue) {
					Boolean isEnabled = newValue;
					// For example, disabling a robot named "r1" sends
					// {"robots":{"r1":{"enabled":false}}}.
					if (outputs.size() > 0) WebClient.broadcast(JsonObject.create().put("robots",JsonObject.create().put(name, JsonObject.create().put("enabled", isEnabled))).toString());
				}
			});
			connected.addListener(new ChangeListener<Boolean>(){
				@Override
				public final void changed(ObservableValue o, Boolean oldValue, Boolean newValue) {
					boolean isConnected = (boolean)newValue;
					if (!isConnected) {
						// On disconnect every stored reading is dropped, and clients are told that
						// all reporters are null.
						readings.clear();
						if (outputs.size() > 0 && !simulated) WebClient.broadcast(JsonObject.create().put("robots",JsonObject.create().put(name, JsonObject.create().put("reporters", JsonObject.nullValue()))).toString());
					} else {
						// On connect, putAttribute seeds the speech and busy reporters and
						// broadcasts each one only if it differs from what is stored.
						putAttribute(new NamedValue("speechComplete", JsonObject.nullValue()));
						putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
						putAttribute(new NamedValue("busy", JsonObject.falseValue()));
					}
					// Sent after the reporters message, so clients see the cleared or seeded
					// reporters before the connection flag.
					if (outputs.size() > 0) WebClient.broadcast(JsonObject.create().put("robots",JsonObject.create().put(name, JsonObject.create().put("connected", isConnected))).toString());
				}
			});
			activeUser.addListener(new ChangeListener<String>(){
				@Override
				public final void changed(ObservableValue o, String oldValue, String newValue) {
					String newUser = (String)newValue;
					if (outputs.size() > 0) WebClient.broadcast(JsonObject.create().put("robots",JsonObject.create().put(name, JsonObject.create().put("activeUser", newUser))).toString());
				}
			});
		}
		// Passes each word from the speech engine to clients as speechCurrentWord; a null word
		// clears that reporter to a JSON null.
		wordHandler = new VoiceEventHandler() {
			@Override
			public final void handleWord(final String word) {
				if (word != null) {
					putAttribute(new NamedValue("speechCurrentWord", JsonObject.of((Object)word)));
				} else {
					putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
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
		return this.settings;
	}

	@Override
	public final MotionFile getMotionFile() {
		// No motion file is kept; setMotionFile and setMotionData ignore their input.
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
		return this.readings;
	}

	@Override
	public final NamedValue getAttribute(final String key) {
		return this.readings.get(key);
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
		// The status property is the active user's describe() string.
		return this.activeUser;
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
	public final void setLink(LicenceKey settings) {
		this.settings = settings;
	}

	@Override
	public final void setMotionFile(String motionName) {
	}

	@Override
	public final void setMotionData(JsonObject data) {
	}

	@Override
	public final void setRunning(boolean running) {
		// resetSpeech runs only when the value changes and before the set, so listeners fire after
		// the reset.
		if (this.enabled.get() != running) resetSpeech();
		this.enabled.set(running);
	}

	@Override
	public final void setReady(boolean ready) {
		// Trace: setReady(false) while connected resets the communicator and seeds attributes
		// while connected is still true, then the listener clears readings; setReady(true) runs
		// resetSpeech while still disconnected, so only the listener seeds the attributes.
		if (this.connected.get() != ready) resetSpeech();
		this.connected.set(ready);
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
		// Compares describe() strings, so the first user always triggers a reset, and so does
		// switching to a user with a different description.
		if (this.activeUser.get() == null || !this.activeUser.get().equals(user.describe())) resetSpeech();
		this.activeUser.set(user.describe());
		this.user = user;
	}
	
	@Override
	public final void setVoiceSettings(SpeechEngine speech) {
		this.speech = speech;
	}

	@Override
	public final void putAttribute(final NamedValue nv) {
		// The old value is read before the put so that a repeated value (busy false, then false
		// again) is stored but not broadcast.
		NamedValue oldnv = readings.get(nv.name);
		readings.put(nv.name, nv);
		if (outputs.size() > 0 && !simulated) {
			if (oldnv == null || !oldnv.valueEquals(nv)) {
				WebClient.broadcast(JsonObject.create().put("robots",JsonObject.create().put(name, JsonObject.create().put("reporters", JsonObject.create().put(nv.name, nv.value)))).toString());
			}
		}
	}
	
	@Override
	public final void setTags(final String[] names) {
		// With no clients, or when simulated, the readings map is left untouched.
		if (outputs.size() > 0 && !simulated) {
			boolean newSensors = false;
			JsonObject newSensorsObject = null;
			for (String name : names) {
				NamedValue nv = readings.get(name);
				// Each tag is replaced by a valueless NamedValue; a null is broadcast only for
				// tags that are new or had a value. Example: tags a and b, with a already
				// valueless, sends only b. The broadcast after the loop uses the robot's name
				// field, not the loop variable.
				readings.put(name, new NamedValue(name));
				if (nv == null || nv.value != null) {
					newSensors = true;
					if (newSensorsObject == null) newSensorsObject = JsonObject.create();
					newSensorsObject.put(name, JsonObject.nullValue());
				}
			}
			if (newSensors) {
				WebClient.broadcast(JsonObject.create().put("robots",JsonObject.create().put(name, JsonObject.create().put("reporters",newSensorsObject))).toString());
			}
		}
	}

	@Override
	public final void connect() {
		if (!simulated) {
			// The poller is created before the communicator starts, because the communicator's
			// loop reads its streams through connection.poller.serial.
			poller = new Poller(this);
			monitor = new SerialCommunicator(this);
			monitor.start();
		}
	}

	@Override
	public final void disconnect() {
		if (!simulated) {
			// Null checks allow disconnect to be called before any connect.
			if (poller != null) poller.disconnect();
			if (monitor != null) monitor.stop();
			if (speech != null) speech.release();
		}
	}
	
	/**
	 * Synchronized so concurrent resets do not interleave. When connected, the communicator's
	 * queue is rebuilt and the three attributes are reseeded; when disconnected, only the current
	 * speech is skipped.
	 */
	public final synchronized void resetSpeech() {
		if (speech != null)  {
			speech.skip();
		}
		if (connected.get()) {
			if (monitor != null) monitor.reset();
			putAttribute(new NamedValue("speechComplete", JsonObject.nullValue()));
			putAttribute(new NamedValue("speechCurrentWord", JsonObject.nullValue()));
			putAttribute(new NamedValue("busy", JsonObject.falseValue()));
		}
	}
	
	@Override
	public final JsonObject toJson() {
		// With no readings, reporters is sent as JSON null rather than an empty object.
		JsonObject sensorsObject = JsonObject.nullValue();
		if (readings.size() > 0) {
			sensorsObject = JsonObject.create();
			for (Map.Entry<String, NamedValue> entry : readings.entrySet()) {
				sensorsObject.put(entry.getKey(), entry.getValue().value);
			}
		}
		return JsonObject.create().put(name, JsonObject.create()
				.put("model", JsonObject.create().put("key",model.modelId).put("name",model.displayName).put("type",model.variant))
				.put("enabled",enabled.get())
				.put("connected",connected.get())
				.put("activeUser",bypass ? JsonObject.nullValue() : user.describe())
				.put("reporters",sensorsObject));
	}
	
	@Override
	public final void handleRequest(int method, Request request) {
		// Only creation is locked; the request itself runs outside the lock, so several requests
		// can run at once on the same handler.
		synchronized(this) {
			if (apiHandler == null) apiHandler = new RobotApiHandler(this);
		}
		apiHandler.handleRequest(method,request);
	}

	@Override
	public final int compareTo(Object t) {
		// Orders robots by name.
		return this.name.compareTo(((DreamRobot)t).name);
	}

}

package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Settings for each robot model: the port it uses
 * and the names of the robots of that model.
 */
public final class ModelSettings {
	
	/** The robot model these settings belong to. */
	public RobotModel model;
	/** Port to be used with this model of robots. */
	public int port;
	/** Each robot model can have multiple robots with different names. */
	public SortedSet<String> robots;
	
	/** All used settings for robot models */
	private static Map<RobotModel, ModelSettings> instances = new TreeMap<RobotModel, ModelSettings>();
	
	/** Default main boards and their port numbers. */
	private static Map<String, Integer> defaultPorts = new HashMap<String, Integer>();
	static {
		// Ports are keyed by modelId. A modelId missing here unboxes null and throws
		// NullPointerException in loadPort and loadEntry.
		defaultPorts.put("mini", Integer.valueOf(57820));
    	defaultPorts.put("dream", Integer.valueOf(57821));
    	defaultPorts.put("play", Integer.valueOf(57822));
	}
	
	public ModelSettings(RobotModel model) {
		this.model = model;
		robots = new TreeSet<String>();
	}
	
	public final void addRobot(String name) {
		robots.add(name);
	}
	
	@Override
	public final String toString() {
		return "Model: " + model + ", port: " + port + ", robots: " + MemoryMap.join(", ", robots);
	}

	/**
	 * Gets the stored port number for a particular model, falling back
	 * to the model's default port.
	 * @param model The robot model.
	 * @return Suggested port number.
	 */
	public static int loadPort(RobotModel model) {
		String mod = model.modelId;
		// A stored "port.<modelId>" property overrides this default.
		int def = defaultPorts.get(mod);
		return SampleProjects.properties.getInt("port." + mod, def);
	}
	
	/**
	 * Loads all of the model's settings.
	 * @return Map to the model's settings.
	 */
	public synchronized static Map<RobotModel, ModelSettings> loadAll() {
		// Rebuilds from the running servers on each call, so models without robots drop out. The
		// shared map is returned, not a copy.
		instances.clear();
		// server
		RobotServer server = null;
		// A missing server or robot map is skipped rather than failing.
		if ((null != (server = RobotServer.getInstance())) && (null != server.robots)) {
			for (Robot info : server.robots.values()) {
				loadEntry(info);
			}
		}
		// extension
		Iterable<RemoteServer> extensions = RemoteServer.getInstances();
		for(RemoteServer ex : extensions) {
			if ((null==ex.robots)) {
				continue;
			}
			for (Robot robot : ex.robots.values()) {
				loadEntry(robot);
			}
		}
		return instances;
	}
		
	/**
	 * Gets the current list of model settings.
	 * @return List of model settings.
	 */
	public static Map<RobotModel, ModelSettings> getInstances() {
		return instances;
	}
	
	/**
	 * Gets the particular model's settings.
	 * @param info The controller model.
	 * @return Find this model's settings.
	 */
	public static ModelSettings forModel(RobotModel info) {
		return instances.get(info);
	}
	
	/**
	 * Remember the settings and store the model's port in the properties.
	 */
	public static void save(ModelSettings info) {
		// The same object is stored, so later changes to info show through the map.
		RobotModel model = info.model;
		// this directly reuses the settings entry, doesn't re-map the robots list
		instances.put(model, info);
		// store the model's port
		SampleProjects.properties.setProperty("port." + model.modelId, String.valueOf(info.port));
	}

	/**
	 * Load the named robot's model settings from the properties,
	 * and make an entry for the robot in the model list. If the
	 * model's entry has already been created, just add the robot
	 * to the settings
	 * @param robot
	 */
	private static void loadEntry(Robot robot) {
		// Robots are grouped by model. The TreeMap has no comparator, so RobotModel must be
		// Comparable.
		RobotModel model = robot.getModel();
		ModelSettings entry = instances.get(model);
		if (null == entry) {
			String mod = model.modelId;
			int def = defaultPorts.get(mod);
			entry = new ModelSettings(model);
			entry.port = SampleProjects.properties.getInt("port." + mod, def);
			// The TreeSet keeps names sorted and ignores a name already listed.
			entry.addRobot(robot.getName());
			instances.put(model, entry);
		} else {
			entry.addRobot(robot.getName());
		}
	}

}

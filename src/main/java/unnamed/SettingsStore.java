package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstracts source of menu file information. Enables the use
 * of different locations and file formats to serve as the
 * source of menu information.
 */
public abstract class SettingsStore {
	
	/** Menu entries parsed from the source .*/
	protected Map<RobotModel, ModelSettings> settings = new TreeMap<RobotModel, ModelSettings>();
	
	/** Type of store contained. */
	public int kind;
	
	/**
	 * Sets the location of menu information.
	 * @param source Name or path of file source.
	 */
	public abstract void setSource(String source);

	/**
	 * Read from source the status of menu entries. Keep a record.
	 * @param darsDir Project directory.
	 */
	public abstract void read(File darsDir);
	
	/**
	 * Update the source, if appropriate, with the current status of menu entries.
	 * @param settings : The menu settings, mapped by robot models
	 * @param words : How the words to speak have been changed, mapped by their text
	 */
	public abstract void update(Map<RobotModel, ModelSettings> settings, Map<String, String> words);

	/**
	 * Returns the status of menu entries.
	 * @return Menu entries, mapped by robot models.
	 */
	public final Map<RobotModel, ModelSettings> getSettings() {
		return settings;
	}
	

	/**
	 * Creates a concrete instance dependent upon input text.
	 * @param source File text, location
	 * @return Store implementation.
	 */
	public static SettingsStore create(String source) {

		SettingsStore store;
		try {
			// check for extension archive
			if (false) {
				throw(new IOException());
			}
			store = new ExtensionProject(source);
			store.kind = 2;
		} catch (IOException e) {
			// otherwise assume discrete files in a directory structure
			store = new MenuProject(source);
			store.kind = 3;
		}
		
		return store;
	}
	
}

/*
 * Wraps the per-user java.util.prefs node for WindowStyler's package; the getters return the given
 * default when a key is missing or its stored value cannot be read as the requested type.
 */
package unnamed;

import java.util.prefs.Preferences;

public final class WindowPreferences {
	private Preferences prefs;    
		
	private static Class packageClass = WindowStyler.class;
 
	public WindowPreferences() {
		prefs = Preferences.userNodeForPackage(packageClass);
	}

	public final boolean getBooleanSetting(String settingName, boolean defaultValue) {
		return prefs.getBoolean(settingName, defaultValue);
	}

	public final double getDoubleSetting(String settingName, double defaultValue) {
		return prefs.getDouble(settingName, defaultValue);
	}
	
	public final void putBooleanSetting(String settingName, boolean settingData) {
		prefs.putBoolean(settingName, settingData);
	}

	public final void putDoubleSetting(String settingName, double settingData) {
		prefs.putDouble(settingName, settingData);
	}
}

package unnamed;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import lombok.SneakyThrows;

/**
 * Properties read from a file, or from a classpath resource with defaults,
 * with typed getters.
 */
public final class Environment extends Properties {

	private final String path;
	private final boolean resource;

	/**
	 * Properties kept in the given file.
	 */
	public Environment(String path) {
		this.path = path;
		this.resource = false;
	}

	/**
	 * Properties read from a classpath resource, falling back to the defaults.
	 */
	public Environment(String resourcePath, Properties defaults) {
		super(defaults);
		this.path = resourcePath;
		this.resource = true;
	}

	@SneakyThrows(IOException.class)
	public final void load() throws FileNotFoundException {
		InputStream input = resource ? Environment.class.getResourceAsStream(path) : new FileInputStream(path);
		if (input == null) throw new FileNotFoundException(path);
		try {
			load(input);
		} finally {
			input.close();
		}
	}

	public final void save() throws IOException {
		try (OutputStream output = new FileOutputStream(path)) {
			store(output, null);
		}
	}

	/**
	 * Adds all the properties of the other environment, replacing those with
	 * the same key.
	 */
	public final void merge(Environment other) {
		putAll(other);
	}

	public final String getString(String key, String defaultValue) {
		return getProperty(key, defaultValue);
	}

	public final int getInt(String key, int defaultValue) {
		String value = getProperty(key);
		return value != null ? Integer.parseInt(value.trim()) : defaultValue;
	}

	public final boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key);
		return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
	}

	public final long getLong(String key) {
		return Long.parseLong(getProperty(key).trim());
	}
}

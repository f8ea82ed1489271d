/*
 * Copies a library resource to a temporary file and loads it with System.load, which needs a file
 * path. The method is synchronized, so concurrent callers copy and load one at a time.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads a native library held on the classpath, by way of a temporary copy.
 */
public final class NativeLoader {

	public static synchronized void load(String resourcePath) throws IOException {
		try (InputStream input = NativeLoader.class.getResourceAsStream(resourcePath)) {
			if (input == null) throw new FileNotFoundException("Native library " + resourcePath + " not on the classpath");
			String name = new File(resourcePath).getName();
			int dot = name.lastIndexOf('.');
			// Splits at the last dot so the copy keeps its suffix: "lib/libfoo.so" gives prefix
			// "libfoo-" and suffix ".so".
			File copy = File.createTempFile(dot > 0 ? name.substring(0, dot) + "-" : name, dot > 0 ? name.substring(dot) : null);
			copy.deleteOnExit();
			Files.copy(input, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.load(copy.getAbsolutePath());
		} catch (UnsatisfiedLinkError e) {
			throw new IOException("Failed to load native library " + resourcePath, e);
		}
	}
}

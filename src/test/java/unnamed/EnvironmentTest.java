/*
 * Checks Environment on a properties file in a temp folder. A missing file fails to load, saved
 * values load back, and absent keys give the caller's default. A resource path falls back to the
 * Properties it is given.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentTest {

	@Test
	void savesLoadsAndFallsBackToDefaults(@TempDir Path dir) throws Exception {
		String file = new File(dir.toFile(), "server.properties").getPath();
		assertThrows(FileNotFoundException.class, () -> new Environment(file).load());

		Environment saved = new Environment(file);
		saved.setProperty("api.port", "8181");
		saved.save();

		Environment loaded = new Environment(file);
		loaded.load();
		assertEquals(8181, loaded.getInt("api.port", 8080));
		// robot.1.broadcast was never saved, so the default true is returned.
		assertEquals(true, loaded.getBoolean("robot.1.broadcast", true));

		Properties defaults = new Properties();
		defaults.setProperty("edbot.log", "/tmp/logs");
		Environment resource = new Environment("/resources/log.properties", defaults);
		resource.load();
		assertEquals("/tmp/logs", resource.getString("edbot.log", null));
	}
}

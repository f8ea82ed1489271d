/*
 * Runs the program's start-up set-up for a new user inside a temporary folder and checks what it
 * does. The default settings are copied to the user's cfg folder and the sample code into the
 * coding folder. Older user files are moved to a _backup folder, and server.properties is
 * rewritten from edbot.* keys to robot.* keys. The test then checks that EdbotConfig.load lays the
 * user's file over the defaults.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altavan.edbot.Main;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EdbotConfigTest {

	@Test
	void startOfANewUserMakesTheUserFolderBacksUpAndMigrates(@TempDir Path dir) throws Exception {
		// Two getParent calls step back from home/coding/python to home.
		Path home = Files.createDirectories(dir.resolve("home/coding/python")).getParent().getParent();
		Files.writeString(home.resolve("edbot.properties"), "edbot.log.level=INFO\nedbot.font.mono=12px Monospaced\n");
		Files.writeString(home.resolve("coding/python/sample.py"), "print('hi')\n");
		Path cfg = Files.createDirectories(dir.resolve("user/.edbot/cfg"));
		// Old-style keys that init must rename or drop, as the assertions after init show.
		Files.writeString(cfg.resolve("server.properties"), "api.port=8181\nedbot.ids=1\nedbot.1.name=Oldie\nbypass=true\n");
		Path coding = Files.createDirectories(dir.resolve("user/Documents/Edbot/python"));
		Files.writeString(coding.resolve("edbot_old.py"), "old\n");
		Files.writeString(coding.resolve("../EdbotOld.java"), "old\n");
		// Points the working folder and the user's home at the temp folders, so init reads and
		// writes only there.
		System.setProperty("user.dir", home.toString());
		System.setProperty("user.home", dir.resolve("user").toString());

		new Main().init();

		assertEquals(Files.readString(home.resolve("edbot.properties")), Files.readString(cfg.resolve("edbot.properties")));
		assertEquals(cfg.toString(), Main.environment.getProperty("edbot.cfg"));
		assertTrue(Files.exists(coding.resolve("sample.py")));
		// Moved files keep their place relative to the coding folder, now inside _backup.
		assertTrue(Files.exists(coding.resolve("../_backup/python/edbot_old.py")));
		assertTrue(Files.exists(coding.resolve("../_backup/EdbotOld.java")));
		assertFalse(Files.exists(coding.resolve("edbot_old.py")));
		assertFalse(Files.exists(coding.resolve("../EdbotOld.java")));

		Environment server = new Environment(cfg.resolve("server.properties").toString());
		server.load();
		assertEquals("1", server.getProperty("robot.ids"));
		assertEquals("Oldie", server.getProperty("robot.1.name"));
		assertEquals("8181", server.getProperty("api.port"));
		assertNull(server.getProperty("edbot.ids"));
		assertNull(server.getProperty("bypass"));

		// the user's file overrides the defaults
		Files.writeString(cfg.resolve("edbot.properties"), "edbot.log.level=DEBUG\n");
		// The user's file now lacks edbot.font.mono, so that value can come only from the
		// defaults.
		Environment merged = EdbotConfig.load();
		assertEquals("DEBUG", merged.getProperty("edbot.log.level"));
		assertEquals("12px Monospaced", merged.getProperty("edbot.font.mono"));
	}
}

package unnamed;

import com.altavan.edbot.Main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * The Scratch 2.0 sample projects: their folder, the helper ports of the
 * models (port.&lt;modelId&gt;) and the generation of the projects for the
 * registered robots from the templates in /resources/samples.
 */
public final class SampleProjects {

	/** Scratch settings, kept in scratch.properties in the config folder. */
	public static Environment properties;

	/**
	 * This must run before any other method here, because they all read properties.
	 */
	public static void initialise(String cfgDir) {
		properties = new Environment(cfgDir + File.separator + "scratch.properties");
		try {
			properties.load();
		} catch (IOException e) {
			// no settings saved yet: use the defaults
		}
	}

	public static String getProjectDir() {
		// With no saved projectDir, the folder is <edbot.coding or "."><separator>scratch.
		return properties.getString("projectDir", Main.environment.getString("edbot.coding", ".") + File.separator + "scratch");
	}

	public static void setProjectDir(String dir) {
		properties.setProperty("projectDir", dir);
	}

	public static void saveProperties() throws IOException {
		properties.save();
	}

	/**
	 * Writes a sample project of each model for each of its registered robots.
	 * @param overwrite whether existing projects may be replaced
	 * @return false, having written nothing, when a project exists and overwrite is off
	 */
	public static boolean generateSamples(boolean overwrite) throws IOException {
		Map<File, JsonObject> projects = new LinkedHashMap<>();
		for (ModelSettings settings : ModelSettings.loadAll().values()) {
			ScratchExtension extension = ScratchExtension.forModel(settings.model);
			String text;
			// The template stream is closed even when the model is skipped. Models without an
			// extension or template give no projects.
			try (InputStream template = SampleProjects.class.getResourceAsStream("/resources/samples/" + settings.model.modelId + ".json")) {
				if (extension == null || template == null) continue;
				text = IOUtils.toString(template, "UTF-8");
			}
			for (String robot : settings.robots) {
				// The template is parsed again for each robot, so changes for one robot do not
				// carry into the next.
				JsonObject project = JsonObject.parse(text);
				project.get("info").put("savedExtensions", JsonObject.arrayOf(extension.describe(settings)));
				Map<String, String> names = Collections.singletonMap("/*/", robot);
				SettingsStore.forEachBlock(project, block -> extension.rewriteBlock(block, names));
				// For robot "bob" the file is "<displayName> (bob).sb2". A later project with the
				// same file replaces an earlier one.
				projects.put(new File(getProjectDir(), settings.model.displayName + " (" + robot + ").sb2"), project);
			}
		}
		// Every target is checked before anything is written, so a refusal leaves no partial set.
		if (!overwrite) {
			for (File file : projects.keySet()) {
				if (file.exists()) return false;
			}
		}
		new File(getProjectDir()).mkdirs();
		for (Map.Entry<File, JsonObject> project : projects.entrySet()) {
			SettingsStore.writeProject(null, project.getKey(), project.getValue());
		}
		return true;
	}
}

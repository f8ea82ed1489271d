package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;

/**
 * Abstracts source of menu file information. Enables the use
 * of different locations and file formats to serve as the
 * source of menu information.
 */
public abstract class SettingsStore {
	
	/** Menu entries parsed from the source .*/
	protected Map<RobotModel, ModelSettings> settings = new TreeMap<RobotModel, ModelSettings>();

	/** Path of the project archive, and its project.json. */
	protected String source;
	/**
	 * write() serialises this, so it must be set before write is called.
	 */
	protected JsonObject project;
	
	/** Type of store contained. */
	public int kind;
	
	/**
	 * Sets the location of menu information.
	 * @param source Name or path of file source.
	 */
	public abstract void setSource(String source);

	/**
	 * Writes the project, with the updates made to it, to the given file.
	 * @param target Target project file.
	 */
	@SneakyThrows
	public void write(File target) {
		// IOException escapes unchecked through @SneakyThrows.
		writeProject(source, target, project);
	}
	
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
	public static SettingsStore create(String source) throws IOException {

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
	
	/**
	 * Reads the project.json of a Scratch project archive.
	 * @param source Path of the archive.
	 * @return The project, parsed.
	 */
	protected static JsonObject readProject(String source) throws IOException {
		// The archive is closed on return, so the JSON is read fully before then.
		try (ZipFile zip = new ZipFile(source)) {
			ZipEntry entry = zip.getEntry("project.json");
			// Both a missing entry and a parse failure surface as IOException.
			if (entry == null) throw new IOException("No project.json in " + source);
			return JsonObject.parse(IOUtils.toString(zip.getInputStream(entry), "UTF-8"));
		} catch (IllegalArgumentException e) {
			// A parse failure arrives as IllegalArgumentException and is rethrown as IOException
			// with the cause kept.
			throw new IOException("Invalid project.json in " + source, e);
		}
	}

	/**
	 * Writes a Scratch project archive: the entries of the source archive, if
	 * any, with the given project.json.
	 */
	protected static void writeProject(String source, File target, JsonObject project) throws IOException {
		// Existing entries are copied first, minus the old project.json, and the new one is
		// written last, so the archive holds exactly one. A null source gives an archive with only
		// project.json.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(target))) {
			if (source != null) {
				try (ZipFile zip = new ZipFile(source)) {
					for (ZipEntry entry : Collections.list(zip.entries())) {
						if (entry.getName().equals("project.json")) continue;
						// Entries are recreated from the name only, so other entry metadata is not
						// carried over.
						out.putNextEntry(new ZipEntry(entry.getName()));
						IOUtils.copy(zip.getInputStream(entry), out);
					}
				}
			}
			out.putNextEntry(new ZipEntry("project.json"));
			out.write(project.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Visits every block in the scripts of a Scratch 2.0 project's stage and
	 * sprites: every array whose first element is the block's opcode.
	 */
	protected static void forEachBlock(JsonObject project, Consumer<JsonObject> visitor) {
		// Visits the stage's scripts first, then each sprite's.
		visitBlocks(project.get("scripts"), visitor);
		if (project.get("children") != null) {
			for (JsonObject child : project.get("children").elements()) visitBlocks(child.get("scripts"), visitor);
		}
	}

	private static void visitBlocks(JsonObject json, Consumer<JsonObject> visitor) {
		if (json == null || json.elements().isEmpty()) return;
		// An array whose first element is a string is a block. Recursion continues into it, so
		// nested blocks are visited after the block that holds them.
		if (json.get(0).isString()) visitor.accept(json);
		for (JsonObject element : json.elements()) visitBlocks(element, visitor);
	}
}

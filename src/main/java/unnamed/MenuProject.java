package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * A Scratch 3.0 project (.sb3 archive). Its extensions are not saved in the
 * project: Scratch 3.0 loads them anew. The robot menus of its blocks, the
 * "edbot" fields of blocks whose opcode starts with "edbot" and the model id
 * (as in "edbotmini_say"), name the robots.
 */
public final class MenuProject extends SettingsStore {

	/**
	 * @throws IOException when the source is not a Scratch 3.0 project
	 */
	public MenuProject(String source) throws IOException {
		if (!source.toLowerCase().endsWith(".sb3")) throw new IOException("Not a Scratch 3.0 project: " + source);
		setSource(source);
	}

	@Override
	@SneakyThrows
	public final void setSource(String source) {
		this.source = source;
		project = readProject(source);
		settings.clear();
		for (JsonObject block : robotBlocks()) {
			RobotModel model = RobotModel.forId(block.get("opcode").asString().replaceFirst("^edbot([a-z]+)_.*", "$1"));
			if (model == null) continue;
			if (settings.get(model) == null) {
				ModelSettings entry = new ModelSettings(model);
				entry.port = ModelSettings.loadPort(model);
				settings.put(model, entry);
			}
			settings.get(model).addRobot(block.get("fields").get("edbot").get(0).asString());
		}
	}

	/**
	 * Renames the robots in the blocks' robot menus.
	 */
	@Override
	public final void update(Map<RobotModel, ModelSettings> settings, Map<String, String> words) {
		for (JsonObject block : robotBlocks()) {
			JsonObject field = block.get("fields").get("edbot");
			String name = words.get(field.get(0).asString());
			if (name == null) name = words.get("/*/");
			if (name != null) field.set(0, name);
		}
	}

	private List<JsonObject> robotBlocks() {
		List<JsonObject> blocks = new ArrayList<>();
		if (project.get("targets") == null) return blocks;
		for (JsonObject target : project.get("targets").elements()) {
			if (target.get("blocks") == null) continue;
			for (JsonObject block : target.get("blocks").fields().values()) {
				if (block.get("opcode") != null && block.get("opcode").asString().startsWith("edbot")
						&& block.get("fields") != null && block.get("fields").get("edbot") != null) blocks.add(block);
			}
		}
		return blocks;
	}
}

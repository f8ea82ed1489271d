package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * A Scratch 2.0 project (.sb2 archive): its robot extensions are saved in the
 * project, and its blocks name the robots.
 */
public final class ExtensionProject extends SettingsStore {

	/**
	 * @throws IOException when the source is not a Scratch 2.0 project
	 */
	public ExtensionProject(String source) throws IOException {
		if (!source.toLowerCase().endsWith(".sb2")) throw new IOException("Not a Scratch 2.0 project: " + source);
		setSource(source);
	}

	@Override
	@SneakyThrows
	public final void setSource(String source) {
		this.source = source;
		project = readProject(source);
		settings.clear();

		// the robot extensions saved in the project
		for (JsonObject extension : savedExtensions().elements()) {
			RobotModel model = modelNamed(extension.get("extensionName").asString());
			if (model == null) continue;
			ModelSettings entry = new ModelSettings(model);
			entry.port = extension.get("extensionPort") != null ? extension.get("extensionPort").asInt() : ModelSettings.loadPort(model);
			settings.put(model, entry);
		}

		// the robots that the blocks name
		forEachBlock(project, block -> {
			String opcode = block.get(0).asString();
			for (ModelSettings entry : settings.values()) {
				String name = entry.model.displayName;
				if ((opcode.startsWith(name + "\037") || opcode.startsWith(name + ".")) && block.elements().size() > 1 && block.get(1).isString()) {
					entry.addRobot(block.get(1).asString());
				}
			}
		});
	}

	/**
	 * Replaces the saved robot extensions with those of the given settings,
	 * and renames the robots in the blocks.
	 */
	@Override
	@SneakyThrows
	public final void update(Map<RobotModel, ModelSettings> settings, Map<String, String> words) {
		JsonObject extensions = JsonObject.newArray();
		for (JsonObject extension : savedExtensions().elements()) {
			if (modelNamed(extension.get("extensionName").asString()) == null) extensions.add(extension);
		}
		for (ModelSettings entry : settings.values()) {
			extensions.add(ScratchExtension.forModel(entry.model).describe(entry));
		}
		project.get("info").put("savedExtensions", extensions);

		List<ScratchExtension> robotExtensions = new ArrayList<>();
		for (RobotModel model : RobotModel.getAll()) {
			if (ScratchExtension.forModel(model) != null) robotExtensions.add(ScratchExtension.forModel(model));
		}
		forEachBlock(project, block -> {
			for (ScratchExtension extension : robotExtensions) extension.rewriteBlock(block, words);
		});
	}

	private JsonObject savedExtensions() {
		if (project.get("info") == null) project.put("info", JsonObject.create());
		JsonObject extensions = project.get("info").get("savedExtensions");
		return extensions != null ? extensions : JsonObject.newArray();
	}

	private static RobotModel modelNamed(String extensionName) {
		for (RobotModel model : RobotModel.getAll()) {
			if (model.displayName.equals(extensionName)) return model;
		}
		return null;
	}
}

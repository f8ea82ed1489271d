package unnamed;

import java.io.IOException;
import java.util.Map;

/**
 * The Scratch 2.0 extension of a robot model: its block specification, and
 * the rewriting of its blocks in saved projects.
 */
public abstract class ScratchExtension {

	/**
	 * The motions that the extension's blocks offer, or null for a model without motions.
	 */
	public abstract MotionFile getMotions() throws IOException;

	/**
	 * The extension descriptor that Scratch 2.0 loads: name, port, menus and block specs.
	 */
	public abstract JsonObject describe(ModelSettings settings) throws IOException;

	/**
	 * Brings a saved block (an array: opcode, robot name, arguments) up to date,
	 * renaming its robot as the map says; a default entry renames any robot.
	 */
	public abstract void rewriteBlock(JsonObject block, Map<String, String> robotNames);

	/**
	 * A new instance is made per call. Unknown models give null, which generateSamples skips and
	 * ScratchPlugin.forModel rejects.
	 */
	public static ScratchExtension forModel(RobotModel model) {
		switch (model.modelId) {
			case "mini": return new EdbotMiniExtension();
			case "dream": return new EdbotExtension();
			case "play": return new EdbotPlayExtension();
			default: return null;
		}
	}
}

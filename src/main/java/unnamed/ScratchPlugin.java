/*
 * Serves the Scratch helper requests of one robot model on the port saved for that model, and
 * describes itself to the web server as a service with one root path. Instances come only from
 * forModel, which refuses a model that has no Scratch extension. For each request, handle builds a
 * new handler chosen by model id and lets it parse the web context. A PathException becomes a
 * "_problem" text reply and a warning in the log.
 */
package unnamed;

import com.altavan.edbot.WebContext;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/**
 * The Scratch 2.0 offline helper of one robot model, on the model's own port.
 * Hands each request to the model's handler.
 */
public final class ScratchPlugin extends ApiServlet implements ServiceDescriptor {

	private static final Logger log = Logger.getLogger("appLogger");
	private static final Logger msg = Logger.getLogger("msgLogger");

	private RobotModel model;
	private String pluginId;
	private String displayName;
	private int port;
	private List<String> paths;

	@Override public final String getName() { return pluginId; }
	@Override public final String getId() { return displayName; }
	@Override public final int getPort() { return port; }
	@Override public final List<String> getPaths() { return paths; }

	//--------------------------------------------------------------------------

	private ScratchPlugin(RobotModel model) {
		this.model = model;
		// The port is read from the model's settings once, when the plugin is built.
		port = ModelSettings.loadPort(model);

		pluginId = "scratch-" + model.modelId;
		displayName = model.displayName + " Scratch Plugin";
		paths = new ArrayList<>();
		paths.add("/");
	}

	public static ScratchPlugin forModel(RobotModel model) throws ServletException {
		if (ScratchExtension.forModel(model) == null) {
			throw new ServletException("No Scratch helper for " + model.displayName);
		}
		return new ScratchPlugin(model);
	}

	@Override
	public final void handle(WebContext context) {
		Request handler;
		// A new handler is made for each request, so no handler state carries over from one
		// request to the next. Any id other than mini or dream goes to EdbotPlayHandler.
		switch (model.modelId) {
			case "mini": handler = new EdbotRequestHandler(); break;
			case "dream": handler = new DreamHandler(); break;
			default: handler = new EdbotPlayHandler();
		}
		try {
			handler.parse(context);
		} catch (Exception e) {
			// the handlers throw PathException without declaring it
			if (!(e instanceof PathException)) throw e;
			String message = messageChain((PathException) e);
			Request.writeText(context, "_problem " + message + "\n");
			log.warn(message);
		}
	}
}

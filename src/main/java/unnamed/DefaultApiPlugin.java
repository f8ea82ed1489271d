/*
 * Serves the /api path by giving each request a new ApiHandler, so the token and context it keeps
 * are never shared between requests. A PathException from parsing becomes a JSON error envelope
 * and a log warning; any other exception propagates.
 */
package unnamed;

import com.altavan.edbot.WebContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The default API plugin service. Handles API requests for the standard APIs.
 */

public final class DefaultApiPlugin extends ApiServlet implements ServiceDescriptor {

	private static final Logger log = Logger.getLogger("appLogger");
	private static final Logger msg = Logger.getLogger("msgLogger");
	
	private String pluginId;
	private String displayName;
	private int port;
	private List<String> paths;
	
	@Override public final String getName() { return pluginId; }
	@Override public final String getId() { return displayName; }
	@Override public final int getPort() { return port; }
	@Override public final List<String> getPaths() { return paths; }

	//--------------------------------------------------------------------------
	
	public DefaultApiPlugin(int port) {
		this.port = port;
		
		pluginId = "default";
		displayName = "Edbot API Plugin";
		paths = new ArrayList<>();
		paths.add("/api");
	}
	
	/**
	 * Leaves the id, name and paths null and the port 0.
	 */
	public DefaultApiPlugin() {
	}
	
	@Override
	public final void handle(WebContext context) {
		ApiHandler handler = new ApiHandler();
		try {
			handler.parse(context);
		} catch (Exception e) {
			// parse() throws PathException without declaring it
			if (!(e instanceof PathException)) throw e;
			String message = messageChain((PathException) e);
			handler.respond(context, ApiHandler.errorEnvelope(message));
			log.warn(message);
		}
	}
}

/*
 * Describes the reporter WebSocket endpoint to the server: the descriptor getters report the port
 * given to the constructor and the single path /api/reporter, and configure sets up the factory
 * used for each connection.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Servlet that opens WebSocket connections for the API reporter. Each
 * connection is handled by a new {@link WebClient}.
 */

@SuppressWarnings("serial")
public final class ReporterSocketServlet extends WebSocketServlet implements ServiceDescriptor {
	
	/**
	 * Uses the same plugin id, "default", as the API plugin; the display name and path tell them
	 * apart.
	 */
	public ReporterSocketServlet(int port) {
		this.port = port;
		
		pluginId = "default";
		displayName = "Edbot API Reporter Plugin";
		paths = new ArrayList<>();
		paths.add("/api/reporter");
	}
	
	@Override public final String getName() { return pluginId; }
	@Override public final String getId() { return displayName; }
	@Override public final int getPort() { return port; }
	@Override public final List<String> getPaths() { return paths; }

	private String pluginId;
	private String displayName;
	private int port;
	private List<String> paths;

	//--------------------------------------------------------------------------
	
	public ReporterSocketServlet() {
	}
	
	/**
	 * An idle timeout of zero keeps a quiet reporter connection open however long it stays idle.
	 */
	public final void configure(WebSocketServletFactory factory) {
		// no idle timeout
		factory.getPolicy().setIdleTimeout(0L);
		factory.register(WebClient.class);
	}
}

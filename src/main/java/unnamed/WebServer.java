/*
 * Configures an embedded Jetty server and runs it on its own thread. The constructor sets up a
 * default connector, a servlet context that serves the www folder under the home directory, and a
 * /coding context that serves a directory listing from a configurable root, with aliases allowed
 * only when they resolve inside that root. addService() adds a named connector for each new port
 * and mounts a service servlet at each of its paths, tied to that connector and wrapped in a CORS
 * filter. start() launches run(), which wraps all contexts in gzip compression and blocks until
 * the server stops.
 */
package unnamed;

import com.altavan.edbot.Main;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.servlets.gzip.GzipHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public final class WebServer implements Runnable {
	private static final Logger appLog = Logger.getLogger("appLogger");
	private static final Logger msgLog = Logger.getLogger("msgLogger");
	private String webRoot;
	private Server server;
	private ContextHandlerCollection handlers;
	/**
	 * Ports that already have a connector, so a service on an existing port does not open a second
	 * one.
	 */
	private List<Integer> ports = new ArrayList<Integer>();
	/**
	 * Set by start(); volatile so that stop() sees it from another thread.
	 */
	private volatile Thread thread;

	public WebServer(int port) {
		server = new Server(new QueuedThreadPool());

		// Default
		ServerConnector conn = new ServerConnector(server);
		conn.setPort(port);
		conn.setName("default");
		server.addConnector(conn);
		ports.add(port);

		char sep = File.separatorChar;
		// With the home setting unset, the web root is the current directory plus www, for example
		// ./www on Unix.
		webRoot = Main.environment.getString("edbot.home", ".") + sep + "www";
		// DefaultServlet serves static files from the context's resource base, and the stylesheet
		// parameter styles the pages it generates.
		ServletHolder servletHolder = new ServletHolder("default", DefaultServlet.class);
		Map<String, String> initMap = new HashMap<>();
		initMap.put("stylesheet", webRoot + sep + "css" + sep + "jetty.css");
		servletHolder.setInitParameters(initMap);

		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(servletHolder,"/");
		context.setContextPath("/");
		context.setResourceBase(webRoot);

		// Coding
		String codingRoot = Main.environment.getString("edbot.coding", webRoot);
		ResourceHandler resourceHandler = new ResourceHandler();
		resourceHandler.setResourceBase(codingRoot);
		resourceHandler.setDirectoriesListed(true);
		resourceHandler.setStylesheet(webRoot + sep + "css" + sep + "jetty.css");
		ContextHandler codingServer = new ContextHandler("/coding");
		// Jetty refuses aliased resources such as symlinks unless a check allows them; this check
		// allows only targets inside the coding root.
		codingServer.addAliasCheck(new WithinBaseAliasCheck(codingRoot));
		codingServer.setHandler(resourceHandler);

		handlers = new ContextHandlerCollection();
		handlers.addHandler(context);
		handlers.addHandler(codingServer);
	}

	/**
	 * Connectors and contexts added here join the handler collection that run() installs on the
	 * server.
	 */
	public final void addService(ServiceDescriptor description) {
		appLog.info("Adding " + description.getId());

		if (!ports.contains(description.getPort())) {
			ServerConnector conn = new ServerConnector(server);
			conn.setPort(description.getPort());
			conn.setName(description.getName());
			server.addConnector(conn);
			ports.add(description.getPort());
		}
		
		// A single holder is shared by all of the service's paths, so the same servlet object
		// answers each of them.
		ServletHolder servletHolder = new ServletHolder(description.getId(), (Servlet)description);
		for (String path : description.getPaths()) {
			ServletContextHandler context = new ServletContextHandler();
			context.addServlet(servletHolder, "/*");
			context.setContextPath(path);
			// The @name virtual host ties this context to the connector that carries the service's
			// name.
			context.setVirtualHosts(new String[]{"@" + description.getName()});

			// Add CORS filter to this context
			FilterHolder filterHolder = new FilterHolder(CrossOriginFilter.class);
			// Preflight OPTIONS requests are answered by the filter and are not passed on to the
			// servlet.
			filterHolder.setInitParameter("chainPreflight", "false");
			filterHolder.setInitParameter("allowedMethods", "GET,PUT,POST,DELETE,OPTIONS,HEAD");
			filterHolder.setInitParameter("allowedHeaders", "X-Requested-With,Content-Type,Accept,Origin,X-Edbot-Auth");
			// Applied only to direct requests, not to forwards or includes.
			context.addFilter(filterHolder, "/*", EnumSet.of(DispatcherType.REQUEST));
			
			handlers.addHandler(context);
		}
	}

	/**
	 * The synchronized check on thread means repeated calls start only one server thread.
	 */
	public final synchronized void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.setName("Web Server");
			thread.start();
		}
	}

	/**
	 * Stopping the server makes server.join() in run() return, and thread.join() then waits for
	 * run()'s cleanup to finish.
	 */
	public final void stop() {
		try {
			server.stop();
			if (thread != null) {
				thread.join();
			}
		} catch (Exception e) {
			appLog.error("Problem stopping Web server", e);
		}
  }

	@Override
	public final void run() {
		MDC.put("prefix", "Web Server: ");
		try {
			GzipHandler gzipHandler = new GzipHandler();
			// Responses under 256 bytes are sent uncompressed, and responses to POST are
			// compressed as well.
			gzipHandler.setMinGzipSize(256);
			gzipHandler.addIncludedMethods("POST");
			gzipHandler.setHandler(handlers);

			server.setHandler(gzipHandler);

			server.start();
			// Blocks this thread until the server stops.
			server.join();
		} catch (Exception e) {
			// A port clash arrives as a BindException cause and gets its own user message.
			if (e.getCause() != null && e.getCause() instanceof BindException) {
				msgLog.error("The Web service unexpectedly stopped - is the port in use?");
			} else {
				msgLog.error("The Web service unexpectedly stopped");
			}
			appLog.error("Server unexpectedly stopped", e);
		} finally {
			// Stops the server even after a failed start, so any connectors that did open are
			// released.
			if (server != null) {
				try {
					server.stop();
				} catch (Exception e) {
					appLog.error("Problem stopping Web server", e);
				}
			}
		}
	}
}

/*
 * Handles one API request: parse requires the X-Edbot-Auth header, finds the public method named
 * api_ plus the first path segment by reflection, and invokes it. Each api_ method writes a JSON
 * envelope of schema and status, plus data where it has some. The robot-control methods first call
 * authorize, which checks the path length, the robot name, whether the caller may reach it over
 * the network and the owner's token, then pass a fixed request code and this handler to the
 * robot's handleRequest. The method cache and the list of running port forwarders are static, so
 * they are shared by every handler instance.
 */
package unnamed;

import com.altavan.edbot.WebContext;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

/**
 * Request handler for the API resource.
 */

public final class ApiHandler extends Request {
    
	private static final Logger log = Logger.getLogger("appLogger");
	private static final Logger msg = Logger.getLogger("msgLogger");
    
    //--------------------------------------------------------------------------
	
	private static final RobotServer robotServer = RobotServer.getInstance();
    
    //--------------------------------------------------------------------------
	
	private static Map<String, Method> methodCache = new ConcurrentHashMap<>();
    
    //--------------------------------------------------------------------------

	private String authToken;

	/**
	 * Kept so authorize can read the caller's remote address after parse has returned.
	 */
	private WebContext webContext;
	
	//--------------------------------------------------------------------------

    /**
     * Processes an api request. Dynamically invokes the api_&lt;name&gt; method
     * for the request path.
     */

	@Override
	@SneakyThrows
	public final void parse(WebContext context) {
		// Runs the base class parsing first; the path and segments used below come from the base
		// class.
		super.parse(context);
		webContext = context;

        log.info("Got a request: " + this);

		// Only the header's presence is checked here; authorize later compares it with the robot
		// owner's token.
		authToken = context.request.getHeader("X-Edbot-Auth");
		if (authToken == null) {
			throw new PathException("Missing X-Edbot-Auth header in request");
		}
		
		try {
			// A first segment of "motions" selects api_motions; a segment with no matching method
			// raises NoSuchMethodException and becomes an invalid-path error.
			Method method = findApiMethod("api_" + segment(0));
            // invoke wraps anything the api_ method throws, including a PathException from
            // authorize, in InvocationTargetException.
            method.invoke(this, webContext);
		} catch (NoSuchMethodException e) {
			// Invalid path
			throw new PathException("Invalid path " + super.path, e);
        } catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause == null) {
				throw new PathException(e.getMessage(), e);
			} else {
				// Rethrows with the cause's message and the cause's own cause, so a PathException
				// thrown inside an api_ method reaches the caller with its message unchanged.
				throw new PathException(cause.getMessage(), cause.getCause());
			}
		} catch (IllegalAccessException e) {
			// Internal error
			throw new PathException("Unable to call API method", e);
		}
	}
	
	//--------------------------------------------------------------------------
    
	@SneakyThrows
	public final void respond(WebContext client, JsonObject response) {
		// The Expires and Cache-Control headers ask clients not to reuse a cached reply.
		HttpServletResponse out = client.response;
		out.setHeader("Expires", "0");
		out.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		out.setContentType("application/json; charset=UTF-8");
		out.setCharacterEncoding("UTF-8");
		out.getWriter().write(response.toString());
	}
	
	//--------------------------------------------------------------------------
	
	public final void api_motions(WebContext client) throws PathException {
		// Needs a second segment naming the robot.
		if (segments.size() < 2) {
			// Invalid path
			throw new PathException("Invalid path " + super.path);
		}
		String robotId = segment(1);
		Robot robot = robotServer.robots.get(robotId);
		if (robot == null) {
			// An unknown robot gets an error envelope here, whereas authorize throws a
			// PathException for the same case.
			respond(client, errorEnvelope("Unknown robot in path " + super.path));
			return;
		}
		if (!robot.getModel().hasMotions()) {
			respond(client, wrapError(JsonObject.nullValue(), "Motions not supported"));
			return;
		}
		respond(client, wrapSuccess(robot.getMotionFile().getData()));
	}
	
	//--------------------------------------------------------------------------

	public final void api_def_motions(WebContext client) throws PathException {
		if (segments.size() < 2) {
			// Invalid path
			throw new PathException("Invalid path " + super.path);
		}
		String modelKey = segment(1);
		if (modelKey != null) {
			// A model key of "edbot" is looked up as "mini".
			if (modelKey.equals("edbot")) {
				modelKey = "mini";
			}
		}
		RobotModel model = RobotModel.forId(modelKey);
		if (model == null) {
			respond(client, errorEnvelope("Invalid model key"));
			return;
		} else {
			if (!model.hasMotions()) {
                respond(client, wrapError(JsonObject.nullValue(), "Motions not supported"));
				return;
            }
		}
		respond(client, wrapSuccess(model.createMotionFile().getData()));
	}

    //--------------------------------------------------------------------------
	
	public final void api_remote_servers(WebContext client) {
		
		final JsonObject addresses = JsonObject.newArray();
		final List<RemoteServer> remotes = RemoteServer.getInstances();
		
		// Stops every forwarder from the previous call first: running is cleared, closing the
		// server socket ends its accept, and join waits for the thread, which frees the local
		// ports before they are reused.
		for (Iterator<PortForwarder> i = proxies.iterator(); i.hasNext(); ) {
			PortForwarder forwarder = i.next();
			forwarder.running = false;
			try { forwarder.serverSocket.close(); forwarder.join();
			} catch (Exception e) { /* quietly ignore */ }
		}
		proxies.clear();
		
		// Ports are assigned in list order starting at 54260, so three remotes get 54260, 54261
		// and 54262.
		int localPort = 54260;
		
        PortForwarder pf;
		for (Iterator<RemoteServer> i = remotes.iterator(); i.hasNext(); ) {
			RemoteServer remote = i.next();
			InetSocketAddress server = remote.address;
			try {
				pf = new PortForwarder(server, localPort);
				pf.start();
				proxies.add(pf);
				addresses.add(JsonObject.create()
					.put("host", "127.0.0.1").put("port", localPort)
				);
			} catch (IOException e) {
				log.warn("Failed to start local proxy on port " + localPort);
			}
			// The port advances even after a failure, so a remote keeps its position: if the
			// second of three fails, the reply lists 54260 and 54262.
			localPort++;
		}
		respond(client, wrapSuccess(addresses));
	}
    
    //--------------------------------------------------------------------------

	public final void api_servo_mode(WebContext client) {
		// Each control method needs a minimum path size and passes a fixed request code; the
		// success envelope is sent only if handleRequest returns without throwing.
		authorize(4).handleRequest(1, this);
		respond(client, successEnvelope());
	}
	
	public final void api_servo_torque(WebContext client) {
		authorize(4).handleRequest(2, this);
		respond(client, successEnvelope());
	}
	
	public final void api_servo_led(WebContext client) {
		authorize(4).handleRequest(3, this);
		respond(client, successEnvelope());
	}

	public final void api_servo_speed(WebContext client) {
		authorize(4).handleRequest(4, this);
		respond(client, successEnvelope());
	}

	public final void api_servo_position(WebContext client) {
		authorize(4).handleRequest(5, this);
		respond(client, successEnvelope());
	}
	
	public final void api_servo_pid(WebContext client) {
		// PID and combined requests need at least six path segments, two more than the other servo
		// requests.
		authorize(6).handleRequest(6, this);
		respond(client, successEnvelope());
	}

	public final void api_servo_combined(WebContext client) {
		authorize(6).handleRequest(7, this);
		respond(client, successEnvelope());
	}
	
	public final void api_motion(WebContext client) {
		// Motion, speech and buzzer requests need at least three path segments.
		authorize(3).handleRequest(8, this);
		respond(client, successEnvelope());
	}

	public final void api_say(WebContext client) {
		authorize(3).handleRequest(9, this);
		respond(client, successEnvelope());
	}
	
	public final void api_buzzer(WebContext client) {
		authorize(3).handleRequest(10, this);
		respond(client, successEnvelope());
	}
	
	public final void api_reset(WebContext client) {
		// Reset needs only the two segments of the API name and robot name.
		authorize(2).handleRequest(11, this);
		respond(client, successEnvelope());
	}
	
	public final void api_options(WebContext client) {
		authorize(4).handleRequest(12, this);
		respond(client, successEnvelope());
	}
    
	public final void api_custom(WebContext client) {
		authorize(4).handleRequest(13, this);
		respond(client, successEnvelope());
	}
	
    //--------------------------------------------------------------------------
	
	private static JsonObject wrapSuccess(JsonObject data) {
		JsonObject status = JsonObject.create()
			.put("success", true)
			.put("message", "OK");
		JsonObject envelope = JsonObject.create()
			.put("schema", schemaInfo())
			.put("status", status)
			.put("data", data);
		return envelope;
	}
	
	private static JsonObject successEnvelope() {
		JsonObject status = JsonObject.create()
			.put("success", true)
			.put("message", "OK");
		JsonObject envelope = JsonObject.create()
			.put("schema", schemaInfo())
			.put("status", status);
		return envelope;
	}

	/**
	 * Public because DefaultApiPlugin also builds error replies with it.
	 */
	public static JsonObject errorEnvelope(String message) {
		JsonObject status = JsonObject.create()
			.put("success", false)
			.put("message", message);
		JsonObject envelope = JsonObject.create()
			.put("schema", schemaInfo())
			.put("status", status);
		return envelope;
	}
	
	private static JsonObject wrapError(JsonObject data, String message) {
		JsonObject status = JsonObject.create()
			.put("success", false)
			.put("message", message);
		JsonObject envelope = JsonObject.create()
			.put("schema", schemaInfo())
			.put("status", status)
			.put("data", data);
		return envelope;
	}
	
	private static JsonObject schemaInfo() {
		// Every envelope carries this name with version 3.
		JsonObject scheme = JsonObject.create()
			.put("name", "Edbot API")
			.put("version", 3);
		return scheme;
	}
    
    //--------------------------------------------------------------------------
	
	/**
	 * Checks the path length, the caller's address and the auth token for the
	 * robot named in the path. Once authorized, a reference to the
	 * {@link Robot} object is returned.
	 */

	@SneakyThrows
	private Robot authorize(int minimumPathSize) {
		// For example, the servo requests pass 4, so a path of three segments is rejected before
		// any robot lookup.
		if (segments.size() < minimumPathSize) {
			// Invalid path
			throw new PathException("Invalid path " + super.path);
		}
		String name = segment(1);
		Robot robot = robotServer.robots.get(name);
		if (robot == null) {
			throw new PathException("Unknown robot in path " + super.path);
		}
		
		try {
			InetAddress caller = AddressFormatter.resolve(webContext.request.getRemoteAddr());
			// Robots not marked broadcast accept only callers whose address AddressFormatter
			// reports as local.
			if (!robot.isBroadcast()) {
				if (!AddressFormatter.isLocal(caller)) {
					throw new PathException("Not available on network");
				}
			}
		} catch (UnknownHostException e) {
			throw new PathException("Remote address error", e);
		}

		// Robots marked bypass skip the token check; otherwise the header token must equal the
		// owner's token.
		if (!robot.isBypass()) {
			User owner = robot.getUser();
			if (!owner.token.equals(authToken)) {
				throw new PathException("Not the active user for " + robot.getName());
			}
		}
		
		// The busy parameter is copied to the base class only when present, so an earlier value is
		// not cleared.
		String busyId = getParameter("busy");
		if (busyId != null) {
			super.busy = busyId;
		}

		return robot;
	}
	
	//--------------------------------------------------------------------------
	
	/**
	 * Gets the named method from this class, or the cached method for an
	 * earlier call.
	 */
	
	private synchronized Method findApiMethod(String name) throws NoSuchMethodException {
		Method method = methodCache.get(name);
		if (method == null) {
			// getMethod finds public methods only, so each api_ method must stay public and take a
			// single WebContext.
			method = this.getClass().getMethod(name, WebContext.class);
			methodCache.put(name, method);
		}
		return method;
	}

    //--------------------------------------------------------------------------
	
	/**
	 * Local proxies started for the remote servers.
	 */
	
	private static List<PortForwarder> proxies = new ArrayList<>();
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altavan.edbot.WebContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import edbot.stubs.RobotStandIn;

/** The web server as Main.startWebServer builds it, with a Mini robot on a stand-in. */
class WebServerTest {

	/**
	 * A single client serves both the HTTP calls and the websockets.
	 */
	static final HttpClient http = HttpClient.newHttpClient();
	static RobotStandIn standIn;
	static Robot robot;
	static int port;

	@BeforeAll
	static void start(@TempDir Path dir) throws Exception {
		TestSupport.environment(dir);
		port = TestSupport.freePort();
		// The server's port is set before the services are built with it.
		TestSupport.server().port = port;
		standIn = new RobotStandIn("mini", 0);
		standIn.start();
		// Short motions let the motion test complete well within its wait.
		standIn.motionMillis = 100;
		robot = TestSupport.robot("mini", "bob", standIn);
		WebServer server = new WebServer(port);
		server.addService(new ReporterSocketServlet(port));
		server.addService(new DefaultApiPlugin(port));
		server.start();
		// Polls until a TCP connection is accepted, so later requests do not fail while the server
		// is still coming up.
		TestSupport.await("the web server", 10000, () -> {
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		robot.connect();
		robot.getPoller().connect();
		// The first OK shows that the robot is connected and the user's token is accepted; any
		// exception counts as not ready yet.
		TestSupport.await("the robot's servos", 10000, () -> {
			try {
				return message(api("servo_led/bob/1/0", robot.getUser().token)).equals("OK");
			} catch (Exception e) {
				return false;
			}
		});
	}

	static JsonObject api(String path, String token) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/" + path));
		// The auth header is left out when token is null, so the missing-header refusal can be
		// tested.
		if (token != null) request.header("X-Edbot-Auth", token);
		return JsonObject.parse(http.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	static String message(JsonObject envelope) {
		// Every reply is an envelope whose schema name is checked before its status message is
		// returned.
		assertEquals("Edbot API", envelope.get("schema").get("name").asString());
		return envelope.get("status").get("message").asString();
	}

	@Test
	void commandReachesTheRobot() throws Exception {
		String token = robot.getUser().token;
		assertEquals("OK", message(api("servo_led/bob/1/3", token)));
		// SYNC_WRITE of LED (address 25) = 3 to servo 1
		TestSupport.await("the LED frame", 10000, () -> new java.util.ArrayList<>(standIn.frames).stream()
			.anyMatch(f -> RobotStandIn.hex(f).contains("83 19 00 01 00 01 03")));
		assertEquals("OK", message(api("motion/bob/8?busy=m1", token)));
		TestSupport.await("the busy id at completion", 10000, () -> robot.getAttribute("motionComplete") != null
			&& "m1".equals(robot.getAttribute("motionComplete").value.asString()));
	}

	@Test
	void authorizeRefuses() throws Exception {
		String token = robot.getUser().token;
		// The refusals in turn: no header, a path one segment short, an unknown robot, and a token
		// that is not the active user's.
		assertEquals("Missing X-Edbot-Auth header in request", message(api("servo_led/bob/1/3", null)));
		assertEquals("Invalid path /servo_led/bob/1", message(api("servo_led/bob/1", token)));
		assertEquals("Unknown robot in path /servo_led/alf/1/3", message(api("servo_led/alf/1/3", token)));
		assertEquals("Not the active user for bob", message(api("servo_led/bob/1/3", "nobody")));
		// Bypass lets any token through; it is set back so later tests see the usual check.
		robot.setBypass(true);
		assertEquals("OK", message(api("servo_led/bob/1/3", "nobody")));
		robot.setBypass(false);
		// a caller on another machine, straight to the handler
		robot.setBroadcast(false);
		assertEquals("Not available on network", message(fromNetwork("/api/servo_led/bob/1/3", token)));
		// Broadcast is turned back on, and the same remote call then succeeds.
		robot.setBroadcast(true);
		assertEquals("OK", message(fromNetwork("/api/servo_led/bob/1/3", token)));
	}

	static JsonObject fromNetwork(String uri, String token) {
		StringWriter body = new StringWriter();
		// Both proxies answer any method by its name from this map: getHeader returns the token
		// for every header asked, and getWriter collects the reply body.
		Map<String, Object> answers = Map.of("getRemoteAddr", "198.51.100.7", "getHeader", token, "getContextPath", "/api",
			"getRequestURI", uri, "getParameterMap", Map.of(), "getWriter", new PrintWriter(body, true));
		Object request = Proxy.newProxyInstance(WebServerTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(proxy, method, args) -> answers.get(method.getName()));
		Object response = Proxy.newProxyInstance(WebServerTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
			(proxy, method, args) -> answers.get(method.getName()));
		// The handler is called directly, without the server, so the non-local remote address
		// reaches it.
		new DefaultApiPlugin().handle(new WebContext((HttpServletRequest) request, (HttpServletResponse) response));
		return JsonObject.parse(body.toString());
	}

	@Test
	void reporterInitialisesAndBroadcasts() throws Exception {
		// These paths get a close with the code as the only message, which onClose records.
		assertEquals("4001", reporter("alice/Test").get(0));
		assertEquals("4002", reporter("alice/Test/2").get(0));
		List<String> messages = new CopyOnWriteArrayList<>();
		WebSocket socket = connect("alice/Test/3", messages);
		// Three messages are expected: the initial state, one naming the user, and the
		// initComplete marker.
		TestSupport.await("initComplete", 10000, () -> messages.size() >= 3);
		JsonObject init = JsonObject.parse(messages.get(0));
		assertEquals(false, init.get("initComplete").asBoolean());
		assertTrue(init.get("server").get("version") != null && init.get("robots").get("bob") != null);
		String user = init.get("user").asString();
		assertTrue(user.startsWith("Test <alice@"));
		assertTrue(messages.get(1).contains(user) && messages.get(2).equals("{\"initComplete\":true}"));

		// the robot pane's user list follows the clients; choosing one broadcasts it
		TestSupport.startFx();
		// A one-element array lets the FX lambda hand the pane back to this thread.
		RobotStatusPane[] pane = new RobotStatusPane[1];
		TestSupport.onFx(() -> pane[0] = new RobotStatusPane(robot, false));
		@SuppressWarnings("unchecked")
		ComboBox<WebClient> users = (ComboBox<WebClient>) pane[0].getGraphic().lookup(".combo-box");
		// The list follows the clients asynchronously, so the test waits for the new client to
		// appear.
		TestSupport.await("the client in the list", 10000, () -> users.getItems().stream().anyMatch(c -> c.user.describe().equals(user)));
		TestSupport.onFx(() -> users.getSelectionModel().select(
			users.getItems().stream().filter(c -> c.user.describe().equals(user)).findFirst().get()));
		TestSupport.await("the active user broadcast", 10000, () -> messages.contains(
			"{\"robots\":{\"bob\":{\"activeUser\":\"" + user + "\"}}}"));
		// the selection cleared: no error in the listener, and the chosen user stays active
		List<Throwable> errors = new CopyOnWriteArrayList<>();
		TestSupport.onFx(() -> {
			Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
			// The FX thread's handler is swapped for the clearSelection call, so an exception
			// thrown by the listener is caught in errors, and the old handler is then put back.
			Thread.currentThread().setUncaughtExceptionHandler((t, e) -> errors.add(e));
			users.getSelectionModel().clearSelection();
			Thread.currentThread().setUncaughtExceptionHandler(handler);
		});
		assertEquals(List.of(), errors);
		// The init message's auth token still works because its user stays active after the
		// selection is cleared.
		assertEquals("OK", message(api("servo_led/bob/1/3", init.get("auth").asString())));
		// Closing the socket removes its client from the pane's list.
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		TestSupport.await("the client gone from the list", 10000, () -> users.getItems().stream().noneMatch(c -> c.user.describe().equals(user)));
	}

	@Test
	void usersParseAndOrder() {
		// Users parse from "name <user@host:port>"; one is local when its host is this machine's
		// host name.
		User remote = User.parse("Ann <ann@pc2.example:5000>");
		User local = User.parse("Scratch 2.0 <tester@" + AddressFormatter.localHostName() + ":0>");
		User other = User.parse("Test <alice@" + AddressFormatter.localHostName() + ":40000>");
		assertFalse(remote.local);
		assertTrue(local.local);
		assertEquals(0, local.compareTo(local));
		// compareTo must be antisymmetric, and local users must sort before remote ones.
		assertEquals(-Integer.signum(local.compareTo(other)), Integer.signum(other.compareTo(local)));
		assertTrue(local.compareTo(remote) < 0 && remote.compareTo(local) > 0);
	}

	static WebSocket connect(String path, List<String> messages) {
		return http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + "/api/reporter/" + path), new WebSocket.Listener() {
			@Override
			public CompletionStage<?> onText(WebSocket socket, CharSequence text, boolean last) {
				messages.add(text.toString());
				// The default onText requests the next message; without that call, no later
				// messages would arrive.
				return WebSocket.Listener.super.onText(socket, text, last);
			}

			@Override
			public CompletionStage<?> onClose(WebSocket socket, int code, String reason) {
				messages.add(String.valueOf(code));
				return null;
			}
		}).join();
	}

	static List<String> reporter(String path) throws InterruptedException {
		List<String> messages = new CopyOnWriteArrayList<>();
		connect(path, messages);
		// A refused path gets only a close, so its first message is the close code.
		TestSupport.await("the close", 10000, () -> !messages.isEmpty());
		return messages;
	}
}

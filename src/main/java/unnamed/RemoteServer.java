package unnamed;

import com.altavan.edbot.Main;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.Node;

import org.apache.log4j.Logger;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/// <summary>
/// A web socket client for remote hosts that control robots.
/// </summary>

public final class RemoteServer
	extends WebSocketClient

{
	private static final Logger appLog = Logger.getLogger("appLogger");
	private static final Logger msgLog = Logger.getLogger("msgLogger");

	/// <summary>
	/// All the robots controlled by this host.
	/// </summary>

	public Map<String, Robot> robots = new TreeMap<String, Robot>();

	/// <summary>
	/// Address of the server we connect to.
	/// </summary>

	public InetSocketAddress address;

	/// <summary>
	/// Authentication token received from the host.
	/// </summary>

	private String authToken;

	/// <summary>
	/// All the instances of this class.
	/// </summary>

	private static Map<InetSocketAddress, RemoteServer> instances = new ConcurrentHashMap<InetSocketAddress, RemoteServer>();

	/// <summary>
	/// Instantates a new instance of this class.
	/// </summary>

	private RemoteServer(InetSocketAddress address, String clientName)
	{
		// buildUri gives null when the address cannot form a URI, and that null is passed on here
		// unchecked.
		super(buildUri(address, clientName), new Draft_17());
		this.address = address;

		// The connection starts inside the constructor, before connectTo records this instance in
		// instances.
		this.connect();
	}

	/// <summary>
	/// Sends a request to the remote host.
	/// </summary>

	public final JsonObject request(List<String> apiPath, Map<String, ?> parameters)
	{
		// This changes the caller's list, so it must be mutable and not reused: ["motions", "bob"]
		// becomes ["api", "motions", "bob"], and a second call would add another "api".
		apiPath.add(0, "api");

		// HTTP requests go to the same host and port as the web socket.
		HttpRequest request = new HttpRequest("http", this.address.getHostName(), this.address.getPort(), apiPath, (Map<String, Object>) parameters);

		synchronized (request)
		{
			if (request.headers == null)
				request.headers = new HashMap<>();
		}

		// authToken stays null until a message carrying "auth" has arrived.
		request.headers.put("X-Edbot-Auth", this.authToken);

		String content;

		// Returns null when the request gives no content. A caller that chains gets on the result
		// must handle that null.
		return (content = request.get()) != null ? JsonObject.parse(content) : null;
	}

	/// <summary>
	/// Called when the received connects to the remote host.
	/// </summary>

	public final void onOpen(ServerHandshake handshake)
	{
		appLog.debug("Connected to server");
	}

	/// <summary>
	/// Called when we receive messages from the remote host.
	/// </summary>

	public final void onMessage(final String message)
	{
		appLog.trace("Client received message " + message);

		// All parsing, robot state and window changes for a message run on the FX application
		// thread.
		Platform.runLater(() ->
		{
			try
			{
				JsonObject json;

				// get the authentication token from the host

				JsonObject value;

				// The token is taken before the robots are handled, so motion requests made for
				// this same message already carry it.
				if ((value = (json = JsonObject.parse(message)).get("auth")) != null)
					this.authToken = value.asString();

				// update all the robots we control

				JsonObject robots;

				if ((robots = json.get("robots")) != null)
				{
					for (Map.Entry<String, JsonObject> entry : robots.fields().entrySet())
					{
						String name;
						Robot robot;
						JsonObject config = entry.getValue();

						// A robot this host already controls is only updated, never created again.
						if ((robot = this.robots.get(name = entry.getKey())) == null)
						{
							// skip robots without a model type

							if (config.get("model") != null)
							{
								JsonObject modelValue;

								if ((modelValue = config.get("model").get("type")) != null)
								{
									RobotModel model;

									if ((model = RobotModel.forVariant(modelValue.asString())) == null)
										appLog.warn("Unsupported robot model " + modelValue.asString());

									// instantiate and name this robot

									else
									{
										// robot names must be unique

										if (RobotRegistry.getRobots().get(name) != null)
										{
											// Names are checked across all hosts. A skipped robot
											// never enters this.robots, so its state fields are
											// ignored and every later message logs this again.
											msgLog.info("Ignoring robot with duplicate name " + name + "@" + AddressFormatter.format(this.address));
											appLog.info("Ignoring robot with duplicate name " + name + "@" + AddressFormatter.format(this.address));
										}
										else
										{
											robot = model.createRobot(true);
											robot.setName(name);
											robot.setProvider(this);

											// some robots have motions - fetch them from the host

											if (model.hasMotions())
											{
												List<String> parts;

												(parts = new ArrayList<String>()).add("motions");
												parts.add(name);

												JsonObject object;

												try
												{
													// A null response or a missing status field throws,
													// and the catch below handles it. The robot is still
													// added, just without motion data.
													if ((object = request(parts, null)).get("status").get("success").asBoolean())
														robot.setMotionData(object.get("data"));
												}
												catch (Exception e)
												{
													appLog.warn("Failed to get the motions of " + name + "@" + AddressFormatter.format(this.address), e);
												}
											}

											msgLog.info("Found robot " + robot.getName() + "@" + AddressFormatter.format(this.address));
											appLog.info("Found robot " + robot.getName() + "@" + AddressFormatter.format(this.address));

											// The map key is the name set above, so onClose and
											// later messages find the robot by that name.
											this.robots.put(robot.getName(), robot);

											// make the new device available

											RobotRegistry.refresh();
											ModelSettings.loadAll();

											MainWindow.getInstance().addRobot(robot, false);
											MainWindow.getInstance().setScratchMenusDisabled(false);

											MainWindow.getInstance().rebuildMonitorMenu();
										}
									}
								}
							}
						}

						// there needs to be an object at this point

						if (robot != null)
						{
							JsonObject field;

							if ((field = config.get("connected")) != null)
								robot.setReady(field.asBoolean());

							if ((field = config.get("enabled")) != null)
								robot.setRunning(field.asBoolean());

							// A JSON null turns bypass on. A string sets the user and leaves
							// bypass as it was.
							if ((field = config.get("activeUser")) != null)
							{
								if (field.isNull())
									robot.setBypass(true);

								else
									robot.setUser(User.parse(field.asString()));
							}

							// reporters - some robots have none

							if (((field = config.get("reporters")) != null) && !field.isNull())
								for (Map.Entry<String, JsonObject> sub : field.fields().entrySet())
									robot.putAttribute(new NamedValue(sub.getKey(), sub.getValue()));
						}
					}
				}
			}

			catch (Exception e)
			{
				// A failure drops the rest of this message, but robots handled earlier in it keep
				// their updates.
				appLog.warn("Ignoring message " + message, e);
			}
		});
	}

	/// <summary>
	/// Called when the receiver disconnects from the remote host.
	/// </summary>

	public final void onClose(int code, String reason, boolean remote)
	{
		// This runs on the client's thread. The FX task below removes the address from instances
		// first, so connectTo will accept it again.
		appLog.info("Disconnected by " + (remote ? "remote peer" : "us") + " [" + reason + "]");

		// removal and refresh must happen on the FX application thread

		Platform.runLater(() ->
		{
			// remove this host from the instances

			RemoteServer.instances.remove(this.address);

			// remove the widgets of any robots this host controls

			for (Robot robot : this.robots.values())
			{
				MainWindow window = MainWindow.getInstance();

				for (Iterator<Node> iterator = window.robotsPane.getChildren().iterator(); iterator.hasNext();)
				{
					Node node = iterator.next();
					RobotStatusPane widget;

					// Every child of robotsPane must be a RobotStatusPane, or this cast throws.
					// Only the first pane with a matching name is removed.
					if ((widget = (RobotStatusPane) node).robot.getName().equals(robot.getName()))
					{
						window.robotsPane.getChildren().remove(widget);
						// The list is changed outside the iterator, so stopping here keeps next()
						// from running on the modified list.
						break;
					}
				}
			}

			RobotRegistry.refresh();
			ModelSettings.loadAll();

			MainWindow.getInstance().rebuildMonitorMenu();

			// The Scratch menus are disabled only when no robot is left on any host.
			if (RobotRegistry.getRobots().size() <= 0)
				MainWindow.getInstance().setScratchMenusDisabled(true);

			MainWindow.getInstance().scan();
		});
	}

	/// <summary>
	/// Called when the client encounters an error.
	/// </summary>

	public final void onError(Exception error)
	{
		appLog.error("Web socket error", error);
	}

	/// <summary>
	/// Connects to the server at the given address unless already connected.
	/// </summary>

	public synchronized static void connectTo(InetSocketAddress address)
	{
		// don't allow duplicate servers

		if (RemoteServer.instances.get(address) != null)
			return;

		msgLog.info("Connecting to server " + AddressFormatter.format(address));
		appLog.info("Connecting to server " + AddressFormatter.format(address));

		RemoteServer server = new RemoteServer(address, "Scratch 2.0");

		// connectTo is synchronized, so concurrent callers cannot both pass the duplicate check
		// above for one address.
		RemoteServer.instances.put(address, server);
	}

	/// <summary>
	/// Gets the connections we keep.
	/// </summary>

	public static List<RemoteServer> getInstances()
	{
		// This returns a copy, so servers that close and remove themselves do not change a list
		// being looped over.
		return new ArrayList<RemoteServer>(RemoteServer.instances.values());
	}

	/// <summary>
	/// Disconnects all the clients.
	/// </summary>

	public static void closeAll()
	{
		for (RemoteServer server : RemoteServer.getInstances())
			server.close();
	}

	/// <summary>
	/// Builds the web socket URI for the server, or null if it is invalid.
	/// </summary>

	private static URI buildUri(InetSocketAddress address, String clientName)
	{
		URI uri = null;

		try
		{
			// The authority comes from the resolved address, whereas request() uses the host name.
			String authority = AddressFormatter.format(address.getAddress());
			// The user name falls back to "User" when edbot.user.name is unset. Both segments are
			// encoded separately, giving /api/reporter/<user>/<client>/3.
			String path = "/api/reporter/" + MemoryMap.encodePathSegment(Main.environment.getString("edbot.user.name", "User")) + "/" + MemoryMap.encodePathSegment(clientName) + "/3";

			uri = new URI("ws", null, authority, address.getPort(), path, null, null);
		}

		catch (URISyntaxException e)
		{
		}

		return uri;
	}
}

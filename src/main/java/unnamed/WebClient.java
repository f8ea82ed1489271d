/*
 * Models one web socket client and keeps a static registry of all clients. When a socket connects,
 * onWebSocketConnect checks the path, builds a User from it and from the remote address, registers
 * the client, sends it the robot list and then broadcasts the user list. onWebSocketClose
 * unregisters the client and broadcasts again. The clients map is the set used for broadcasts and
 * user lists; clientList mirrors it for the JavaFX UI and is changed only on the FX thread.
 * Internal clients, built from a User, are listed but never sent messages.
 */
package unnamed;

import com.altavan.edbot.Main;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class WebClient extends WebSocketAdapter implements Comparable
{
   private static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("appLogger");
   private static final org.apache.log4j.Logger msg = org.apache.log4j.Logger.getLogger("msgLogger");

   /**
    * Used as a concurrent set; every put here stores 1.
    */
   private static Map<WebClient, Integer> clients = new ConcurrentHashMap<>();
   private static ObservableList<WebClient> clientList = FXCollections.observableArrayList();

   private Session session;
   public User user;
   private boolean internal = false;

   private VersionInfo versionInfo;

   public WebClient()
   {
      versionInfo = VersionInfo.getInstance(
         "com.altavan.edbot", Main.environment.getString("edbot.home", "."));
   }

   /**
    * Create an internal client as server identity
    * @param user the "user" identity to use
    */
   public WebClient(User user)
   {
      this.user = user;
      internal = true;
      clients.put(this, 1); // Add to client list
      // Changes to the observable list go through Platform.runLater because JavaFX UI state must
      // change on the FX application thread.
      Platform.runLater(() -> clientList.add(this));
   }

   public Session getSession()
   {
      return session;
   }

   @Override
   public void onWebSocketConnect(Session sess)
   {
      super.onWebSocketConnect(sess);
      session = sess;

      // Client web sockets should not time out
      session.setIdleTimeout(Long.MAX_VALUE);

      // Process URI parameters
      String uri = session.getUpgradeRequest().getRequestURI().getPath();
      // The leading slash is dropped before splitting; e.g. /a/b/alice/Pad/3 gives a, b, alice,
      // Pad, 3, where index 2 is the login, 3 the display name and 4 the protocol version.
      String[] segments = uri.substring(1).split("/");
      // Fewer than five segments closes the socket with 4001 before the client is registered.
      if (segments.length < 5)
      {
         log.warn("Connection failed. Missing path info " + uri);
         session.close(4001, "missing path info");
         return;
      }

      int version = 1;
      // A missing or non-numeric version stays 1 and is therefore rejected below.
      try { version = Integer.parseInt(segments[4]); } catch (Exception e) { }

      // Reject mismatched protocol versions
      if (version < 3)
      {
         log.warn("Connection failed. Protocol mismatch: client=v" + version + ", server=v3");
         session.close(4002, "protocol mismatch: client=v" + version + ", server=v3");
         return;
      }

      // Extract client info from session
      user = new User();

      String login;
      // An empty login falls back to the configured user name.
      if ((login = URIUtil.decodePath(segments[2])).length() > 0)
         user.login = login;
      else
         user.login = Main.environment.getString("edbot.user.name", "User");

      InetAddress remoteAddress = session.getRemoteAddress().getAddress();
      try
      {
         // Only a proxy running on this host may report the originating address
         if (!AddressFormatter.isLocal(remoteAddress))
            throw new Exception("Connection not received through a local proxy");
         String fwd;
         if ((fwd = session.getUpgradeRequest().getHeader("X-Forwarded-For")) == null)
            throw new Exception("X-Forwarded-For header not present");
         // The header value is resolved as one host; a non-local peer, a missing header or a
         // failure to resolve all fall back to the socket address.
         user.setAddress(InetAddress.getByName(fwd));
      }
      catch (Exception e)
      {
         // Fall back to using the remote socket address
         user.setAddress(remoteAddress);
      }
      // Always the socket's own remote port, even when the forwarded address was used.
      user.port = session.getRemoteAddress().getPort();

      user.displayName = URIUtil.decodePath(segments[3]);

      // Registered only after the user is fully built, since buildUserList describes every
      // client's user.
      clients.put(this, 1); // Add to client list
      Platform.runLater(() -> clientList.add(this));
      log.info("Client " + this + " connected");

      // Send initialisation message to client
      JsonObject robotList = JsonObject.create();
      // Robots not marked for broadcast are sent only to local users; each robot's JSON is merged
      // into one object.
      Map<String, Robot> robots = RobotServer.getInstance().robots;
      for (Robot r: robots.values())
         if (r.isBroadcast() || user.local)
            robotList = robotList.merge(r.toJson());
      JsonObject jsonOut = JsonObject.create()
         .put("initComplete", false)
         .put("server", JsonObject.create()
            .put("version", versionInfo.appVersion)
            .put("platform", versionInfo.platform))
         .put("auth", user.token)
         .put("user", user.describe())
         .put("robots", robotList);
      log.debug("Server sending to client " + this + ": " + jsonOut);
      // Queued asynchronously; the handler does not wait for delivery.
      getRemote().sendStringByFuture(jsonOut.toString());

      // Broadcast updated user list to all clients
      broadcast(JsonObject.create().put("users", buildUserList()).toString());

      // Signal that initialisation is complete
      broadcast(JsonObject.create().put("initComplete", true).toString());
   }

   @Override
   public void onWebSocketClose(int statusCode, String reason)
   {
      super.onWebSocketClose(statusCode, reason);
      // Removed before the broadcast so the closed client is left out of the user list.
      clients.remove(this);
      Platform.runLater(() -> clientList.remove(this));
      log.info("Client " + this + " disconnected [" + statusCode + "]");
      broadcast(JsonObject.create().put("users", buildUserList()).toString());
   }

   @Override
   public void onWebSocketText(String message)
   {
      super.onWebSocketText(message);
   }

   @Override
   public void onWebSocketError(Throwable cause)
   {
      super.onWebSocketError(cause);
      log.error("Web socket error", cause);
   }

   @Override
   public String toString()
   {
      // String.valueOf prints "null" for a client whose user has not been set yet.
      return String.valueOf(user);
   }

   private static JsonObject buildUserList()
   {
      JsonObject userList = JsonObject.newArray();
      // Internal clients are included, so the server identity appears in every user list.
      for (WebClient client: clients.keySet())
         userList.add(client.user.describe());
      return userList;
   }

   public static ObservableList<WebClient> getClientList()
   {
      return clientList;
   }

   public static void broadcast(String payload)
   {
      log.trace("Server sending to all clients: " + payload);
      // Internal clients have no session and are skipped, as are clients no longer connected.
      for (WebClient client: clients.keySet())
         if (!client.internal && client.isConnected())
            client.getRemote().sendStringByFuture(payload);
   }

   @Override
   public int compareTo(Object other)
   {
      // Ordering follows the users: local users first, then by host, then by login.
      return user.compareUsers(((WebClient)other).user);
   }
}

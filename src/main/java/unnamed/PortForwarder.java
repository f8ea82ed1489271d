package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Listens on a port, and redirects all data to a target address and port.
 */
public final class PortForwarder extends Thread
{
   private static final Logger appLog = Logger.getLogger("appLogger");

   /**
    * The loop checks this flag only between accepts, so a waiting accept ends only when the server
    * socket is closed.
    */
   boolean running = true;
   /**
    * Package-private so that ForwardThread can read the target address and port.
    */
   InetAddress targetAddress;
   int targetPort;
   ServerSocket serverSocket;

   public PortForwarder(InetSocketAddress target, int port)
     throws IOException
   {
      targetAddress = target.getAddress();
      targetPort = target.getPort();
      serverSocket = new ServerSocket(port);
      serverSocket.setReuseAddress(true);
   }

   @Override
   public final void run()
   {
      try
      {
         while (running)
         {
            Socket socket = serverSocket.accept();
            // Each client gets its own thread, so a slow connection does not hold up accept.
            new ForwardThread(this, socket).start();
         }
      }
      catch (Exception e)
      {
         // closing the server socket to stop forwarding ends accept() too
         if (running)
            appLog.error("Port forwarding to " + AddressFormatter.format(targetAddress) + ":" + targetPort + " stopped", e);
      }
   }
}

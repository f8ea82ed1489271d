package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listens on a port, and redirects all data to a target address and port.
 */
public final class PortForwarder extends Thread
{
   boolean running = true;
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
            new ForwardThread(this, socket).start();
         }
      }
      catch (Exception e)
      {
         // do nothing
      }
   }
}

/*
 * Bridges one accepted client connection to the forwarder's target: it opens a socket to the
 * target and starts two pumps, one for each direction, so bytes flow both ways on their own
 * threads.
 */
package unnamed;

import java.net.Socket;

import org.apache.commons.io.IOUtils;

final class ForwardThread extends Thread
{
   private Socket socket;
   private PortForwarder forwarder;

   ForwardThread(PortForwarder forwarder, Socket socket)
   {
      this.forwarder = forwarder;
      this.socket = socket;
   }

   @Override
   public final void run()
   {
      // Declared outside the try so the catch can close it if it was opened.
      Socket s = null;
      try
      {
         s = new Socket(forwarder.targetAddress, forwarder.targetPort);
         new StreamPump(socket.getInputStream(), s.getOutputStream()).start();
         new StreamPump(s.getInputStream(), socket.getOutputStream()).start();
      }
      catch (Exception e)
      {
         // no forwarding: close the client's connection and any opened to the target
         IOUtils.closeQuietly(socket, s);
      }
   }
}

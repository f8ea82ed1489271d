package unnamed;

import java.net.Socket;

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
      try
      {
         Socket s = new Socket(forwarder.targetAddress, forwarder.targetPort);
         new StreamPump(socket.getInputStream(), s.getOutputStream()).start();
         new StreamPump(s.getInputStream(), socket.getOutputStream()).start();
      }
      catch (Exception e)
      {
         // do nothing
      }
   }
}

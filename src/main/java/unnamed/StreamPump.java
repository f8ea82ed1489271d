/*
 * Copies bytes from one stream to another on its own thread, up to 1024 at a time, until end of
 * input or any error.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

final class StreamPump extends Thread
{
   private InputStream input;
   private OutputStream output;

   public StreamPump(InputStream input, OutputStream output)
   {
      this.input = input;
      this.output = output;
   }

   @Override
   public final void run()
   {
      try
      {
         byte[] buffer = new byte[1024];
         int read = input.read(buffer);
         // read returns -1 at end of stream, which ends the loop.
         while (read >= 0)
         {
            output.write(buffer, 0, read);
            read = input.read(buffer);
         }
      }
      catch (Exception e)
      {
         // do nothing
      }
   }
}

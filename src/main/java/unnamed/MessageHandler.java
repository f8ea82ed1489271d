/*
 * Callback that receives one message object to act on.
 */
package unnamed;

public interface MessageHandler
{
   void handle(Object msg);
}

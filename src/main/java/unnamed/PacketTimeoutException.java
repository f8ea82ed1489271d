/*
 * A ProtocolException subtype that only passes its message up.
 */
package unnamed;

public final class PacketTimeoutException extends ProtocolException {
  public PacketTimeoutException(String message) {
    super(message);
  }
}

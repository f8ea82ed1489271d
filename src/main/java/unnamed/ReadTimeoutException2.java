package unnamed;

public final class ReadTimeoutException2 extends ProtocolException {
  public ReadTimeoutException2(String message) {
    super(message);
  }
}

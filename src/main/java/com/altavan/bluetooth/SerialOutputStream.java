/*
 * Writes bytes to the native link through the shared connection handle, refusing every operation
 * once the handle is 0. All array writes funnel into one ranged method that validates bounds
 * before calling the native batch write. Closing disconnects the shared connection, ending the
 * input stream too.
 */
package com.altavan.bluetooth;

import java.io.IOException;
import java.io.OutputStream;

public class SerialOutputStream extends OutputStream {

  private SerialConnection connection;

  // Defined in the native lib.
  private native void write(long handle, int b);
  private native void writen(long handle, byte[] b, int off, int len);

  public SerialOutputStream(SerialConnection connection) {
    super();
    this.connection = connection;
  }

  @Override
  public void write(int b) throws IOException {
    if (isClosed()) throw new IOException("Connection closed");
    write(connection.handle, b);
  }

  @Override
  public void write(byte[] b) throws IOException {
    // Routing through the ranged write applies its bounds and closed checks to whole-array writes
    // as well.
    this.write(b, 0, b.length);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    // Bounds are checked before the closed state, so invalid ranges throw
    // IndexOutOfBoundsException even on a closed stream.
    if ((off < 0) || (len < 0) || (off + len > b.length)) throw new IndexOutOfBoundsException();
    if (isClosed()) throw new IOException("Connection closed");
    writen(connection.handle, b, off, len);
  }

  @Override
  public void flush() throws IOException {
    if (isClosed()) throw new IOException("Connection closed");
    // The base flush does nothing, so this call only adds the closed-state check.
    super.flush();
  }

  @Override
  public void close() throws IOException {
    super.close();
    connection.disconnect();
  }

  private boolean isClosed() {
    return connection.handle == 0;
  }

}

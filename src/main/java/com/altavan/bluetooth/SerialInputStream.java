/*
 * Reads bytes from the native link through the shared connection handle, checking on every call
 * that the handle is still non-zero. If a native read fails and the handle has since been zeroed
 * by a disconnect, the failure becomes end-of-stream (-1). Other failures are rethrown. Closing
 * disconnects the shared connection, which also closes the paired output stream.
 */
package com.altavan.bluetooth;

import java.io.IOException;
import java.io.InputStream;

public class SerialInputStream extends InputStream {

  private SerialConnection connection;

  // Defined in the native lib.
  private native int available(long handle);
  private native int read(long handle) throws IOException;
  private native int readn(long handle, byte[] b, int off, int len) throws IOException;

  public SerialInputStream(SerialConnection connection) {
    super();
    this.connection = connection;
  }

  @Override
  public int available() throws IOException {
    if (isClosed()) throw new IOException("Connection closed");
    return available(connection.handle);
  }

  @Override
  public int read() throws IOException {
    if (isClosed()) throw new IOException("Connection closed");
    try {
      return read(connection.handle);
    } catch (IOException e) {
      if (isClosed()) return -1;
      else throw e;
    }
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // Bounds are checked before the closed state, so bad arguments throw IndexOutOfBoundsException
    // even after disconnect. For example, off 2 and len 5 on a 6-byte array fails because 7 > 6. A
    // zero length returns 0 without a native call.
    if ((off < 0) || (len < 0) || (off + len > b.length)) throw new IndexOutOfBoundsException();
    if (isClosed()) throw new IOException("Connection closed");
    if (len == 0) return 0;
    try {
      return readn(connection.handle, b, off, len);
    } catch (IOException e) {
      if (isClosed()) return -1;
      else throw e;
    }
  }

  @Override
  public void close() throws IOException {
    super.close();
    // Disconnecting zeroes the shared handle, so the output stream also starts throwing
    // "Connection closed".
    connection.disconnect();
  }

  private boolean isClosed() {
    return connection.handle == 0;
  }

}

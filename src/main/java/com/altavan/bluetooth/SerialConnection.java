/*
 * Opens a native serial link to a device on channel 1 and wraps it in an input and an output
 * stream that share this object's handle. A handle of 0 marks the link as closed for both streams,
 * so disconnect, or closing either stream, ends both.
 */
package com.altavan.bluetooth;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.MemoryMap;

public class SerialConnection {

  public OutputStream outputStream;
  public InputStream inputStream;

  /**
   * Package-private so both stream classes read it on every call; 0 means closed.
   */
  long handle;

  // Defined in the native lib.
  private native long connect(long address, int channel);
  private native void close(long handle);

  public SerialConnection(BluetoothDevice device) {
    // Turns the address string back into the numeric form the native connect takes.
    long address = MemoryMap.parseAddress(device.getAddress());
    int channel = 1;
    handle = connect(address, channel);
    inputStream = new BufferedInputStream(new SerialInputStream(this));
    outputStream = new SerialOutputStream(this);
  }

  public final void disconnect() throws IOException {
    close(handle);
    // Zeroing after close makes later stream calls throw "Connection closed" instead of reusing a
    // stale handle.
    handle = 0;
  }

}

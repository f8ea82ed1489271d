/*
 * Value object for a paired device, whose numeric address is turned into a string once at
 * construction. Equality and hashing use only that address string, so two devices with the same
 * address but different names are equal, matching how the address-keyed caches treat them.
 * isEdbotRobot checks name prefixes first, then address prefixes.
 */
package com.altavan.bluetooth;

import unnamed.MemoryMap;

public class BluetoothDevice {

  private String name;
  private String address;

  public BluetoothDevice(String name, long address) {
    this.name = name;
    this.address = MemoryMap.formatAddress(address);
  }

  public String getName() {
    return name;
  }

  public String getAddress() {
    return address;
  }

  /**
   * Both checks are case-sensitive prefix matches, so the lowercase address prefix only matches if
   * formatAddress produces lowercase hex.
   */
  public boolean isEdbotRobot() {
    if (name.startsWith("ROBOTIS") || name.startsWith("EDBOT")) {
      return true;
    }
    // Fall back to known address prefixes
    else if (address.startsWith("00:16:53") || address.startsWith("90:84:2b")) {
      return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object object) {
    if (object == null) {
      return false;
    } else if (object == this) {
      return true;
    } else if (!(object instanceof BluetoothDevice)) {
      return false;
    }
    BluetoothDevice that = (BluetoothDevice)object;
    return that.getAddress().equals(this.address);
  }

  @Override
  public int hashCode() {
    int hash = 3;
    // Gives 53 * 3 + address.hashCode(), i.e. 159 plus the string hash, consistent with equals
    // because both use only the address.
    hash = (53 * hash) + address.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    return address + " (" + name + ")";
  }

}

/*
 * Loads a platform-specific native library once per JVM and uses it to list paired Bluetooth
 * devices. getDevices rebuilds two static caches keyed by address: every paired device, and the
 * subset recognised as robots. getDeviceByAddress and isRobot only read the latest snapshot, so
 * they return null or false until getDevices has run. The properties path set through
 * setBlePropertiesPath is handed to the native listing call, so it should be set before listing.
 */
package com.altavan.bluetooth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;

import unnamed.NativeLoader;
import unnamed.WinRt;

public class Bluetooth {

  /**
   * Both maps are refilled together by getDevices; a later device with the same address string
   * overwrites an earlier one.
   */
  private static Map<String, BluetoothDevice> allDevices = new HashMap<>();
  private static Map<String, BluetoothDevice> robotDevices = new HashMap<>();

  // Defined in the native lib
  private native boolean available();
  private native BluetoothDevice[] paired(String cfgPath);

  private static String blePropertiesPath = ""; // Passed to the native lib when listing paired devices

  // Whether the native library has been loaded
  private static boolean libraryLoaded = false;

  /**
   * The native methods are instance methods, so the static helpers create a throwaway instance
   * just to call them; construction only ensures the library is loaded.
   */
  public Bluetooth() throws IOException {
    loadNativeLibrary();
  }

  public static void setBlePropertiesPath(String path) {
    blePropertiesPath = path;
  }

  /**
   * Any IOException while loading, such as on an unsupported OS, is swallowed and reported as
   * false.
   */
  public static boolean isAvailable() {
    try {
      Bluetooth bt = new Bluetooth();
      if (bt.available()) {
        return true;
      }
    } catch (IOException e) {}
    return false;
  }

  /**
   * Returns a fresh list copy of the cache, so callers may change it freely. If the adapter is
   * unavailable or loading fails, the maps keep their previous contents. For example, allPaired
   * false returns only devices whose isEdbotRobot is true.
   */
  public static synchronized List<BluetoothDevice> getDevices(boolean allPaired) {
    try {
      Bluetooth bt = new Bluetooth();
      if (bt.available()) {
        BluetoothDevice[] devices = bt.paired(blePropertiesPath);
        // Clearing happens only after the native call returns, so devices no longer paired drop
        // out of both maps.
        allDevices.clear();
        robotDevices.clear();
        for (int i = 0; i < devices.length; i++) {
          BluetoothDevice d = devices[i];
          allDevices.put(d.getAddress(), d);
          if (d.isEdbotRobot()) {
            robotDevices.put(d.getAddress(), d);
          }
        }
      }
    } catch (IOException e) {}
    return (allPaired ? new ArrayList<BluetoothDevice>(allDevices.values()) : new ArrayList<BluetoothDevice>(robotDevices.values()));
  }

  public static synchronized BluetoothDevice getDeviceByAddress(String address) {
    return allDevices.get(address);
  }

  public static synchronized boolean isRobot(String address) {
    if (robotDevices.get(address) != null) return true;
    else return false;
  }

  /**
   * Chooses the library resource by OS, and on Windows by JVM bitness, preferring the WinRt
   * variant when it reports available. The flag is set only after NativeLoader.load returns, so a
   * failed load is tried again on the next call.
   */
  private synchronized void loadNativeLibrary() throws IOException {
    if (!libraryLoaded) {
      String libPath = "";
      if (SystemUtils.IS_OS_WINDOWS) {
        // Any value other than "64" is treated as a 32-bit x86 JVM.
        if (System.getProperty("sun.arch.data.model").equals("64")) { // x64
          if (WinRt.isAvailable()) libPath = "/bluetooth-winrt-x64.dll";
          else libPath = "/bluetooth-x64.dll";
        } else { // x86
          if (WinRt.isAvailable()) libPath = "/bluetooth-winrt-x86.dll";
          else libPath = "/bluetooth-x86.dll";
        }
      } else if (SystemUtils.IS_OS_MAC) {
        libPath = "/libbluetooth.jnilib";
      } else if (SystemUtils.IS_OS_LINUX) {
        libPath = "/libbluetooth.so";
      } else {
        throw new IOException("Native library not available on this platform");
      }
      NativeLoader.load(libPath);
      libraryLoaded = true;
    }
  }

}

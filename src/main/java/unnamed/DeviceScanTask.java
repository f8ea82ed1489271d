/*
 * Runs one scan in the background. It posts the pairing instructions to the FX thread, collects
 * devices from the Bluetooth layer (all paired devices when the check box is ticked), and then
 * passes them to DeviceListUpdater on the FX thread.
 */
package unnamed;

import com.altavan.bluetooth.Bluetooth;
import com.altavan.bluetooth.BluetoothDevice;

import java.util.SortedMap;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.concurrent.Task;

final class DeviceScanTask extends Task<Void> {
	final BluetoothSetup setup;
	
	DeviceScanTask(BluetoothSetup setup) {
		this.setup = setup;
	}
	
    @Override 
    public final Void call() {
    	// Show pairing instructions
    	Platform.runLater(new ScanStartedRunnable(this));    	
        // Keyed by address, so repeated reports of one device collapse and new devices are handled
        // in address order.
        SortedMap devices = new TreeMap();
        
        // Discover robots
        if (Bluetooth.isAvailable()) {
	        for (BluetoothDevice device : Bluetooth.getDevices(this.setup.allDevicesCheckBox.isSelected())) {
	        	devices.put(device.getAddress(), device);
	        }
        }
        
        // Finalise the list
        Platform.runLater(new DeviceListUpdater(this, devices));
 
        return null;
    }
}

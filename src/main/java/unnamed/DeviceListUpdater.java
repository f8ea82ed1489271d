/*
 * Runs on the FX thread after each scan to bring the devices pane in line with the working configs
 * and the scan result. It drops panes whose address has left the config map. It then creates or
 * refreshes a pane for each config in DeviceComparator order and removes that address from the
 * scan map. Addresses still left are new devices; each gets a new config, filled from any earlier
 * activation, and a pane.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

final class DeviceListUpdater implements Runnable {
	private SortedMap remainingDevices;
	private DeviceScanTask task;
	
	DeviceListUpdater(DeviceScanTask task, SortedMap devices) {
		this.task = task;
		this.remainingDevices = devices;
	}
	
    @Override
    public final void run() {
    	// Remove panes whose device is no longer listed
    	Iterator it = this.task.setup.devicesPane.getChildren().iterator();
    	while (it.hasNext()) {
    		// Every child of the devices pane is cast to RobotPane, so nothing else may be added
    		// there.
    		RobotPane rp = (RobotPane) it.next();
    		EdbotConfig config = rp.robot;
    		if (this.task.setup.devicesByAddress.get(config.bluetoothAddress) == null) it.remove();
    	}
    	
    	// Create/update discovered robots
    	List rows = new ArrayList(this.task.setup.devicesByAddress.values());
    	Collections.sort(rows, new DeviceComparator());
    	Iterator it2 = rows.iterator();
    	while (it2.hasNext()) {
    		EdbotConfig config = (EdbotConfig) it2.next();
    		RobotPane pane = config.pane;
    		// A pane is reused and refreshed only when the config already holds one that has a
    		// robot; otherwise a new pane is appended.
    		if (pane == null || pane.robot == null) {
    			pane = new RobotPane(config);
    			this.task.setup.devicesPane.getChildren().add(pane);
    		}
    		else
    			pane.refresh(config);
    		this.remainingDevices.remove(config.bluetoothAddress);
    	}
    	
    	// Create new devices found
    	Iterator it3 = this.remainingDevices.keySet().iterator();
    	while (it3.hasNext()) {
    		String address = (String) it3.next();
    		EdbotConfig config = new EdbotConfig();
    		config.bluetoothAddress = address;

    		// Check for a previous activation of this address
    		Activation activation = BluetoothSetup.manager.activations.findActivation(address);
    		if (activation != null) {
    			config.model = activation.model;
    			config.key = activation.key;
    			if (activation.model.hasMotions())
    				config.motionFile = activation.model.getMotionFilePath();
    		}
    		
    		RobotPane pane = new RobotPane(config);
    		this.task.setup.devicesPane.getChildren().add(pane);
    	}    	
	}
}

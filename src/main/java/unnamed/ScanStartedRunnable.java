/*
 * At the start of each scan, shows the pairing instructions and enables the all-devices box when
 * Bluetooth is available; otherwise shows the unavailable message and disables the box.
 */
package unnamed;

import com.altavan.bluetooth.Bluetooth;

final class ScanStartedRunnable implements Runnable {
	private DeviceScanTask task;
	
	ScanStartedRunnable(DeviceScanTask task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		if (Bluetooth.isAvailable()) {
			this.task.setup.messageTextFlow.getChildren().setAll(this.task.setup.readyMessages);
			this.task.setup.allDevicesCheckBox.setDisable(false);
		}
		else {
			this.task.setup.messageTextFlow.getChildren().setAll(this.task.setup.unavailableMessages);
			this.task.setup.allDevicesCheckBox.setDisable(true);
		}
	}
}

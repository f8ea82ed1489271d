package unnamed;

import com.altavan.bluetooth.Bluetooth;
import com.altavan.bluetooth.BluetoothDevice;
import com.altavan.bluetooth.SerialConnection;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/// <summary>
/// Connects to a robot over Bluetooth on a background thread.
/// </summary>
public final class Poller implements Runnable
{
	private static final Logger appLog = Logger.getLogger("appLogger");
	private static final Logger msgLog = Logger.getLogger("msgLogger");

	private Robot robot;
	private Thread thread;

	public SerialConnection serial;
	public MessageHandler listener;

	// state passed to the listener when the connecting thread finishes
	private int state;

	public Poller(Robot robot)
	{
		this.robot = robot;
	}

	/// <summary>
	/// Starts the thread that backgrounds bluetooth connection.
	/// </summary>

	public final void connect()
	{
		// Simulated robots never open a connection, and the listener is not notified.
		if (this.robot.isSimulated())
			return;

		// start a thread (if there isn't one already) that will handle connecting to the robot
		if (this.thread == null)
		{
			// run() only connects while the robot is not ready, so this is cleared before the
			// thread starts.
			this.robot.setReady(false);

			this.thread = new Thread(this);
			this.thread.setName(this.robot.getName() + " Connector");
			this.thread.start();
		}
	}

	/// <summary>
	/// Closes the port to the connected Bluetooth device.
	/// </summary>

	public final synchronized void disconnect()
	{
		// Only a ready robot is closed, so repeated calls notify the listener at most once.
		if (this.robot.isReady())
		{
			if (this.serial != null)
			{
				try
				{
					// A failed close is ignored; the robot is still marked not ready and the
					// listener still gets 3.
					this.serial.disconnect();
				}
				catch (IOException e)
				{
				}
			}

			this.robot.setReady(false);

			msgLog.info("Bluetooth: Closed connection to " + this.robot.getName());
			appLog.info("Bluetooth disconnected");

			if (this.listener != null)
				this.listener.handle(3);
		}
	}

	/// <summary>
	/// Looks up the paired device for the robot and opens a serial connection to it.
	/// </summary>

	@Override
	public final void run()
	{
		try
		{
			// prefix log lines with the robot name so it's easy to tell
			// which robot is which in the log

			MDC.put("prefix", this.robot.getName() + ": ");

			// make sure Bluetooth is available

			if (!Bluetooth.isAvailable())
			{
				msgLog.info("Bluetooth: Not available");
				appLog.warn("Bluetooth is not available");

				// Same value that disconnect() reports.
				this.state = 3;
			}

			// make sure the device isn't still connected

			else if (!this.robot.isReady())
			{
				Bluetooth.getDevices(true);

				// Set before trying, so an exception while connecting reports 3, like an
				// unavailable adapter.
				this.state = 3;

				msgLog.info("Bluetooth: Connecting to " + this.robot.getName());

				try
				{
					// obtaining the instance of the device we want to connect to

					BluetoothDevice device;

					if ((device = Bluetooth.getDeviceByAddress(this.robot.getBluetoothAddress())) == null)
					{
						msgLog.info("Bluetooth: " + this.robot.getName() + " is no longer paired");
						appLog.warn("Device no longer paired: " + this.robot.getBluetoothAddress());

						this.state = 1;
					}

					else
					{
						appLog.debug("Opening Bluetooth connection to " + device);

						this.serial = new SerialConnection(device);

						// Reached only if the SerialConnection constructor returns; if it throws,
						// the robot stays not ready.
						this.robot.setReady(true);

						msgLog.info("Bluetooth: Successfully connected to " + this.robot.getName());
						appLog.info("Bluetooth connected");

						this.state = 2;
					}
				}

				catch (Exception msg)
				{
					msgLog.info("Bluetooth: Failed to connect to " + this.robot.getName());
					appLog.debug("Bluetooth connection failed", msg);
				}
			}
		}

		finally
		{
			// make sure the listener reflects the current state

			if (this.listener != null)
				this.listener.handle(this.state);

			// Cleared last so connect() can start a new attempt. If the robot was already ready,
			// the listener got the state left by the previous run, initially 0.
			this.thread = null;
		}
	}
}

/*
 * Opens files or URIs with the desktop environment without blocking the caller, and turns packet
 * command codes into readable names.
 */
package unnamed;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import javafx.concurrent.Task;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class DesktopUtils {

	static final Logger appLogger = Logger.getLogger("appLogger");

	/**
	 * Opens the target on a daemon thread: type 1 opens it as a file,
	 * any other type browses it as a URI.
	 */
	public static void launch(int type, final String target){
		// Type 1 is a file path; every other type value takes the URI branch below.
		if(type == 1){
			Task<Void> task = new Task<Void>(){
				public Void call() throws Exception {
					// On Linux the file goes to an external xdg-open process instead of the AWT
					// Desktop API.
					if(SystemUtils.IS_OS_LINUX){
						Runtime.getRuntime().exec(new String[] {"xdg-open", target});
					}else{
						Desktop.getDesktop().open(new File(target));
					}
					return null;
				}
			};
			// Any exception thrown in call() fails the task and is logged here together with the
			// target.
			task.setOnFailed(event -> appLogger.error("Failed to open " + target, task.getException()));
			Thread thread = new Thread(task);
			// As a daemon thread, a pending open never keeps the JVM alive at shutdown.
			thread.setDaemon(true);
			thread.start();
			return;
		}
		Task<Void> task = new Task<Void>(){
						public Void call() throws Exception {
							// A malformed target makes this constructor throw, so the task fails
							// and the error is logged.
							URI uri = new URI(target);
							Desktop.getDesktop().browse(uri);
							return null;
						}
					};
		task.setOnFailed(event -> appLogger.error("Failed to open " + target, task.getException()));
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}
	

    /**
     * Maps known command codes to names; any other code, such as 14, gives "UNKNOWN".
     */
    public static String commandName(PacketBuilder packet) {
        switch ( packet.command ) {
            case 15:  return "SET_BUZZER";
            case 13:  return "GET_SENSORS";
            case 12:  return "SET_SERVO_POSITION";
            case 11:  return "SET_SERVO_TORQUE";
            case 10:  return "SET_SERVO_SPEED";
            case 16:  return "RESET";
        }

        return "UNKNOWN";
    }
	

}

/*
 * Runs one timed multicast DNS browse for HTTP services on a background thread, and
 * EdsServiceListener hands each matching service to the callback. startScan() starts at most one
 * scan at a time. run() waits briefly, listens for the configured scan time, then closes the
 * responder, notifies finishListener with true and clears scanThread so that a new scan can start.
 */
package unnamed;

import com.altavan.edbot.Main;

import javax.jmdns.JmDNS;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public final class NetworkScanner implements Runnable {
	/**
	 * Public so the listener can log through the same logger.
	 */
	public static final Logger appLog = Logger.getLogger("appLogger");
	private static final Logger msgLog = Logger.getLogger("msgLogger");
	private JmDNS jmdns;
	private EdsServiceListener listener;
	/**
	 * Non-null while a scan runs. It is cleared at the end of run(), so startScan() accepts the
	 * next request.
	 */
	public volatile Thread scanThread = null;
	/**
	 * Package-visible so the listener can read it; it receives one socket address for each
	 * reported service.
	 */
	MessageHandler callback;
	public MessageHandler finishListener;
	private long scanTime;
	
	public NetworkScanner(MessageHandler cb) {
		callback = cb;
		// Read once at construction. It is the listen time in milliseconds passed to Thread.sleep.
		scanTime = Main.environment.getLong("edbot.eds.client.scanTime");
	}

	public final synchronized void startScan() {
		if (this.scanThread != null) return;

		msgLog.info("Scanning network for robots");
		scanThread = new Thread(this);
		scanThread.setName("EDS Client");
		scanThread.start();
	}

	public final void run() {
		// MDC values are per thread, so this prefix tags only this scan thread's log lines.
		MDC.put("prefix", "EDS Client: ");

		appLog.info("Started network scan");
		try {
			Thread.sleep(500);

			listener = new EdsServiceListener(this);
			jmdns = JmDNS.create();
			jmdns.addServiceListener("_http._tcp.local.", listener);
			
			Thread.sleep(scanTime);
		} catch (InterruptedException i) {
		} catch (Exception e) {
			appLog.error("Failed to start EDS discovery", e);
		} finally {
			// Runs even after an interrupt or a failure, so finishListener is called and
			// scanThread is cleared in every case.
			try {
				if (jmdns != null) {
					jmdns.unregisterAllServices();
					jmdns.close();
				}
			} catch (Exception e) {
				appLog.error("Problem closing", e);
			}
			msgLog.info("Finished network scan");
			appLog.info("Finished network scan");
			if (finishListener != null) finishListener.handle(true);
			scanThread = null;
		}
	}


}

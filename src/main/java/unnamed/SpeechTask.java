package unnamed;

/** Responsible for speaking a text phrase in the background. */
final class SpeechTask implements Runnable {
	private Robot robot;
	private String busyKey;
	private String text;
	
	/**
	 * Returns a new background speech task.
	 * @param connection The robot to pass the speech on to
	 * @param busyKey The busy key passed into the original
	 *                request. Is null if not present.
	 */
	public SpeechTask(Robot connection, String busyKey) {
		this.robot = connection;
		this.busyKey = busyKey;
	}
	
	/** 
	 * Speak the supplied text phrase on a new thread.
	 */
	public final void speak(String text) {
		// Each call starts a new thread that reads this field.
		this.text = text;
		Thread thread = new Thread(this);
		thread.setName(robot.getName() + " Speaker");
		thread.start();
	}
	
	/**
	 * Speak the supplied text phrase.
	 */
	@Override
	public final void run() {
		try {
			RobotApiHandler.log.debug("Speaking...");
			robot.getVoiceSettings().speak(text, true);
		} finally {
			// Report speech completion for the busy key
			if (busyKey != null) {
				// Runs even when speaking throws. Nothing is reported when no busy key was given.
				NamedValue event = new NamedValue("speechComplete", JsonObject.of(busyKey));
				robot.putAttribute(event);
				NamedValue.removeIfPresent(robot, "busy", busyKey);
			}
		}
	}
}

/*
 * Speaks text through the robot's voice settings on a new thread for each speak call. When a
 * request id was given, completion is signalled by setting speechComplete and removing that id's
 * busy marker, even if speaking throws.
 */
package unnamed;

final class SpeechThread implements Runnable {

	private Robot robot;
	private String requestId;
	private String text;
	
	public SpeechThread(Robot robot,String requestId) {
		this.robot = robot;
			
		this.requestId = requestId;
			
	}
	
	public final void speak(String text) {
		this.text = text;
		
		Thread t;
		
		(t = new Thread(this)).setName(robot.getName()+" Speaker");
		t.start();
	}

	@Override
	public final void run() {
		try {
			ServoCommandHandler.appLog.debug("Speaking...");
			
			robot.getVoiceSettings().speak(text, true);
		}
		finally {
			if (requestId != null) {
				robot.putAttribute(new NamedValue("speechComplete",JsonObject.of(requestId)));
				
				NamedValue.removeIfPresent(robot,"busy",requestId);
			}
		}
	}
	
}

/*
 * Speaks one text on a new thread through the robot's speech engine and, when the request carried
 * a busy token, reports completion.
 */
package unnamed;

final class SpeakTask implements Runnable {
  private Robot robot;
  private String busyName;
  private String text;
  
  public SpeakTask(Robot robot, String busyName) {
    this.robot = robot;
    this.busyName = busyName;
  }
  
  public final void speak(String text) {
    Thread worker;
    this.text = text;
    worker = new Thread(this);
    worker.setName(this.robot.getName() + " Speaker");
    worker.start();
  }
  
  public final void run() {
    try {
      CommandHandler.log.debug("Speaking...");
      this.robot.getVoiceSettings().speak(this.text, true);
    } finally {
      if (this.busyName != null) {
        this.robot.putAttribute(new NamedValue("speechComplete", JsonObject.of(this.busyName)));
        NamedValue.removeIfPresent(this.robot, "busy", this.busyName);
      }
    }
  }
}

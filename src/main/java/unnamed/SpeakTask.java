package unnamed;

final class SpeakTask implements Runnable {
  private Robot robot;
  private String busyName;
  private String text;
  
  public SpeakTask(Robot controltower, String description) {
    this.robot = controltower;
    this.busyName = description;
  }
  
  public final void speak(String caption) {
    Thread worker;
    this.text = caption;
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
        this.robot.putAttribute(new NamedValue("speechComplete", JsonObject.of((Object)this.busyName)));
        NamedValue.removeIfPresent(this.robot, "busy", this.busyName);
      }
    }
  }
}

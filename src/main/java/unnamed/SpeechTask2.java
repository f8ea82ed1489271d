/*
 * Speaks text on a new thread for each say call. Afterwards, whenever an id was given, it
 * publishes the id as speechComplete and calls removeIfPresent for busy with that id. Both steps
 * sit in a finally block, so they run even if speaking throws.
 */
package unnamed;

final class SpeechTask2 implements Runnable {
    private Robot robot;
    private String id;
    private String text;

    public SpeechTask2(Robot robot, String id) {
        this.robot = robot;
        this.id = id;
    }

    public final void say(String text) {
        this.text = text;
        Thread thread = new Thread(this);
        thread.setName(robot.getName() + " Speaker");
        thread.start();
    }

    @Override
    public final void run() {
        try {
            PlayCommandHandler.logger.debug("Speaking...");
            robot.getVoiceSettings().speak(text, true);
        } finally {
            if (id != null) {
                robot.putAttribute(new NamedValue("speechComplete", JsonObject.of(id)));
                NamedValue.removeIfPresent(robot, "busy", id);
            }
        }
    }
}

/*
 * Runs when the Connect button is pressed: it disables the button, starts the indicator pulse and
 * asks the robot's Poller to connect. The Poller reports the result to a ConnectCallback, which
 * reads the button, timeline and circle fields.
 */
package unnamed;

import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.shape.Circle;

final class ConnectHandler implements EventHandler<ActionEvent>
{
    /**
     * The button, timeline and circle fields are package-visible so that ConnectCallback can stop
     * the pulse and set the final colour.
     */
    final Button button;
    final Timeline timeline;
    final Circle circle;
    private Robot robot;

    ConnectHandler(Button button, Timeline timeline, Robot robot, Circle circle)
    {
        this.button = button;
        this.timeline = timeline;
        this.robot = robot;
        this.circle = circle;
    }

    @Override
    public final void handle(ActionEvent e)
    {
        button.setDisable(true);
        timeline.play();

        Poller state = robot.getPoller();
        // The listener is installed before connect() so that a result reported during the
        // connection attempt reaches this handler's callback.
        state.listener = new ConnectCallback(this);
        state.connect();
    }
}

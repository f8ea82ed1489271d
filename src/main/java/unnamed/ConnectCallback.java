/*
 * Receives the outcome of a connection attempt started by ConnectHandler, then updates that
 * handler's button, indicator circle and pulse timeline on the JavaFX application thread.
 */
package unnamed;

import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

final class ConnectCallback implements MessageHandler
{
    private ConnectHandler owner;

    ConnectCallback(ConnectHandler owner)
    {
        this.owner = owner;
    }

    /**
     * The argument is expected to be an Integer status code; any other type fails the cast when
     * the queued update runs on the FX thread.
     */
    @Override
    public final void handle(Object arg)
    {
        Timeline timeline = owner.timeline;
        Circle circle = owner.circle;
        Button button = owner.button;

        // Widgets may only be changed on the FX thread, so all updates are queued here rather than
        // run on the calling thread.
        Platform.runLater(() -> {
            timeline.stop();
            int status = (Integer) arg;
            // A status of 2 leaves the indicator green and the Connect button disabled; any other
            // code turns it red and enables the button so the user can retry.
            if (status == 2) {
                circle.setFill(Color.FORESTGREEN);
            } else {
                button.setDisable(false);
                circle.setFill(Color.RED);
            }
        });
    }
}

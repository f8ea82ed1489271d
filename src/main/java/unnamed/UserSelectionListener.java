/*
 * Copies the user of the selected web client into the robot whenever the user combo's selection
 * changes.
 */
package unnamed;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class UserSelectionListener implements ChangeListener<WebClient>
{
    private Robot robot;

    UserSelectionListener(Robot robot)
    {
        this.robot = robot;
    }

    @Override
    public final void changed(ObservableValue<? extends WebClient> observable, WebClient oldValue, WebClient newValue)
    {
        // A cleared selection gives null, and the robot's user is then left as it was.
        if (newValue != null)
            robot.setUser(newValue.user);
    }
}

/*
 * Maps the selected index of the Enabled/Disabled combo box to the robot's running flag.
 */
package unnamed;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class EnabledSelectionListener implements ChangeListener<Number>
{
    private Robot robot;

    EnabledSelectionListener(Robot robot)
    {
        this.robot = robot;
    }

    @Override
    public final void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
    {
        // Index 0 ("Enabled") sets running to true; index 1, or -1 when the selection is cleared,
        // sets it to false.
        robot.setRunning(newValue.intValue() == 0);
    }
}

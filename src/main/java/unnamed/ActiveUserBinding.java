/*
 * Produces the text of the active-user label: "Open access" when the robot reports bypass or has a
 * null status, otherwise the status run through User.parse and then converted with toString. It
 * recomputes whenever the robot's status property changes, because that is the one dependency it
 * binds.
 */
package unnamed;

import javafx.beans.binding.StringBinding;

final class ActiveUserBinding extends StringBinding
{
    private Robot robot;

    ActiveUserBinding(Robot robot)
    {
        super();
        this.robot = robot;

        super.bind(robot.statusProperty());
    }

    @Override
    protected String computeValue()
    {
        if (robot.isBypass()) {
            return "Open access";
        }

        String status = robot.statusProperty().getValue();
        if (status != null) {
            return User.parse(status).toString();
        }

        return "Open access";
    }
}

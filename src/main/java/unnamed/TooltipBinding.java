/*
 * Supplies a tooltip matching the robot's enabled flag, "Accept requests" or "Refuse requests",
 * recomputing it whenever the bound property changes.
 */
package unnamed;

import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.Tooltip;

final class TooltipBinding extends ObjectBinding<Tooltip>
{
    private BooleanProperty enabled;

    public TooltipBinding(BooleanProperty enabled)
    {
        super.bind(enabled);
        this.enabled = enabled;
    }

    @Override
    protected Tooltip computeValue()
    {
        // A new Tooltip is built on each recomputation.
        if (enabled.get()) {
            return new Tooltip("Accept requests");
        } else {
            return new Tooltip("Refuse requests");
        }
    }
}

/*
 * Makes the pane for the newly selected category name visible and hides all the others; a
 * selection that matches no key, such as null, hides every pane.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;

final class CategoryListener implements ChangeListener<String> {
	private Map entries;

	CategoryListener(Map entries) {
		this.entries = entries;
	}

	@Override
	public final void changed(ObservableValue observable, String oldValue, String newValue) {
		// Show selected category
		for (Map.Entry entry : ((Set<Map.Entry>) this.entries.entrySet())) {
			if (entry.getKey().equals(newValue))
				((Node) entry.getValue()).setVisible(true);
			else
				((Node) entry.getValue()).setVisible(false);
		}
	}
}

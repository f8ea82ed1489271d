/*
 * Restricts what can be typed into a text field by watching its text and replacing each edit with
 * either the accepted value or the previous one. An edit is accepted when it fits the length limit
 * and fully matches the pattern. Accepted text is upper-cased when that option is on. The three
 * settings are read on every change, so changing them later affects only later edits, not text
 * already present.
 */
package com.altavan.edbot.gui;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextField;

/**
 * A <code>TextField</code> that restricts the allowable input in terms of
 * length, case and/or a regular expression match. Ensures only valid values
 * can be entered by the user.
 */
public class ConstrainedTextField extends TextField {

	/**
	 * A negative value means no length limit.
	 */
	IntegerProperty maxLength;
	BooleanProperty upperCase;
	/**
	 * Regular expression the whole text must match; an empty string turns the check off.
	 */
	StringProperty restrict;

	public ConstrainedTextField() {
		maxLength = new SimpleIntegerProperty(this, "maxLength", -1);
		upperCase = new SimpleBooleanProperty(this, "upperCase", false);
		restrict = new SimpleStringProperty(this, "restrict", "");
		
		getStyleClass().add("constrained-text-field");

        textProperty().addListener(new ChangeListener<String>() {
            // The listener calls setText itself, which fires the listener again; this flag makes
            // that nested call return at once instead of recursing.
            private boolean updating = false;
			@Override
			public final void changed(final ObservableValue arg0, final String oldValue,
					final String newValue) {
				if (updating)
					return;
				// Example with a limit of 3: old "AB", new "ABCD" has length 4, so the text is set
				// back to "AB".
				if (maxLength.get() < 0 || newValue.length() <= maxLength.get()) {
					if (restrict.get().length() == 0 || newValue.matches(restrict.get())) {
						updating = true;
						// Re-setting the text even when it is unchanged is harmless, because the
						// nested change is ignored by the flag.
						setText(upperCase.get() ? newValue.toUpperCase() : newValue);
						updating = false;
					} else {
						updating = true;
						// A change that fails the pattern is reverted, so the field never keeps a
						// value that does not match.
						setText(oldValue);
						updating = false;
					}
				} else {
					updating = true;
					setText(oldValue);
					updating = false;
				}
			}
		});
	}

	public IntegerProperty maxLengthProperty() {
		return maxLength;
	}

	public int getMaxLength() {
		return maxLength.get();
	}

	public void setMaxLength(final int maxLength) {
		this.maxLength.set(maxLength);
	}

	public BooleanProperty upperCaseProperty() {
		return upperCase;
	}

	public boolean getUpperCase() {
		return upperCase.get();
	}

	public void setUpperCase(final boolean upperCase) {
		this.upperCase.set(upperCase);
	}

	public StringProperty restrictProperty() {
		return restrict;
	}

	public String getRestrict() {
		return restrict.get();
	}

	public void setRestrict(final String restrict) {
		this.restrict.set(restrict);
	}
}

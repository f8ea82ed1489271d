package com.altavan.edbot.gui;

import javafx.scene.control.TextField;

/**
 * A <code>TextField</code> with <code>editable</code> set to false and
 * the style class "readonly-text-field".
 */
public class ReadOnlyTextField extends TextField {
	
	/**
	 * The "readonly-text-field" style class lets stylesheets mark non-editable fields.
	 */
	public ReadOnlyTextField() {
		super();
		setEditable(false);
		getStyleClass().add("readonly-text-field");
	}
	public ReadOnlyTextField(String text) {
		super(text);
		setEditable(false);
		getStyleClass().add("readonly-text-field");
	}
	
}

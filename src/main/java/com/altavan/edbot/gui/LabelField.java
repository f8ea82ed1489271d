package com.altavan.edbot.gui;

import javafx.scene.control.Label;

/**
 * A <code>Label</code> with the style class "label-field". Used
 * to distinguish <code>Labels</code> that represent input fields / data fields
 * from <code>Labels</code> that only represent some form of narrative or
 * instruction.
 */
public class LabelField extends Label {
	
	/**
	 * The "label-field" style class marks data values apart from narrative labels.
	 */
	public LabelField() {
		super();
		getStyleClass().add("label-field");
	}
	public LabelField(String text) {
		super(text);
		getStyleClass().add("label-field");
	}
	
}

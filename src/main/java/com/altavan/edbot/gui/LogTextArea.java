package com.altavan.edbot.gui;

import javafx.scene.control.TextArea;

/**
 * An element for displaying the log of activity in a <code>TextArea</code>.
 * The contents of the log are held in a <code>StringProperty</code>.
 */
public class LogTextArea extends TextArea {

    private int maxLines = 10;

	public LogTextArea() {
		super();
		setEditable(false);
        getStyleClass().add("readonly-text-area");	
    }
    
    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

	@Override
	public void replaceText(int start, int end,  String text) {
		super.replaceText(start, end, text);
        // The -1 limit keeps the trailing empty piece, so ten lines that each end in "\n" give
        // eleven pieces. This is why the loop tests against maxLines+1.
        String[] lines = getText().split("\n", -1);
		while (lines.length > maxLines+1) {
            // Drops the oldest line with its newline, one line per pass.
            int cut = getText().indexOf("\n")+1;
            deleteText(0,cut);
            lines = getText().split("\n", -1);
		}
		this.positionCaret(getText().length());
	}
}

package com.altavan.edbot.gui;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Thread safe appender for loggers to a <code>TextArea</code>.
 * Each instance of <code>TextAreaAppender</code> references
 * the actual text area in the GUI via a table.
 */

public class TextAreaAppender extends WriterAppender {

	/**
	 * Appenders find their area by id. An area must be registered here before its events appear,
	 * and events for unknown ids are dropped.
	 */
	static Map<String, TextArea> areas = new HashMap<String, TextArea>();

	public static void addTextArea(String id, TextArea area) {
		areas.put(id,area);
	}

	String textAreaId;

	public String getId() {
		return textAreaId;
	}

	public void setId(String textAreaId) {
		this.textAreaId = textAreaId;
	}

	public void append(final LoggingEvent event) {
		// Formats on the logging thread. Only the text change is run on the FX thread.
		final String text = layout.format(event);
		try {
			Platform.runLater(new Runnable() {
				@Override
				public final void run() {
					TextArea area = null;
					if ((area = areas.get(textAreaId)) != null) {
						if (area.getText().length() == 0) {
							area.setText(text);
						} else {
							area.selectEnd();
							area.insertText(area.getText().length(), text);
						}
					}
				}
			});
		} catch (IllegalStateException e) {
			// thrown when the FX toolkit is not running
		}
	}
}

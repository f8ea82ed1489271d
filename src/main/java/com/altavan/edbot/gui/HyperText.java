package com.altavan.edbot.gui;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

import org.apache.log4j.Logger;

import unnamed.DesktopUtils;

/**
 * A hyperlink implemented as a <code>Text</code>. Alternative to <code>Hyperlink</code> that allows
 * the position of the text to be determined.
 */
public class HyperText extends Text {

	static {
		Logger.getLogger("appLogger");
		Logger.getLogger("msgLogger");
	}

	private String url;

	/**
	 * Default constructor.
	 */
	public HyperText() {
		super();
		setFocusTraversable(true);
		getStyleClass().add("hyperlink");
	}

	/**
	 * Constructor with text.
	 * @param text Text to use
	 */
	public HyperText(String text) {
		super(text);
		setFocusTraversable(true);
		getStyleClass().add("hyperlink");
	}

	/**
	 * Returns the URL of the link.
	 * @return URL as String
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Sets the URL of the link.
	 * @param url Link URL
	 */
	public void setURL(final int type, final String url) {
		this.url = url;
		// clicking on the link
		setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public final void handle(final MouseEvent t) {
				DesktopUtils.launch(type, url);
			}
		});
		// space-bar onto the link
		setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override
			public final void handle(final KeyEvent t) {
				// Space is consumed here so no other handler also acts on the key that opened the
				// link.
				if (t.getCode() == KeyCode.SPACE) {
					t.consume();
					DesktopUtils.launch(type, url);
				}
			}
		});
	}
}

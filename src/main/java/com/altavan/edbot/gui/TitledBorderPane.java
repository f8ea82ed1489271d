package com.altavan.edbot.gui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/**
 * An element for displaying an area with a title in a rectangular
 * border, with <code>Node</code> content.
 */
public class TitledBorderPane extends StackPane {

    // class members and java accessors

    private Label title;
    private StackPane contentPane;
    private Node content;
    
	/**
	 * Default constructor.
	 */
	public TitledBorderPane() {
        super();
        title = new Label();
        title.setText("Title");
        title.getStyleClass().add("titled-border-title");
        // Pins the title to the top centre, over the border drawn by the pane's style class.
        setAlignment(title, Pos.TOP_CENTER);
        contentPane = new StackPane();
        getStyleClass().add("titled-border-border");
        getChildren().addAll(title, contentPane);
	}

	/**
	 * Replaces any earlier content and tags the new node for styling.
	 */
	public void setContent(Node content) {
		content.getStyleClass().add("titled-border-content");
		contentPane.getChildren().setAll(content);
		this.content = content;
	}

	public Node getContent() {
		return content;
	}

	public void setTitle(String title) {
		// Pads with a space on each side, so setTitle("Log") makes getTitle return " Log ".
		this.title.setText(" "+title+" ");
	}

	public String getTitle() {
		return title.getText();
	}

}

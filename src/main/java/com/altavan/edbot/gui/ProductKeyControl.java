/*
 * Six text segments in a row make up one hyphen-separated product key. Each segment has a listener
 * that rejects disallowed characters, drops hyphens, turns 0 into O and 1 into I, and upper-cases
 * the result. Text longer than a segment spills into the next segment if that one is empty. The
 * spilled part then passes through the next segment's listener, so a whole pasted key cascades
 * across the fields. The FXML must be loaded before the fields array is built, because loading is
 * what injects the fields.
 */
package com.altavan.edbot.gui;

import java.io.IOException;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

public class ProductKeyControl extends HBox {

    public static final String FXML_RESOURCE = "/resources/gui/productKeyControl.fxml";

    /**
     * These fields are null until fxmlLoader.load() injects them from the matching fx:id entries.
     */
    @FXML private TextField textField1;
    @FXML private TextField textField2;
    @FXML private TextField textField3;
    @FXML private TextField textField4;
    @FXML private TextField textField5;
    @FXML private TextField textField6;
    
    /**
     * Indexed the same way as textFields; with these lengths a full key is 26 characters plus 5
     * hyphens.
     */
    int[] segmentLengths = { 5,4,4,4,4,5 };

    /**
     * The array order sets both the spill-over order and the order used by getText.
     */
    TextField[] textFields;
    
    public ProductKeyControl() {
        super();
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_RESOURCE));
        // Making this object both root and controller lets the FXML build into this HBox and fill
        // its @FXML fields.
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            // The checked exception is wrapped, so a missing or bad FXML makes the constructor
            // itself fail.
            throw new RuntimeException(e);
        }
        
        textFields = new TextField[6];
        textFields[0] = textField1;
        textFields[1] = textField2;
        textFields[2] = textField3;
        textFields[3] = textField4;
        textFields[4] = textField5;
        textFields[5] = textField6;
        
        for (int i=0; i<textFields.length; i++) {
            StringProperty strProp = textFields[i].textProperty();
            // The loop variable is copied into a final local so that each anonymous listener
            // captures its own segment index.
            final int index = i;
            strProp.addListener(new ChangeListener<String>() {
                // Each listener has its own flag, so text set on the next field is still processed
                // by that field's listener.
                private boolean updating = false;

                private void setFieldText(TextField field, String text) {
                    updating = true;
                    field.setText(text);
                    updating = false;
                }

                @Override
                public final void changed(final ObservableValue arg0, final String oldValue,
                        final String newValue) {
                    String oldStr = (String) oldValue;
                    String newStr = (String) newValue;
                    if (updating)
                        return;
                    
                    int maxLength = segmentLengths[index];

                    TextField currentTextField = textFields[index];
                    TextField nextTextField = null;
                    if (index < textFields.length-1) {
                        nextTextField = textFields[index+1];
                    }
                    
                    // The check runs on the raw input, so hyphens typed or pasted between groups
                    // are allowed through here.
                    if (!newStr.matches("[A-Za-z0-9\\-]*")) {
                        // reject anything other than a-z, A-Z, 0-9, and '-'
                        setFieldText(currentTextField, oldStr);
                        return;
                    }
                    
                    // Example: "ab-10" becomes "ab10", then "ab1O", then "abIO", and finally
                    // "ABIO".
                    String transformedText = newStr
                            .replace("-", "")
                            .replace("0", "O")
                            .replace("1", "I")
                            .toUpperCase();
                    
                    // If the next segment already holds text, the whole edit is reverted rather
                    // than overwriting that text.
                    if (nextTextField != null && transformedText.length() > maxLength) {
                        if (nextTextField.getText().length() == 0) {
                            setFieldText(currentTextField, transformedText.substring(0, maxLength));
                            nextTextField.requestFocus();
                            setFieldText(nextTextField, transformedText.substring(maxLength));
                            // Moves the caret to the end of the spilled text, so typing continues
                            // there.
                            nextTextField.end();
                        } else {
                            setFieldText(currentTextField, oldStr);
                        }
                        return;
                    }
                    // The last segment has nowhere to spill, so input that is too long is
                    // rejected.
                    if (nextTextField == null) {
                        // special case for last field - don't allow more data
                        if (transformedText.length() > maxLength) {
                            setFieldText(currentTextField, oldStr);
                        } else {
                            setFieldText(currentTextField, transformedText.substring(0,Math.min(transformedText.length(),maxLength)));
                        }                           
                        return;
                    }
                    // A middle segment within its limit simply keeps the transformed text.
                    setFieldText(currentTextField,transformedText);
                }
            });
        }
        
    }

    /**
     * Example: six empty segments give "-----".
     */
    public String getText() {
        StringBuffer sb = new StringBuffer();
        for (int i=0; i<textFields.length; i++) {
            if (i>0) sb.append("-");
            sb.append(textFields[i].getText());
        }
        return sb.toString();
    }

    /**
     * Replaces each segment's inline style instead of adding to it.
     */
    public void setTextFieldStyle(String style) {
        for (TextField field : textFields) {
            field.setStyle(style);
        }        
    }

    public void clear() {
        for (TextField field : textFields) {
            field.clear();
        }
    }

    public void focus() {
        textField1.requestFocus();
    }

}

/*
 * Builds font style strings from environment settings, falling back to 12px fonts, and applies the
 * proportional style and the window icons to a stage.
 */
package unnamed;

import com.altavan.edbot.Main;

import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class WindowStyler {
  private static final Logger log = Logger.getLogger("appLogger");
  private static final Logger messages = Logger.getLogger("msgLogger");
  private String monoStyle;
  String propStyle;
  
  public WindowStyler() {
    this.monoStyle = "-fx-font: " + Main.environment.getString("edbot.font.mono", "12px Monospace");
    this.propStyle = "-fx-font: " + Main.environment.getString("edbot.font.prop", "12px System");
  }

  public final void applyStyle(Stage window) {
    Parent parent;
    // The stage must already have a scene.
    parent = window.getScene().getRoot();
    parent.setStyle(this.propStyle);
    try {
      ObservableList<Image> icons = window.getIcons();
      icons.addAll(
        new Image("/resources/gui/icon16.png"), new Image("/resources/gui/icon32.png")
      );
    } catch (Exception e) {
      // A missing icon only logs a warning, and the style has already been applied.
      log.warn("Unable to load window icon files");
    }
  }
  
  public final String getMonoStyle() {
    return(this.monoStyle);
  }
  
  public static String trimOrEmpty(String value) {
    // Null becomes an empty string; otherwise surrounding whitespace is trimmed.
    if (value == null) {

      return("");
    } else {

      return(value.trim());

    }
  }
}

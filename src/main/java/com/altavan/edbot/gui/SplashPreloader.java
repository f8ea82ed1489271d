/*
 * Shows a splash image in an undecorated, always-on-top window centred on the primary screen. The
 * window hides when a progress notification arrives through handleApplicationNotification. The
 * window stays visible for at least minDisplayTime milliseconds after start, using a daemon timer
 * whose task moves the hide back onto the FX thread.
 */
package com.altavan.edbot.gui;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class SplashPreloader extends Preloader {
	
	Stage stage;
	private long startTime;
	private static long minDisplayTime = 3000;
	
    public void start(final Stage stage) {
        this.stage = stage;
        StackPane root = new StackPane();
        Image splash = new Image("/resources/gui/splash.png");
        root.getChildren().add(new ImageView(splash));
        root.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        Scene scene = new Scene(root);
        Screen screen = Screen.getPrimary();
        Rectangle2D bounds = screen.getBounds();
        stage.setScene(scene);
        // Example: on a 1920-pixel-wide screen at x 0 with a 600-pixel image, x = 960 - 300 = 660.
        stage.setX(bounds.getMinX() + bounds.getWidth() / 2 - splash.getWidth() / 2);
        stage.setY(bounds.getMinY() + bounds.getHeight() / 2 - splash.getHeight() / 2);
        stage.setAlwaysOnTop(true);
        stage.initStyle(StageStyle.UNDECORATED);
        stage.show();
        startTime = System.currentTimeMillis();
    }

    public void handleApplicationNotification(PreloaderNotification info) {
        if (info instanceof ProgressNotification) {
        	long elapsed = System.currentTimeMillis() - startTime;
        	// Example: a notification after 1200 ms schedules the hide for 1800 ms later. Each
        	// early notification schedules a hide of its own.
        	if (elapsed < minDisplayTime) {
        		Timer timer = new Timer(true);
        		timer.schedule(new TimerTask() {
						@Override public void run() {
							// TimerTask runs on the timer thread, and stage changes must happen on
							// the FX application thread.
							Platform.runLater(() -> stage.hide());
						}
					}, minDisplayTime - elapsed
        		);
        	} else {
            	stage.hide();
        	}
        }
    }
}

/*
 * Runs the JavaFX lifecycle for the robot server. init loads configuration, renames edbot* keys to
 * robot* in server.properties, moves every property lacking the edbot. prefix into the system
 * properties, and configures log4j. start then prepares Bluetooth, builds the RobotServer,
 * connects robots, starts the web and advertising servers, shows the main window and begins
 * network discovery. stop saves window state, shuts down these services, disconnects robots and
 * exits the JVM. The static instance lets other code call the start and stop methods for the
 * servers.
 */
package com.altavan.edbot;

import com.altavan.bluetooth.Bluetooth;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader.ProgressNotification;
import javafx.stage.Stage;

import javax.servlet.ServletException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import unnamed.RemoteServer;
import unnamed.DefaultApiPlugin;
import unnamed.EdbotConfig;
import unnamed.EdsAdvertiser;
import unnamed.Environment;
import unnamed.MainLogWindow;
import unnamed.MainWindow;
import unnamed.MessageHandler;
import unnamed.ModelSettings;
import unnamed.NetworkScanner;
import unnamed.ReporterSocketServlet;
import unnamed.Robot;
import unnamed.RobotModel;
import unnamed.RobotServer;
import unnamed.SampleProjects;
import unnamed.ScratchPlugin;
import unnamed.StaticServerLoader;
import unnamed.UpdateChecker;
import unnamed.WebServer;

public class Main extends Application {
  
  private static final Logger appLogger = Logger.getLogger("appLogger");
  private static final Logger msgLogger = Logger.getLogger("msgLogger");

  /**
   * Set in init, so getInstance returns null before JavaFX has called init.
   */
  private static Main instance = null;

  private RobotServer appModel;
  private WebServer webServer;
  private EdsAdvertiser edsServer;
  public NetworkScanner edsClient;

  private MainWindow windowManager;

  public static Environment environment;

  private char fileSeparator = File.separatorChar;

  @Override
  public void init() {
    instance = this;
    try {
      // Without the system property, the default configuration is loaded. With it, the named file
      // must define all four keys checked below, and the first missing one aborts startup through
      // the IOException handler.
      String envPropsFile = System.getProperty("edbot.properties");
      if (envPropsFile == null) {
        environment = EdbotConfig.load();
      } else {
        environment = new Environment(envPropsFile);
        environment.load();

        if (environment.getProperty("edbot.home") == null) throw new IOException("Missing edbot.home property");
        else if (environment.getProperty("edbot.coding") == null) throw new IOException("Missing edbot.coding property");
        else if (environment.getProperty("edbot.cfg") == null) throw new IOException("Missing edbot.cfg property");
        else if (environment.getProperty("edbot.log") == null) throw new IOException("Missing edbot.log property");
      }
      
      // Migrate from Edbot to Robot
      try {
        // Runs on every start; any failure, such as a missing file, is ignored so startup
        // continues.
        Environment robotEnvironment = new Environment(environment.getProperty("edbot.cfg") + fileSeparator + "server.properties");
        robotEnvironment.load();
        // Each key starting with "edbot" keeps its value under a name whose first "edbot" becomes
        // "robot", e.g. "edbot.port" becomes "robot.port".
        for (String key : robotEnvironment.stringPropertyNames()) {
          if (key.startsWith("edbot")) {
            String val = robotEnvironment.getString(key, null);
            robotEnvironment.remove(key);
            robotEnvironment.put(key.replaceFirst("edbot", "robot"), val);
          }
        }
        // The "bypass" key is dropped whether or not any keys were renamed.
        robotEnvironment.remove("bypass");
        robotEnvironment.save();
      } catch (Exception e) {
        // skip
      }
      
    } catch (IOException e) {
      System.err.println("Failed to load the Edbot properties");
      e.printStackTrace(System.err);
      // Startup cannot continue without configuration, so the JVM exits with status 1.
      System.exit(1);
    }

    // Copy all non-edbot properties to the system
    for (String key : environment.stringPropertyNames()) {
      String val = environment.getProperty(key);
      if (!key.startsWith("edbot.")) {
        System.setProperty(key, val);
        environment.remove(key);
      }
    }

    try {
      // Load the logging properties defaults
      Environment logProperties = new Environment("/resources/log.properties", environment);
      logProperties.load();
      PropertyConfigurator.configure(logProperties);
      // Defaults to INFO when edbot.log.level is unset; log4j's Level.toLevel maps an unrecognised
      // string to DEBUG. Only appLogger is set here.
      Level logLvl = Level.toLevel(environment.getString("edbot.log.level", "INFO"));
      appLogger.setLevel(logLvl);
    } catch (IOException e) {
      System.err.println("Failed to configure the logging system");
      e.printStackTrace(System.err);
      System.exit(1);
    }
  }

  @Override
  public void start(Stage primaryStage) {
    try {
      msgLogger.info("Log level set to " + appLogger.getLevel());

      MainLogWindow.ensureCreated();

      // Print out the current configuration parameters
      appLogger.info("Using the following config:");
      // Copying into a TreeMap logs the keys in sorted order. The configuration is logged at info,
      // system properties only at debug.
      for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(environment).entrySet()) {
        appLogger.info("  " + entry.getKey() + " = " + entry.getValue());
      }
      for (Map.Entry<Object, Object> entry : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
        appLogger.debug("  " + entry.getKey() + " = " + entry.getValue());
      }

      // Store the logged on user
      environment.put("edbot.user.name", System.getProperty("user.name"));

      // Prepare the Bluetooth access
      if (Bluetooth.isAvailable()) {
        // Set only when Bluetooth is available; otherwise the path stays empty.
        Bluetooth.setBlePropertiesPath(environment.getString("edbot.cfg", ".") + fileSeparator + "ble.properties");
        appLogger.info("Bluetooth initialised");
      } else {
        appLogger.info("Bluetooth not available");
      }
      
      // Set up robot server
      String cfgDir = environment.getString("edbot.cfg", ".");
      // Must come before startEdsServer and startWebServer, which both dereference appModel.
      appModel = RobotServer.create(cfgDir);
      
      // Connect to the robots
      for (Robot robot : appModel.robots.values()) {
        // Every loaded robot is asked to connect before the servers start and the window opens.
        robot.connect();
      }
      
      // Release the samples into the project space
      SampleProjects.initialise(cfgDir);
      ModelSettings.loadAll();

      // Start Edbot ready to receive messages
      startWebServer();
      startEdsServer();

      // Add the main window
      MainWindow mainWin = MainWindow.showWindow(primaryStage);
      this.windowManager = mainWin;
      
      // Add all of the loaded robots to the main window
      for (Robot robot : appModel.robots.values()) {
        mainWin.addRobot(robot, robot.isStartupConnect());
      }
      
      // Casts every message to InetSocketAddress, so both the static loader and the scanner must
      // deliver addresses; anything else throws ClassCastException.
      MessageHandler handler = new MessageHandler() {
        @Override
        public void handle(Object msg) {
          RemoteServer.connectTo((InetSocketAddress) msg);
        }
      };
      
      // Connect the static Edbots
      StaticServerLoader statics = new StaticServerLoader(handler);

      // Locate the Edbots on the network
      this.edsClient = new NetworkScanner(handler);
      mainWin.scan();
      statics.loadStaticServers();

      // Check for updates
      UpdateChecker.check(true);

    } catch (Exception e) {
      // Any failure is logged and the platform is asked to exit.
      appLogger.error("Application error", e);
      Platform.exit();
    } finally {
      // Remove the preloader
      notifyPreloader(new ProgressNotification(1.0));
    }
  }

  @Override
  public void stop() {
    appLogger.info("Saving window preferences");
    // Each step is null-guarded because start may have failed before creating that object.
    if (windowManager != null) windowManager.saveState();

    appLogger.info("Stopping application");

    stopEdsClient();
    stopEdsServer();
    if (webServer != null) webServer.stop();

    RemoteServer.closeAll();

    // Disconnect all robots
    if (appModel != null && appModel.robots != null) {
      for (Robot robot : appModel.robots.values()) {
        robot.disconnect();
      }
    }

    // Exits outright rather than returning, so no other threads keep the JVM alive.
    System.exit(0);
  }

  /**
   * Only interrupts the scan thread and does not wait for it; clearing the field makes repeated
   * calls no-ops.
   */
  private synchronized void stopEdsClient() {
    if (this.edsClient != null) {
      if (edsClient.scanThread != null) {
        edsClient.scanThread.interrupt();
        NetworkScanner.appLog.info("EDS Client: Stopped");
      }
      this.edsClient = null;
    }
  }

  /**
   * Does nothing while an advertiser already exists. It is created and registered on appModel.port
   * only if at least one robot has broadcast enabled.
   */
  public final synchronized void startEdsServer() {
    if (this.edsServer == null) {
      boolean wantedByAtLeastOne = false;
      for (Robot robot : appModel.robots.values()) {
        if (robot.isBroadcast()) {
          wantedByAtLeastOne = true;
          break;
        }
      }
      if (wantedByAtLeastOne) {
        this.edsServer = new EdsAdvertiser(appModel.port);
        this.edsServer.register();
      }
    }
  }

  /**
   * Close failures are ignored; the field is cleared either way so startEdsServer can create a new
   * advertiser later.
   */
  public final synchronized void stopEdsServer() {
    if (this.edsServer != null) {
      if (edsServer.jmdns != null) {
        try {
          edsServer.jmdns.close();
        } catch (IOException io) {}
      }
      this.edsServer = null;
    }
  }

  /**
   * Replaces the field with a new server on each call; restartWebServer stops the old one first.
   * One Scratch plugin is added per robot model, and a model whose plugin throws ServletException
   * is logged as a warning and skipped while the others are still registered.
   */
  public final synchronized void startWebServer() {
    webServer = new WebServer(appModel.port);
    webServer.addService(new ReporterSocketServlet(appModel.port));
    webServer.addService(new DefaultApiPlugin(appModel.port));
    for (RobotModel model : RobotModel.getAll()) {
      try {
        ScratchPlugin servlet = ScratchPlugin.forModel(model);
        webServer.addService(servlet);
      } catch (ServletException e) {
        appLogger.warn(e.getMessage());
      }
    }
    webServer.start();
  }

  public final synchronized void restartWebServer() {
    this.stopWebServer();
    this.startWebServer();
  }

  public final synchronized void stopWebServer() {
    // The stopped server stays in the field until startWebServer replaces it.
    if (this.webServer != null) this.webServer.stop();
  }

  public static void main(String[] args) {
    // The preloader class has to be named through this system property before launch is called.
    System.setProperty("javafx.preloader", "com.altavan.edbot.gui.SplashPreloader");
    Application.launch(Main.class, args);
  }

  /**
   * Changes only appLogger; msgLogger keeps its configured level.
   */
  public static void setLogLevel(Level level) {
    appLogger.setLevel(level);
  }

  public static Main getInstance() {
    return instance;
  }

}

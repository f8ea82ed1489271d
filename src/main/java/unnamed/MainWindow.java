/*
 * Runs the application's main window: a robots list and a toggleable messages pane in a split
 * pane, plus menus for server setup, per-host monitors, Scratch sample projects, the log viewer
 * and help. showWindow loads the FXML layout once into the caller's stage, and that load runs
 * initialize, which stores the controller in the static instance. showWindow then restores
 * geometry, pane visibility, always-on-top and the divider position from WindowPreferences, while
 * saveState writes those keys back. Robot panes are kept in name order by addRobot and pruned by
 * removeRobots. Their expanded flags are saved and restored by position. scan removes the
 * simulated panes before starting a network scan.
 */
package unnamed;

import com.altavan.edbot.Main;
import com.altavan.edbot.gui.TextAreaAppender;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

public class MainWindow extends WindowStyler implements Initializable {

    /**
     * Public so MainLogWindow can make it the owner of the log viewer; assigned from showWindow's
     * argument on the first call.
     */
    public static Stage stage = null;
    private static MainWindow instance = null;
    private static final Logger logger = Logger.getLogger("appLogger");
    @SuppressWarnings("unused")
    private static final Logger messageLogger = Logger.getLogger("msgLogger");

    /**
     * Shared server whose robots list gates the Scratch menus and the monitor's server entry, and
     * whose port builds the local URLs.
     */
    static final RobotServer server = RobotServer.getInstance();
    
    @FXML private MenuBar mainMenuBar;
    
    @FXML private Menu serverMenu;
    @FXML private Menu monitorMenu;
    @FXML private Menu scratchMenu;
    @FXML private Menu viewMenu;
    @FXML private Menu toolsMenu;
    @FXML private Menu helpMenu;
    @FXML private MenuItem serverMenuItem;
    @FXML private MenuItem logMenuItem;
    @FXML private MenuItem scratchGenerateSPMenuItem;
    @FXML private MenuItem scratchOpenSPMenuItem;
    @FXML private MenuItem scratchUpdaterMenuItem;
    @FXML private MenuItem docMenuItem;
    @FXML private MenuItem blogMenuItem;
    @FXML private MenuItem updateMenuItem;
    @FXML private MenuItem aboutMenuItem;
    
    @FXML RadioMenuItem messagesMenuItem;
    @FXML RadioMenuItem alwaysTopMenuItem;
    
    @FXML public VBox robotsPane;
    @FXML private VBox messagesPane;
    @FXML private SplitPane splitPane;
    
    @FXML Button scanButton;
    @FXML private Button clearButton;
 
    @FXML TextArea messagesTextArea;
    
    @FXML private Label robotsLabel;
    @FXML private Label messagesLabel;
    
    // Divider position restored when the messages pane is shown again
    private double messagesDividerPosition = 0.5;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Stored first so showWindow can style the stage and reach this controller through
        // getInstance once load() returns.
        instance = this;

        serverMenu.setText("Server");
        serverMenuItem.setText("Setup...");
        
        monitorMenu.setText("Monitor");
        
        scratchMenu.setText("Scratch");
        scratchGenerateSPMenuItem.setText("Generate sample projects...");
        scratchOpenSPMenuItem.setText("Open sample project folder...");
        scratchUpdaterMenuItem.setText("Project updater...");
        
        viewMenu.setText("View");
        messagesMenuItem.setText("Messages");
        alwaysTopMenuItem.setText("Always on top");
        
        toolsMenu.setText("Tools");
        logMenuItem.setText("Log viewer...");
        
        helpMenu.setText("Help");
        docMenuItem.setText("Documentation...");
        blogMenuItem.setText("Online Blog...");
        updateMenuItem.setText("Check for updates...");
        aboutMenuItem.setText("About...");
        
        robotsLabel.setText("Robots");
        messagesLabel.setText("Messages");
        
        scanButton.setText("Scan");
        scanButton.setTooltip(new Tooltip("Scan network for robots"));
        clearButton.setText("Clear");
        clearButton.setTooltip(new Tooltip("Clear messages"));
            
        // On platforms with a system-wide menu bar, the menus move there instead of staying in the
        // window.
        mainMenuBar.setUseSystemMenuBar(true);
        
        robotsPane.setPadding(new Insets(10, 10, 10, 10));
        robotsPane.setSpacing(10);
        
        messagesTextArea.setStyle(getMonoStyle());
        
        // route message output to this text area
        TextAreaAppender.addTextArea("messages", messagesTextArea);

        // Scratch menu item(s) are disabled when we have no robots
        if (server.robots.size() <= 0) {
            setScratchMenusDisabled(true);
        }
        // Fills the Monitor menu from the robot registry at start-up, or disables it when the
        // registry is empty.
        rebuildMonitorMenu();

        // Menu click handlers.
        
        serverMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                BluetoothSetup.show();
            }
        });
        
        scratchGenerateSPMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                SampleWindowController.show();
            }
        });
       
        scratchOpenSPMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                DesktopUtils.launch(1,
                                       SampleProjects.getProjectDir());
            }
        });

        scratchUpdaterMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                ProjectUpdaterWindow.showWindow();
            }
        });
        
        messagesMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                // The radio item's state after the click drives pane visibility, and saveState
                // stores that same state under "messages".
                setMessagesVisible(messagesMenuItem.isSelected());
            }
        });
        
        alwaysTopMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                // Applies the item's state straight to the stage; saveState stores it under "top".
                setAlwaysOnTop(alwaysTopMenuItem.isSelected());
            }
        });
        
        logMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                // Creates the log window if needed and shows it owned by this window's stage.
                MainLogWindow.show();
            }
        });
        
        docMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                // Points at the local server's port, so the link follows whatever server.port
                // holds at click time.
                DesktopUtils.launch(2,
                                       "http://localhost:" + server.port);
            }
        });
        
        blogMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                DesktopUtils.launch(2,
                                       "http://vendor.example/blog");
            }
        });
        
        updateMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                UpdateChecker.check(false);
            }
        });

        aboutMenuItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                AboutController.show();
            }
        });
        
        scanButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                scan();
            }
        });
        
        clearButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override public final void handle(ActionEvent event) {
                messagesTextArea.clear();
            }
        });

    }
    
    public final void scan() {
        final NetworkScanner scanner = Main.getInstance().edsClient;
        // Without a scanner the button does nothing and stays enabled.
        if (scanner != null) {
            // Stays disabled until the scanner reports completion through finishListener.
            scanButton.setDisable(true);
            // removeRobots(false) drops the panes whose robot reports isSimulated(); the other
            // panes stay.
            removeRobots(false);
            RemoteServer.closeAll();
            scanner.startScan();
            // Installed after startScan; the listener re-enables Scan and then clears itself, so
            // later finish notifications no longer touch the button.
            scanner.finishListener = new MessageHandler() {
                @Override public final void handle(Object object) {
                    scanButton.setDisable(false);
                    // do not need to continue receiving finish notifications
                    scanner.finishListener = null;
                }
            };
        }
    }

    /**
     * Collect the window state into preferences.
     * @return Preferences for the main window UI.
     */
    public final WindowPreferences saveState() {
        
        Stage window = MainWindow.stage;
        
        WindowPreferences prefs = new WindowPreferences();
        
        // Bounds are written only for a non-maximized window, so a maximized size is never stored
        // as the normal geometry.
        if (!window.isMaximized()) {
            prefs.putDoubleSetting("x", window.getX());
            prefs.putDoubleSetting("y", window.getY());
            prefs.putDoubleSetting("width", window.getWidth());
            prefs.putDoubleSetting("height", window.getHeight());
        }
        
        // Keys follow display order, e.g. the third pane writes robot.2.expanded; the cast expects
        // every child of robotsPane to be a RobotStatusPane.
        for (int r=0; r<robotsPane.getChildren().size(); ++r) {
            RobotStatusPane robotPane = (RobotStatusPane)robotsPane.getChildren().get(r);
            prefs.putBooleanSetting("robot." + r + ".expanded", robotPane.isExpanded());
        }
            
        double[] pos = splitPane.getDividerPositions();

        // While the messages pane is hidden the split pane holds one item and has no divider, so
        // "div" is not written.
        if (pos.length > 0) {
            prefs.putDoubleSetting("div", pos[0]);
        }

        prefs.putBooleanSetting("messages", messagesMenuItem.isSelected());
        prefs.putBooleanSetting("top", alwaysTopMenuItem.isSelected());
        
        return prefs;
        
    }

    /**
     * Add the given robot to the browser in the correct alphabetic order.
     */
    public final void addRobot(Robot robot, boolean autoConnect) {
        
        RobotStatusPane pane = new RobotStatusPane(robot, autoConnect);
        robotsPane.getChildren().add(pane);
        
        ObservableList obList = robotsPane.getChildren();
        // Builds a view of the children ordered by robot name, and setAll replaces the children
        // with that order; String.compareTo is case-sensitive, so e.g. "Zed" sorts before "alpha".
        SortedList<Node> sortedList = new SortedList(obList, new Comparator<Node>() {
            @Override public final int compare(Node c0, Node c1) {
                return ((RobotStatusPane)c0).robot.getName().compareTo(
                       ((RobotStatusPane)c1).robot.getName());
            }
        });

        robotsPane.getChildren().setAll(sortedList);
        
        // Read the expanded state from preferences. This should run after the
        // list has been re-sorted.
        WindowPreferences prefs = new WindowPreferences();
        // Flags are keyed by position, so they are reapplied to every pane in the order saveState
        // uses; a missing key leaves the pane collapsed.
        for (int i=0; i<robotsPane.getChildren().size(); ++i) {
            RobotStatusPane rp = (RobotStatusPane)robotsPane.getChildren().get(i);
            rp.setExpanded(prefs.getBooleanSetting("robot." + i + ".expanded", false));
        }

    }
    
    /**
     * Remove robot entries by their enabled state.
     * @param purge if true, remove the entries of disabled robots, otherwise
     *              remove the entries of enabled robots
     */
    public final void removeRobots(boolean purge) {
        
        // Matches are collected first and removed in a single call, rather than removing from the
        // children list while iterating over it.
        List<Node> panesToRemove = new ArrayList<>();
        for (Node child : robotsPane.getChildren()) {
            RobotStatusPane pane = (RobotStatusPane)child;
            // With purge true, the panes of robots that are not simulated are removed; with purge
            // false, the simulated ones are removed.
            if (purge) {
                if (!pane.robot.isSimulated()) {
                    panesToRemove.add(child);
                }
            }
            else {
                if (pane.robot.isSimulated()) {
                    panesToRemove.add(child);
                }
            }
        }
        robotsPane.getChildren().removeAll(panesToRemove);
        
    }

    /**
     * Set the Scratch menu(s) to enabled/disabled depending on whether there
     * are any robots.
     * @param disabled true to disable the menu items
     */
    public final void setScratchMenusDisabled(boolean disabled) {
        scratchGenerateSPMenuItem.setDisable(disabled);
        scratchOpenSPMenuItem.setDisable(disabled);
        scratchUpdaterMenuItem.setDisable(disabled);

    }
    
    /**
     * Monitor menu: include server and all robot hosts.
     */
    public final void rebuildMonitorMenu() {
        
        Map<String, Robot> robotMap = RobotRegistry.getRobots();
        // LinkedHashMap keeps first-insertion order, and a repeated host keeps its place while its
        // port is overwritten: two simulated robots on one host with ports 8080 then 8081 give one
        // item using 8081.
        Map<String, Integer> uniqueHosts = new LinkedHashMap<>();

        // Cleared before the empty check, so a disabled menu holds no stale host items.
        monitorMenu.getItems().clear();

        // The menu depends on the registry, not on server.robots; with no registered robots it is
        // disabled and left empty.
        if (robotMap.size() <= 0) {
            monitorMenu.setDisable(true);
            return;
        }

        monitorMenu.setDisable(false);
        
        if (server.robots.size() > 0) {
            // the server has robots: put it first
            uniqueHosts.put(AddressFormatter.localAddress(), server.port);
        }
        
        // map host -> port, keeping insertion order
        for (Robot robot : robotMap.values()) {
            // Only simulated robots add a host, taken from their provider's socket address.
            if (robot.isSimulated()) {
                InetSocketAddress socketAddress = robot.getProvider().address;
                String host = AddressFormatter.format(socketAddress.getAddress());
                int port = socketAddress.getPort();
                uniqueHosts.put(host, port);
            }
        }
        
        // Each item opens the server's monitor page for its host, looking up the port in this
        // rebuild's map at click time, e.g. host h with port 8081 gives ...?host=h&port=8081.
        for (final String host : uniqueHosts.keySet()) {
            MenuItem item = new MenuItem(host + "...");
            item.setOnAction(new EventHandler<ActionEvent>() {
                @Override public final void handle(ActionEvent event) {
                    String url = "http://localhost:" + server.port
                                 + "/coding/javascript/monitor.html?host=" + host
                                 + "&port=" + uniqueHosts.get(host);
                    DesktopUtils.launch(2, url);
                }
            });
            monitorMenu.getItems().add(item);
        }

    }

    /**
     * Hide/show messages pane, with appropriate manipulation of split pane
     * divider positions as needed.
     * @param visible true to show the messages pane
     */
    final void setMessagesVisible(boolean visible) {
        if (visible) {
            // The pane is re-added only when absent, so repeated calls change nothing; it returns
            // as the second item and the divider goes back to its last saved position.
            if (splitPane.getItems().size() == 1) {
                splitPane.getItems().add(1, messagesPane);
                splitPane.setDividerPosition(0, messagesDividerPosition);
            }
        } else {
            if (splitPane.getItems().size() > 1) {
                // The position is read before removal, because a split pane with one item has no
                // dividers left to read.
                double[] pos = splitPane.getDividerPositions();
                if (pos.length > 0) {
                    // save the current pane position
                    messagesDividerPosition = pos[0];
                }
                splitPane.getItems().remove(messagesPane);
            }
        }
    }

    /**
     * Show the main window in initial state, creating the stage if necessary.
     * @param newStage the stage to use for the main window
     */
    public static synchronized MainWindow showWindow(Stage newStage) {

        // The layout is loaded only on the first call; later calls skip loading and only reapply
        // the preferences and show the stage.
        if (stage == null) {
            try {
                URL fxmlResource = MainWindow.class.getResource("/resources/gui/mainWindow.fxml");
                FXMLLoader loader = new FXMLLoader(fxmlResource);
                MainWindow controller = new MainWindow();
                loader.setController(controller);
                Parent root = loader.load();
                Scene scene = new Scene(root);
                // Adopts the caller's stage as the main stage instead of creating a new one.
                stage = newStage;
                stage.setScene(scene);
                stage.setTitle("Edbot Software");
            }
            catch (IOException ex) {
                logger.error("Failed to load FXML resource", ex);
                return instance;
            }
            // instance was set by initialize during load().
            instance.applyStyle(stage);
        }
        
        MainWindow mainWindow = getInstance();
        
        // Visual bounds exclude areas such as taskbars; the defaults centre a 600x400 window in
        // them, e.g. 1920x1040 bounds give x=660, y=320.
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();
        
        // size and center if preferences do not yet exist
        double x = (primaryScreenBounds.getWidth() - 600) / 2;
        double y = (primaryScreenBounds.getHeight() - 400) / 2;
        double width = 600;
        double height = 400;
        
        WindowPreferences prefs = new WindowPreferences();
        
        // Each stored value overrides its default independently of the others.
        x = prefs.getDoubleSetting("x", x);
        y = prefs.getDoubleSetting("y", y);
        width = prefs.getDoubleSetting("width", width);
        height = prefs.getDoubleSetting("height", height);

        // If the restored rectangle meets no screen, for example after a monitor is removed, all
        // four values fall back to the centred defaults together.
        if (Screen.getScreensForRectangle(x, y, width, height).size() == 0) {
            // bad dimensions, use defaults
            x = (primaryScreenBounds.getWidth() - 600) / 2;
            y = (primaryScreenBounds.getHeight() - 400) / 2;
            width = 600;
            height = 400;
        }

        stage.setX(x);
        stage.setY(y);
        stage.setWidth(width);
        stage.setHeight(height);

        // With no stored preference, the messages pane defaults to shown and always-on-top
        // defaults to off.
        mainWindow.messagesMenuItem.setSelected(prefs.getBooleanSetting("messages", true));
        mainWindow.setMessagesVisible(mainWindow.messagesMenuItem.isSelected());
        
        mainWindow.alwaysTopMenuItem.setSelected(prefs.getBooleanSetting("top", false));
        boolean selected = mainWindow.alwaysTopMenuItem.isSelected();
        stage.setAlwaysOnTop(selected);
        
        // defer setting the divider position to a later pulse of the FX thread
        Platform.runLater(() -> {
            // This runs after setMessagesVisible may have placed the divider at
            // messagesDividerPosition, so the stored "div" value, default 0.5, is the one that
            // finally applies.
            mainWindow.splitPane.setDividerPosition(0, prefs.getDoubleSetting("div", 0.5));
        });

        stage.show();
        
        // Returns the controller, the same reference getInstance gives.
        return instance;
        
    }
    
    /**
     * Null until showWindow has loaded the layout, since initialize is what sets it.
     */
    public static MainWindow getInstance() {
        return instance;
    }
    
    static void setAlwaysOnTop(boolean alwaysOnTop) {
        // Acts on the static stage, so showWindow must have run first.
        stage.setAlwaysOnTop(alwaysOnTop);
    }

}

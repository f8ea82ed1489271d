package unnamed;

import com.altavan.edbot.Main;

import javafx.application.Platform;

import edbot.stubs.RobotStandIn;

/**
 * Starts the program (Main.main, as the README does) and gives it one robot,
 * made behind the licence check (TestSupport.robot) and paired with the robot
 * stand-in on the given port: the second Edbot server of runs and tests.
 * Usage: java -cp ... unnamed.RobotInstance <variant> <name> <stand-in port> [bypass]
 * (variants as the models name them: ERM161 Mini, ERD150 Dream, ERP50 Play&Code)
 */
final class RobotInstance {

	public static void main(String[] args) throws Exception {
		TestSupport.startFx();
		// The process ends when its last window closes.
		Platform.setImplicitExit(true);
		new Thread(() -> Main.main(new String[0])).start();
		// The robot can be added only once Main has started its EDS client.
		TestSupport.await("the start", 60000, () -> Main.getInstance() != null && Main.getInstance().edsClient != null);
		Robot robot = TestSupport.robot(args[0], args[1], new RobotStandIn(RobotModel.forVariant(args[0]).modelId, Integer.parseInt(args[2])));
		// Any fourth argument, whatever its text, turns bypass on.
		robot.setBypass(args.length > 3);
		robot.connect();
		TestSupport.onFx(() -> {
			MainWindow.getInstance().addRobot(robot, true);
			MainWindow.getInstance().setScratchMenusDisabled(false);
			MainWindow.getInstance().rebuildMonitorMenu();
		});
		// Started after the robot is added and shown.
		Main.getInstance().startEdsServer();
	}
}

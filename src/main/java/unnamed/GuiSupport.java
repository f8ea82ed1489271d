package unnamed;

/**
 * Start-up hook of the GUI classes, called once by AboutController. Nothing in
 * the program needs any work done here.
 */
final class GuiSupport {

	static void init() {
	}
}

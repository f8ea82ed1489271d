package unnamed;

import org.apache.commons.lang3.SystemUtils;

/**
 * Tells whether the Windows Runtime (Windows 10 and later) is there for the
 * Bluetooth library.
 */
public final class WinRt {

	public static boolean isAvailable() {
		return SystemUtils.IS_OS_WINDOWS_10 || SystemUtils.IS_OS_WINDOWS_11;
	}
}

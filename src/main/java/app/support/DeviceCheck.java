/*
 * Reports the device as blocked when any of a fixed list of su binary paths exists on the file
 * system, checking again on every call with nothing cached.
 */
package app.support;

import java.io.File;

/**
 * Tells whether the app runs on a device it must not run on: a rooted one.
 */
public class DeviceCheck {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
			"/data/local/xbin/su", "/su/bin/su" };

	/** True when an su binary stands in one of the usual system paths. */
	public static boolean isBlocked() {
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}

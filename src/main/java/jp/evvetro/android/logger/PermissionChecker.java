package jp.evvetro.android.logger;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

	/**
	 * Returns true if the specified permission has been granted, false otherwise.
	 */
	public static boolean hasPermission(Context context, String permission) {
		// Inside an incoming IPC call this checks the caller's permission, otherwise this app's
		// own. The context must not be null.
		if (context.checkCallingOrSelfPermission(permission)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}
}

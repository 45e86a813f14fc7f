/*
 * Hands out partial wake locks and remembers each owner object in a shared set, so the same owner
 * cannot hold two at once. acquire and release must be paired with the same owner and the returned
 * lock, and all methods synchronize on the class.
 */
package jp.evvetro.android.util;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * WakeLock を制御するクラス
 */
public final class WakeLockUtil {

	private static Set<Object> lockedObjects = new HashSet<>();

	public static synchronized WakeLock acquire(Context context, Object obj) {

		if (context == null || obj == null) {

			return null;
		}

		// An owner already in the set gets null and no new lock. Equality in the HashSet decides
		// whether the owner is already there.
		if (lockedObjects.contains(obj)) {

			new StringBuilder("PPWakeLockUtil#acquire obj is contained and obj is not set.").append(obj).append(" set:").append(new JSONArray(lockedObjects).toString());
			return null;
		}

		lockedObjects.add(obj);

		PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PP WakeLock");
		
		wakeLock.acquire();
		
		return wakeLock;
	}


	/**
	 * Empties the owner set without releasing any lock already acquired.
	 */
	public static synchronized void clear() {

		lockedObjects.clear();
	}


	public static synchronized void release(Object obj, WakeLock wakeLock) {

		if (obj == null) {

			return;
		}

		new StringBuilder("PPWakeLockUtil#release obj:").append(obj).append(" set:").append(new JSONArray(lockedObjects).toString()).append(" wakelock:").append(wakeLock);

		if (!lockedObjects.contains(obj)) {
			
			new StringBuilder("PPWakeLockUtil#release wakelock's obj is not contained. can not release. obj:").append(obj).append(" wakelock:").append(wakeLock);
			return;
		}

		// The owner is removed even when wakeLock is null, which frees it for a later acquire.
		lockedObjects.remove(obj);

		if (wakeLock == null) {

			return;
		}

		new StringBuilder("PPWakeLockUtil#release wakelock is released. obj:").append(obj).append(" wakelock:").append(wakeLock);

		wakeLock.release();
	}
}

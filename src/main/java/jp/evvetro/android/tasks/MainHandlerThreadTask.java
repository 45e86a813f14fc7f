/*
 * Keeps one lazily started HandlerThread for each kind of work (main, beacon, wifi, notification,
 * geo area and log creation) in static fields, and posts Runnables to that thread's Looper. Tasks
 * of one kind therefore run one at a time, in posting order, on their own thread. Threads are
 * created on first post and are not stopped here. Failures are caught and reported through
 * EventSender together with the thread's alive and state description, using the application
 * context captured by getInstance.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;

public final class MainHandlerThreadTask{
	
	private static MainHandlerThreadTask instance = null;

	/**
	 * Each field holds one thread that is created on first use and is never quit here; all tasks
	 * of one kind run serially on it.
	 */
	private static android.os.HandlerThread mainThread;
	private static android.os.HandlerThread beaconThread;
	private static android.os.HandlerThread wifiThread;
	private static android.os.HandlerThread notificationThread;
	private static android.os.HandlerThread geoAreaThread;
	private static android.os.HandlerThread logCreateThread;
	/**
	 * Application context from the last getInstance call that had a non-null Context. It is used
	 * only for error reports and stays null until such a call.
	 */
	private static android.content.Context appContext;

	private MainHandlerThreadTask(){
		// do nothing.
	}

	/**
	 * Uses the class-level lock, so concurrent postLogCreate and postLogCreateDelayed calls, which
	 * are not synchronized themselves, still create only one thread.
	 */
	private static synchronized HandlerThread getLogCreateThread(){
		// オフラインログ生成Thread生成。
		if(logCreateThread == null){
			logCreateThread = new HandlerThread("pp_log_create_thread");
			logCreateThread.start();
		}
		String logLog = "[PPMainHandlerThreadTask][getLogCreateThreadInstance]"
				+ " isAlive(): " + logCreateThread.isAlive() + ", State: " + logCreateThread.getState();

		return logCreateThread;
	}

	private static String threadStatus(String name , HandlerThread thread){
		// Returns null when the thread was never created, for example when the failure happened
		// before its first start.
		if(thread == null){
			return null;
		}
		StringBuilder buff = new StringBuilder().append(name)
				.append(" isAlive:").append(thread.isAlive())
				.append(", State:").append(thread.getState());
		return buff.toString();
	}

	public static synchronized MainHandlerThreadTask getInstance(Context ctx){
		if(instance == null){
			instance = new MainHandlerThreadTask();
		}
		if(ctx != null){
			// A null Context keeps the previously captured application context instead of clearing
			// it.
			appContext = ctx.getApplicationContext();
		}
		return instance;
	}

	public final synchronized void postMain(final Runnable target){
		try {
			if (mainThread == null) {
				mainThread = new HandlerThread("ppsdk_main_thread");
				mainThread.start();
			}

			String logLog = "[PPMainHandlerThreadTask][getMainThreadInstance]"
					+ " isAlive(): " + mainThread.isAlive() + ", State: " + mainThread.getState();

			// getLooper waits until the started thread has prepared its Looper and returns null if
			// the thread is not alive, hence the null check. A null target is likewise dropped
			// silently.
			Looper looper = mainThread.getLooper();
			if (target != null && looper != null) {
				// A new Handler is made for each post, but all of them share the thread's single
				// queue, so posting order is kept.
				Handler mainHandler = new Handler(looper);
				mainHandler.post(target);
			}
		}catch (Exception e){
			// Failures are reported rather than thrown, and the Runnable is then not posted.
			EventSender.reportMessageDetail(appContext,ExceptionWrapper.wrap(e), threadStatus("MainHandlerThread", mainThread));
		}
	}

	/**
	 * オフラインログ作成用Threadに一分間後に実行するRunnableをセット.
	 * @param target
	 * @param milliSecond
	 */
	public final boolean postLogCreateDelayed(final Runnable target,int milliSecond){
		try {
			HandlerThread thread = getLogCreateThread();
			boolean ret = false;
			Looper lopper = thread.getLooper();
			if (target != null && lopper != null) {
				Handler mainHandler = new Handler(lopper);
				ret = mainHandler.postDelayed(target,60000);
			}
			// True only if the Runnable was queued; false for a null target, a missing Looper or
			// an exception.
			return ret;
		}catch (Exception e){
			EventSender.reportMessageDetail(appContext,ExceptionWrapper.wrap(e), threadStatus("LogCreateHandlerThread", logCreateThread));
			return false;
		}

	}


	public final synchronized void postBeacon(final Runnable target){
		try {
			if (beaconThread == null) {
				beaconThread = new HandlerThread("ppsdk_beacon_thread");
				beaconThread.start();
			}
			Looper looper = beaconThread.getLooper();
			if (target != null && looper != null) {
				Handler mainHandler = new Handler(looper);
				mainHandler.post(target);
			}
		}catch (Exception e){
			EventSender.reportMessageDetail(appContext,ExceptionWrapper.wrap(e), threadStatus("BeaconHandlerThread", beaconThread));
		}
	}



	public final synchronized void postWifi(final Runnable target){
		try {
			if (wifiThread == null) {
				wifiThread = new HandlerThread("ppsdk_wifi_thread");
				wifiThread.start();
			}
			String logLog = "[PPMainHandlerThreadTask][getWifiThreadInstance]"
					+ " isAlive(): " + wifiThread.isAlive() + ", State: " + wifiThread.getState();
			Looper looper = wifiThread.getLooper();
			if (target != null && looper != null) {
				Handler mainHandler = new Handler(looper);
				mainHandler.post(target);
			}
		}catch (Exception e){
			EventSender.reportMessageDetail(appContext,ExceptionWrapper.wrap(e), threadStatus("WifiHandlerThread", wifiThread));
		}
	}


	public final synchronized void postNotification(final Runnable target){
		try {
			if (notificationThread == null) {
				notificationThread = new HandlerThread("pp_notification");
				notificationThread.start();
			}
			String logLog = "[PPMainHandlerThreadTask][getNotificationThreadInstance]"
					+ " isAlive(): " + notificationThread.isAlive() + ", State: " + notificationThread.getState();
			Looper looper = notificationThread.getLooper();
			if (target != null && looper != null) {
				Handler mainHandler = new Handler(looper);
				mainHandler.post(target);
			}
		}catch (Exception e){
			EventSender.reportMessageDetail(appContext,ExceptionWrapper.wrap(e), threadStatus("NotificationHandlerThread", notificationThread));
		}
	}

	/**
	 * GeoArea処理用ThreadにRunnableをセット.
	 * @param target
	 */
	public final synchronized void postGeoArea(final Runnable target){
		try {
			if (geoAreaThread == null) {
				geoAreaThread = new HandlerThread("pp_geo_area_thread");
				geoAreaThread.start();
			}
			String logLog = "[PPMainHandlerThreadTask][getGeoAreaThreadInstance]"
					+ " isAlive(): " + geoAreaThread.isAlive() + ", State: " + geoAreaThread.getState();
			Looper looper = geoAreaThread.getLooper();
			if (target != null && looper != null) {
				Handler mainHandler = new Handler(looper);
				mainHandler.post(target);
			}
		}catch (Exception e){
			EventSender.reportMessageDetail(appContext,ExceptionWrapper.wrap(e), threadStatus("GeoAreaHandlerThread", geoAreaThread));
		}
	}

	/**
	 * オフラインログ作成用Threadに即時実行するRunnableをセット.
	 * @param target
	 */
	public final boolean postLogCreate(final Runnable target){
		try {
			HandlerThread thread = getLogCreateThread();
			boolean ret = false;
			Looper lopper = thread.getLooper();
			if (target != null && lopper != null) {
				Handler mainHandler = new Handler(lopper);
				// Handler.post returns false when the Looper is quitting, and the caller then sees
				// false.
				ret = mainHandler.post(target);
			}
			return ret;
		}catch (Exception e){
			EventSender.reportMessageDetail(appContext,ExceptionWrapper.wrap(e), threadStatus("LogCreateHandlerThread", logCreateThread));
		}
		return false;
	}
}

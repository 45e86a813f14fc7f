package jp.evvetro.android.db;

/**
 * One database operation of the db.* stores: run() does the work, execute() runs it and turns any
 * error into a null result, which the stores read as failure.
 */
public abstract class DbTask {

	public abstract Object run() throws Exception;

	public Object execute() {
		try {
			return run();
		}
		catch (Exception e) {
			return null;
		}
	}
}

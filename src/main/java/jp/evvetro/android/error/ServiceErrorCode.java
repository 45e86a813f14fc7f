/*
 * Single code 7200, which ExceptionWrapper gives to a DeadObjectException.
 */
package jp.evvetro.android.error;

public enum ServiceErrorCode {
    DEAD_OBJECT_EXCEPTION(7200);

    private final int code;

    ServiceErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}

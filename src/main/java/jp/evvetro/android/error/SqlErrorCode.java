/*
 * Single code 7100, which ExceptionWrapper gives to an android.database.SQLException.
 */
package jp.evvetro.android.error;

public enum SqlErrorCode {
    SQL_EXCEPTION(7100);

    private final int code;

    SqlErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}

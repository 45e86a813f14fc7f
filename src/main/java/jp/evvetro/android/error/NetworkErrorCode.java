/*
 * Single code 7400, shared by the SSL, socket and timeout exceptions ExceptionWrapper recognises.
 */
package jp.evvetro.android.error;

public enum NetworkErrorCode {
    NETWORK_EXCEPTION(7400);

    private final int code;

    NetworkErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}

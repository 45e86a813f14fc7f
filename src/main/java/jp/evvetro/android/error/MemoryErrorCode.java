/*
 * Single code 7300, which ExceptionWrapper gives to an OutOfMemoryError.
 */
package jp.evvetro.android.error;

public enum MemoryErrorCode {
    OUT_OF_MEMORY_EXCEPTION(7300);

    private final int code;

    MemoryErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}

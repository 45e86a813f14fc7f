/*
 * Holds the single file error code 7500, read through getCode.
 */
package jp.evvetro.android.error;

public enum FileErrorCode {
    FILE_EXCEPTION(7500);

    private final int code;

    FileErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}

/*
 * Numeric codes 7001 to 7003 for validation failures of server, SDK-input and internal data, read
 * through getCode.
 */
package jp.evvetro.android.error;

public enum DataValidationErrorCode {
    SERVER_DATA_VALIDATE_EXCEPTION(7001),
    SDK_INPUT_DATA_VALIDATE_EXCEPTION(7002),
    INTERNAL_DATA_VALIDATE_EXCEPTION(7003);

    private final int code;

    DataValidationErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}

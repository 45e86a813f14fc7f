/*
 * Generic codes 7900 to 7903, which ExceptionWrapper gives to I/O, runtime and general exceptions
 * and to errors.
 */
package jp.evvetro.android.error;

public enum GenericErrorCode {
    IO_EXCEPTION(7900),
    RUNTIME_EXCEPTION(7901),
    EXCEPTION(7902),
    ERROR(7903);

    private final int code;

    GenericErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}

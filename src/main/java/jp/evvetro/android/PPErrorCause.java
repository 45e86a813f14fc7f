/*
 * Holds one error kind and one error cause exactly as passed to the constructor. NOTIFICATION is
 * the only kind, and seven of the eight causes are frequency variants.
 */
package jp.evvetro.android;

/**
 * Why a notice was not shown.
 */
public class PPErrorCause {

    public enum ErrorKind {
        NOTIFICATION
    }

    public enum ErrorCause {
        FREQUENCY,
        FREQUENCY_LOCAL_PER_DAY,
        FREQUENCY_LOCAL_NG_TIME,
        FREQUENCY_PER_NOTIFICATION,
        FREQUENCY_OPENED_COUNT,
        FREQUENCY_PER_DAY,
        FREQUENCY_NG_TIME,
        NOTIFICATION_INFO
    }

    private final ErrorKind errorKind;
    private final ErrorCause errorCause;

    public PPErrorCause(ErrorKind errorKind, ErrorCause errorCause) {
        this.errorKind = errorKind;
        this.errorCause = errorCause;
    }

    public ErrorKind getErrorKind() {
        return errorKind;
    }

    public ErrorCause getErrorCause() {
        return errorCause;
    }
}

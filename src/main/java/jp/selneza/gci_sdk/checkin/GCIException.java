/*
 * Checked exception carrying a message and its underlying cause.
 */
package jp.selneza.gci_sdk.checkin;

/**
 * Exception
 */
public class GCIException extends Exception {
    public GCIException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}

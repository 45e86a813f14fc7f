/*
 * SdkException fixed to code 7003 for internal data validation; the wrapping constructor prefixes
 * the cause's message and takes its class name.
 */
package jp.evvetro.android.error.wrap;

import jp.evvetro.android.error.DataValidationErrorCode;

public class InternalDataException extends SdkException {
    public InternalDataException() {
        super("PPInternalDataException", DataValidationErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.getCode());
    }

    public InternalDataException(Throwable throwable) {
        // throwable must be non-null; a null cause message shows as the text "null" after the
        // prefix.
        super("PPInternalDataException: " + throwable.getMessage(), throwable, DataValidationErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.getCode());
        setClassName(throwable.getClass().getName());
    }
}

/*
 * SdkException fixed to code 7002 for SDK input validation; the wrapping constructor prefixes the
 * cause's message and takes its class name.
 */
package jp.evvetro.android.error.wrap;

import jp.evvetro.android.error.DataValidationErrorCode;

public class SdkInputException extends SdkException {
    public SdkInputException() {
        super("PPSDKInputException", DataValidationErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.getCode());
    }

    public SdkInputException(Throwable throwable) {
        // throwable must be non-null; a null cause message shows as the text "null" after the
        // prefix.
        super("PPSDKInputException: " + throwable.getMessage(), throwable, DataValidationErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.getCode());
        setClassName(throwable.getClass().getName());
    }
}

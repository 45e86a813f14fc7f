/*
 * SdkException fixed to code 7001 for server data validation; the wrapping constructor prefixes
 * the cause's message and takes its class name.
 */
package jp.evvetro.android.error.wrap;

import jp.evvetro.android.error.DataValidationErrorCode;

public class ServerApiException extends SdkException {
    public ServerApiException() {
        super("PPServerAPIException", DataValidationErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.getCode());
    }

    public ServerApiException(Throwable throwable) {
        // throwable must be non-null; a null cause message shows as the text "null" after the
        // prefix.
        super("PPServerAPIException: " + throwable.getMessage(), throwable, DataValidationErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.getCode());
        setClassName(throwable.getClass().getName());
    }
}

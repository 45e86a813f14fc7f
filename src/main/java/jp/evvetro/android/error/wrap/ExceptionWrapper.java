/*
 * Converts any Throwable into an SdkException carrying a numeric code from the error-code enums.
 * wrap picks the code by comparing the exact runtime class name against a fixed list of platform
 * and Java exception types, and keeps the original as the cause. wrapNamed instead builds one of
 * the three data-validation subclasses when given one of their class names, and falls back to wrap
 * for a null or empty name. A null Throwable does not throw in either method; it yields a plain
 * SdkException with code 7902 and no cause.
 */
package jp.evvetro.android.error.wrap;

import android.database.SQLException;
import android.os.DeadObjectException;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import jp.evvetro.android.error.FileErrorCode;
import jp.evvetro.android.error.GenericErrorCode;
import jp.evvetro.android.error.MemoryErrorCode;
import jp.evvetro.android.error.NetworkErrorCode;
import jp.evvetro.android.error.ServiceErrorCode;
import jp.evvetro.android.error.SqlErrorCode;

public final class ExceptionWrapper {
    /**
     * Matching uses equals on class names, not instanceof, so a subclass does not inherit its
     * parent's code: an IllegalStateException gets 7902 rather than the RuntimeException code
     * 7901, and a FileNotFoundException gets 7500 rather than 7900.
     */
    public static SdkException wrap(Throwable e) {
        if (e == null) {
            return new SdkException("Exception is Null.", GenericErrorCode.EXCEPTION.getCode());
        } else {
            String exceptionClassName = e.getClass().getName();
            int errorCode;
            if (exceptionClassName.equals(SQLException.class.getName())) {
                errorCode = SqlErrorCode.SQL_EXCEPTION.getCode();
            } else if (exceptionClassName.equals(RuntimeException.class.getName())) {
                errorCode = GenericErrorCode.RUNTIME_EXCEPTION.getCode();
            } else if (exceptionClassName.equals(DeadObjectException.class.getName())) {
                errorCode = ServiceErrorCode.DEAD_OBJECT_EXCEPTION.getCode();
            } else if (!exceptionClassName.equals(SSLException.class.getName()) && !exceptionClassName.equals(SocketException.class.getName()) && !exceptionClassName.equals(SocketTimeoutException.class.getName()) && !exceptionClassName.equals(TimeoutException.class.getName())) {
                if (exceptionClassName.equals(FileNotFoundException.class.getName())) {
                    errorCode = FileErrorCode.FILE_EXCEPTION.getCode();
                } else if (exceptionClassName.equals(IOException.class.getName())) {
                    errorCode = GenericErrorCode.IO_EXCEPTION.getCode();
                } else if (exceptionClassName.equals(Exception.class.getName())) {
                    errorCode = GenericErrorCode.EXCEPTION.getCode();
                } else if (exceptionClassName.equals(OutOfMemoryError.class.getName())) {
                    errorCode = MemoryErrorCode.OUT_OF_MEMORY_EXCEPTION.getCode();
                } else if (exceptionClassName.equals(Error.class.getName())) {
                    errorCode = GenericErrorCode.ERROR.getCode();
                } else {
                    // Every class not listed above, checked or unchecked, gets the general code
                    // 7902.
                    errorCode = GenericErrorCode.EXCEPTION.getCode();
                }
            } else {
                errorCode = NetworkErrorCode.NETWORK_EXCEPTION.getCode();
            }

            String message = e.getMessage();
            // TextUtils.isEmpty is true for both null and "", so the returned exception always
            // carries a non-empty message.
            if (TextUtils.isEmpty(message)) {
                message = "Error Message is Null or Empty.";
            }

            // This constructor also records e's class name, so toString on the result shows the
            // original type rather than SdkException.
            return new SdkException(message, e,errorCode);
        }
    }

    /**
     * errorName is compared with the fully qualified names of the three validation subclasses; a
     * match builds that subclass around e with its fixed code and message prefix. Any other
     * non-empty name gives a 7902 SdkException whose message quotes the name and whose cause is e.
     */
    public static SdkException wrapNamed(Throwable e, String errorName) {
        if (e ==null) {
            return new SdkException("Exception is Null(errorName:"+errorName+").", GenericErrorCode.EXCEPTION.getCode());
        } else {
            if (TextUtils.isEmpty(errorName)) {
                return wrap(e);
            }
            if (errorName.equals(InternalDataException.class.getName())) {
                return new InternalDataException(e);
            } else if (errorName.equals(SdkInputException.class.getName())) {
                return new SdkInputException(e);
            } else if (errorName.equals(ServerApiException.class.getName())) {
                return new ServerApiException(e);
            }
            return new SdkException("Error Name is different(errorName:"+errorName+").", e,GenericErrorCode.EXCEPTION.getCode());
        }
    }
}

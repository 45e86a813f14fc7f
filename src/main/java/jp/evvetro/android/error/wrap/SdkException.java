/*
 * Throwable that adds an integer error code and a stored class name, which toString prints in
 * place of its own class. The three-argument constructor records the cause's class name, so a
 * wrapped exception prints as the original type: wrap(new IOException("x")) prints
 * "java.io.IOException: x" and reports code 7900.
 */
package jp.evvetro.android.error.wrap;

public class SdkException extends Throwable {
    private int errorCode;
    private String className;

    /**
     * errorCode keeps its default 0 with this constructor.
     */
    public SdkException() {
        super();
        this.className = this.getClass().getName();
    }

    public SdkException(String message, int code) {
        super(message);
        this.errorCode = code;
        this.className = this.getClass().getName();
    }

    /**
     * e is dereferenced for its class name, so it must be non-null.
     */
    public SdkException(String message, Throwable e, int code) {
        super(message, e);
        this.errorCode = code;
        this.className = e.getClass().getName();
    }

    public final int getErrorCode() {
        return errorCode;
    }

    public final void setClassName(String className) {
        this.className = className;
    }

    public final String getClassName() {
        return this.className;
    }

    @Override
    public String toString() {
        String name = this.className;
        // className is null only after setClassName(null); the real class name is used then.
        if (name == null) {
            name = this.getClass().getName();
        }

        String message = this.getLocalizedMessage();
        return message == null ? name : name + ": " + message;
    }
}

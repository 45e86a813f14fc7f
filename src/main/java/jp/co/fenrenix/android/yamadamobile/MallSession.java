/*
 * Immutable holder for one session ID; isValid is false when the ID is null or empty.
 */
package jp.co.fenrenix.android.yamadamobile;

/**
 * ショッピング(認証3)のセッション
 */
public class MallSession {
    private final String sessionId;

    public MallSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * セッションIDがあれば有効
     */
    public boolean isValid() {
        return sessionId != null && sessionId.length() > 0;
    }
}

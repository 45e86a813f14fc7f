package jp.co.fenrenix.android.yamadamobile;

import java.util.Date;

/**
 * ショッピング(認証3)のセッション
 */
public class MallSession {
    private final String sessionId;
    private final Date expires;

    public MallSession(String sessionId, Date expires) {
        this.sessionId = sessionId;
        this.expires = expires;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * セッションIDがあり、有効期限内であれば有効
     */
    public boolean isValid() {
        return sessionId != null && sessionId.length() > 0
                && (expires == null || new Date().before(expires));
    }
}

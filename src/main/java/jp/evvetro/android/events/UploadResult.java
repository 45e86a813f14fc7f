package jp.evvetro.android.events;

import java.util.List;

/**
 * ログ送信結果クラス
 */
public final class UploadResult {

    /** 成功したログのID */
    private List<Long> sentIds;

    /** 失敗したログのID */
    @SuppressWarnings("unused")
    private List<Long> failedIds;

    /** 送信結果("true"または"false") */
    private String status;

    /**
     * コンストラクタ
     * @param sentIds 成功したログのID
     * @param failedIds 失敗したログのID
     * @param status 送信結果("true"または"false")
     */
    public UploadResult(final List<Long> sentIds,
                        final List<Long> failedIds,
                        final String status) {
        // The lists are stored as passed, not copied, so later changes by the caller show through
        // the getters.
        this.sentIds = sentIds;
        this.failedIds = failedIds;
        this.status = status;
    }

    /**
     * sentIdsを取得する
     * @return sentIds
     */
    public final List<Long> getSentIds() {
        return sentIds;
    }

    /**
     * statusを取得する
     * @return status
     */
    public final String getStatus() {
        // A string, "true" or "false", not a boolean, so callers compare text.
        return status;
    }
}

package jp.evvetro.android.db.entity;

/**
 * One stored log row: an event (name and payload) or an error record. content is the text that
 * is uploaded; its first character is the '?' of the query string it was built as.
 */
public class LogEntity {
	public long id;
	public String eventName;
	public String payload;
	public String content;
}

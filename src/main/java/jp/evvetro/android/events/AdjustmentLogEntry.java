package jp.evvetro.android.events;

/**
 * A scheduled log send: its job id, the log type and the send time.
 */
public class AdjustmentLogEntry {
    private int jobId;
    private String logType;
    private long sendTime;

    public int getJobId() {
        return jobId;
    }

    public void setJobId(int jobId) {
        this.jobId = jobId;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}

package jp.evvetro.android.data.entity;

/**
 * An error record as EventSender builds it. The record store keys it by its error message
 * (plus a newline and the detail when there is one).
 */
public class RecordEntry
{
    public String platformVersion;
    public String nonce;
    public String sdkVersion;
    public String appId;
    public String appVersion;
    public String time;
    public String date;
    public String osVersion;
    public String errorCode;
    public String errorMessage;
    public String errorDetail;
    public String className;
    public String methodName;
    public String lineNumber;
    public String stackTrace;
    public String threadName;
    public String processName;
    public String deviceModel;
    public String manufacturer;
    public String networkType;
    public String carrier;
    public String latitude;
    public String longitude;
}

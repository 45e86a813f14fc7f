package sdk.core.lib.checkin;

/**
 * NFCチェックインパラメータ
 */
public class NfcCheckinParam {
    public String userId;
    public String mediumId;
    public String shopId;
    public String tagId;
}

package sdk.core.internal.data.model;

/**
 * 店舗情報
 */
public class ShopInfo {
    public String shopId;
    public String shopName;
    public String point;
    public String dailyBudget;
    public String receivingPattern;

    public ShopInfo(String shopId, String shopName, String point, String dailyBudget) {
        this(shopId, shopName, point, dailyBudget, null);
    }

    public ShopInfo(String shopId, String shopName, String point, String dailyBudget, String receivingPattern) {
        this.shopId = shopId;
        this.shopName = shopName;
        this.point = point;
        this.dailyBudget = dailyBudget;
        this.receivingPattern = receivingPattern;
    }
}

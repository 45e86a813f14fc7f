/*
 * Builds the NFC result URL by appending shopcd and sku parameters taken from the scanned text.
 */
package jp.co.fenrenix.android.yamadamobile;

/**
 * NFCスキャン結果からURLを生成する処理
 */
class ScanningCode {
    /**
     * Text containing both /sku and /shopcd yields the path segment after each; e.g.
     * x/sku/123/shopcd/45 with base u?a=1 gives u?a=1&shopcd=45&sku=123, and a missing segment
     * becomes 0. The five-x placeholder is filled first because its pattern would also match
     * inside the six-x one.
     */
    public String getUrlFromScanCode(String barcode, String url) {
        if ((barcode.contains("/sku") && barcode.contains("/shopcd"))) {
            url += "&shopcd=xxxxx&sku=xxxxxx";
            String skuStr = barcode.substring(barcode.indexOf("sku"));
            String[] skuStrList = skuStr.split("/", 0);
            String[] shopStrList = barcode.substring(barcode.indexOf("shopcd")).split("/", 0);
            String productId = skuStrList.length > 1 ? skuStrList[1] : "0";
            String storeId = shopStrList.length > 1 ? shopStrList[1] : "0";
            Log.d("productId = " + productId);
            Log.d("shopCode = " + storeId);
            url = url.replaceFirst("xxxxx", storeId);
            url = url.replaceFirst("xxxxxx", productId);
        } else {
            url += "&shopcd=0&sku=0";
        }
        return url;
    }
}

package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the check-in service (api.gmocheck.in, api-develop.gmocheck.in, api-sandbox.gmocheck.in):
 * the API under /v2 (shop, beacon, check-in, NFC and QR check-in, geofence list, API test) and the web pages
 * of the SDK's WebView (top, shop list and detail, maps, method, check-in history). It answers from its shops
 * and beacons in stubs/data/gci/shops.json, checks the check-in token that the SDK computes from medium_id,
 * cuid and the shared key and salt (same placeholders as the SDK's resources), and keeps issued one-time
 * tokens and check-in history in memory.
 */
public class GciRoutes implements Route {
    private JSONObject data;
    private final Map<String, String> onetimeTokens = new HashMap<>();
    private final Map<String, List<String>> history = new HashMap<>();
    private int checkinId;

    @Override
    public boolean handles(String host, String path) {
        return host.equals("api.gmocheck.in") || host.endsWith("-develop.gmocheck.in") || host.endsWith("-sandbox.gmocheck.in");
    }

    @Override
    public synchronized void handle(Exchange ex) throws IOException {
        try {
            if (data == null) {
                data = new JSONObject(new String(StubServer.readData("gci/shops.json"), StandardCharsets.UTF_8));
            }
            Map<String, String> p = ex.form();
            String path = ex.path;
            if (path.startsWith("/v2/")) {
                api(ex, path.substring(3), p);
            } else {
                page(ex, path, p);
            }
        } catch (JSONException e) {
            ex.reply(500, "text/plain", String.valueOf(e));
        }
    }

    private void api(Exchange ex, String path, Map<String, String> p) throws IOException, JSONException {
        if (path.equals("/test")) {
            json(ex, 200, success().put("params", new JSONObject(p)));
            return;
        }
        if (path.equals("/geofences")) {
            JSONArray list = new JSONArray();
            JSONArray shops = data.getJSONArray("shops");
            for (int i = 0; i < shops.length(); i++) {
                JSONObject s = shops.getJSONObject(i);
                list.put(new JSONObject().put("shop_id", s.getString("shop_id")).put("lat", s.getDouble("lat"))
                        .put("lon", s.getDouble("lon")).put("radius", s.getDouble("radius")));
            }
            json(ex, 200, success().put("geofences", list));
            return;
        }
        if (!validToken(p)) {
            json(ex, 401, error("invalid checkin_token"));
            return;
        }
        String cuid = p.get("cuid");
        switch (path) {
            case "/shop":
            case "/beacon": {
                JSONObject shop = shopBy("beacons", p.get("uuid"), p.get("major"), p.get("minor"));
                if (shop == null) {
                    json(ex, 404, error("beacon not found"));
                    return;
                }
                JSONObject reply = shopReply(shop).put("beacons", shop.getJSONArray("beacons"));
                if (path.equals("/shop")) {
                    reply.put("receiving_pattern", shop.getString("receiving_pattern"))
                            .put("is_geopush", shop.getString("is_geopush")).put("push_msg", shop.getString("push_msg"));
                } else {
                    String token = UUID.randomUUID().toString();
                    onetimeTokens.put(token, cuid + "/" + shop.getString("shop_id"));
                    reply.put("onetime_token", token);
                }
                json(ex, 200, reply);
                return;
            }
            case "/checkin": {
                String owner = onetimeTokens.remove(String.valueOf(p.get("onetime_token")));
                JSONObject shop = owner == null ? null : shopBy("shop_id", owner.substring(owner.indexOf('/') + 1), null, null);
                if (shop == null || !owner.startsWith(cuid + "/")) {
                    json(ex, 403, error("no check-in right"));
                    return;
                }
                json(ex, 200, checkin(cuid, shop, "beacon"));
                return;
            }
            case "/nfc/checkin": {
                JSONObject shop = shopBy("nfc_code", p.get("shop_id"), null, null);
                if (shop == null || p.get("nfc_uuid") == null || p.get("nfc_uuid").isEmpty()) {
                    json(ex, 404, error("shop not found"));
                    return;
                }
                json(ex, 200, checkin(cuid, shop, "nfc"));
                return;
            }
            case "/qr/checkin": {
                JSONObject shop = shopBy("qr_code", p.get("qr_shop_code"), null, null);
                if (shop == null) {
                    json(ex, 404, error("shop not found"));
                    return;
                }
                double meters = distance(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")),
                        shop.getDouble("lat"), shop.getDouble("lon"));
                if (meters > shop.getDouble("radius")) {
                    json(ex, 403, error("out of the shop's area"));
                    return;
                }
                json(ex, 200, checkin(cuid, shop, "qr"));
                return;
            }
            default:
                json(ex, 404, error("no api " + path));
        }
    }

    private void page(Exchange ex, String path, Map<String, String> p) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        String title;
        JSONArray shops = data.getJSONArray("shops");
        if (path.equals("/history")) {
            if (!validToken(p)) {
                ex.reply(401, "text/html", "<html><body>invalid checkin_token</body></html>");
                return;
            }
            title = "チェックイン履歴";
            for (String line : history.getOrDefault(p.get("cuid"), new ArrayList<>())) {
                body.append("<p>").append(line).append("</p>\n");
            }
        } else if (path.startsWith("/shops/")) {
            JSONObject shop = shopBy("shop_id", path.substring(7), null, null);
            if (shop == null) {
                ex.reply(404, "text/html", "<html><body>shop not found</body></html>");
                return;
            }
            title = shop.getString("shop_name");
            body.append("<p>").append(shop.getString("point")).append(" ポイント</p>\n");
        } else if (path.equals("/top") || path.equals("/shops") || path.equals("/maps") || path.equals("/method")) {
            title = path.substring(1);
            for (int i = 0; i < shops.length(); i++) {
                JSONObject s = shops.getJSONObject(i);
                body.append("<p><a href=\"/shops/").append(s.getString("shop_id")).append("\">")
                        .append(s.getString("shop_name")).append("</a></p>\n");
            }
        } else {
            ex.reply(404, "text/html", "<html><body>not found</body></html>");
            return;
        }
        String html = new String(StubServer.readData("gci/page.html"), StandardCharsets.UTF_8)
                .replace("{title}", title).replace("{body}", body.toString());
        ex.reply(200, "text/html", html);
    }

    private JSONObject checkin(String cuid, JSONObject shop, String method) throws JSONException {
        int id = ++checkinId;
        history.computeIfAbsent(cuid, k -> new ArrayList<>())
                .add(id + " " + method + " " + shop.getString("shop_name") + " " + shop.getString("point"));
        return shopReply(shop).put("checkin_id", id).put("has_coupon", shop.getInt("has_coupon"))
                .put("message", shop.getString("shop_name") + "でチェックインしました");
    }

    private JSONObject shopReply(JSONObject shop) throws JSONException {
        return success().put("shop_id", shop.getString("shop_id")).put("shop_name", shop.getString("shop_name"))
                .put("point", shop.getString("point"));
    }

    /** The shop whose field (or, for "beacons", one of whose beacons) matches. */
    private JSONObject shopBy(String field, String value, String major, String minor) throws JSONException {
        JSONArray shops = data.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) {
            JSONObject shop = shops.getJSONObject(i);
            if (!field.equals("beacons")) {
                if (shop.getString(field).equals(value)) {
                    return shop;
                }
                continue;
            }
            JSONArray beacons = shop.getJSONArray("beacons");
            for (int j = 0; j < beacons.length(); j++) {
                JSONObject b = beacons.getJSONObject(j);
                if (b.getString("uuid").equalsIgnoreCase(String.valueOf(value))
                        && String.valueOf(b.getInt("major")).equals(major) && String.valueOf(b.getInt("minor")).equals(minor)) {
                    return shop;
                }
            }
        }
        return null;
    }

    /** HMAC-SHA256 (key) of medium_id ":" cuid salt, in hex, as the SDK computes it. */
    private boolean validToken(Map<String, String> p) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(data.getString("checkin_key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((p.get("medium_id") + ":" + p.get("cuid") + data.getString("checkin_salt"))
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return p.get("cuid") != null && hex.toString().equals(p.get("checkin_token"));
        } catch (Exception e) {
            return false;
        }
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.toRadians(1);
        double a = Math.pow(Math.sin((lat2 - lat1) * r / 2), 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.pow(Math.sin((lon2 - lon1) * r / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("result", "success");
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("result", "error").put("error", message);
    }

    private static void json(Exchange ex, int status, JSONObject body) throws IOException {
        ex.reply(status, "application/json", body.toString());
    }
}

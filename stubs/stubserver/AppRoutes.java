package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the app's mobile API (app.example: GetInitializeInfo, Reissue, GetMemberInfo, Auth3) and for
 * the web pages and menu icons that the app's web screen loads (sp.shop.example, mall.shop.example,
 * support.example). The API answers in XML with a ten-digit result code; members and their passwords and
 * app ids are in data/app/members.txt, the init info in data/app/init.xml, pages are made from the module name.
 */
public class AppRoutes implements Route {
    static final String OK = "0000000000";
    static final String AUTH_ERROR = "1000000001";
    static final String REISSUE_REQUIRED = "1000000005";

    /** A result code that every API answer carries instead of its own (e.g. maintenance); null for none. */
    public static volatile String status;

    /** The parameters of the API calls, latest last (action -> form). */
    public static final Map<String, Map<String, String>> calls = new ConcurrentHashMap<>();

    /** API keys issued by Reissue -> member id. */
    private final Map<String, String> apiKeys = new ConcurrentHashMap<>();

    @Override
    public boolean handles(String host, String path) {
        return host.equals("app.example") || host.endsWith("shop.example") || host.equals("support.example");
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        if (!ex.host.equals("app.example")) {
            page(ex);
            return;
        }
        Map<String, String> form = ex.form();
        String action = form.getOrDefault("action", "");
        calls.put(action, form);
        if (status != null) {
            xml(ex, "<result>" + status + "</result><message>" + message(status) + "</message>");
            return;
        }
        switch (action) {
            case "GetInitializeInfo":
                ex.reply(200, "text/xml", StubServer.readData("app/init.xml"));
                return;
            case "Reissue": {
                String[] member = member(form.get("memberid"));
                if (member == null || !member[1].equals(form.get("password"))) {
                    xml(ex, "<result>" + AUTH_ERROR + "</result><message>" + message(AUTH_ERROR) + "</message>");
                    return;
                }
                String apiKey = UUID.randomUUID().toString().replace("-", "");
                apiKeys.put(apiKey, member[0]);
                xml(ex, "<result>" + OK + "</result><memberid>" + member[0] + "</memberid><apikey>" + apiKey
                        + "</apikey><appid>" + member[2] + "</appid>");
                return;
            }
            case "GetMemberInfo": {
                String memberId = apiKeys.get(form.getOrDefault("apikey", ""));
                xml(ex, memberId == null ? "<result>" + AUTH_ERROR + "</result>"
                        : "<result>" + OK + "</result><memberid>" + memberId + "</memberid>");
                return;
            }
            case "Auth3": {
                boolean known = false;
                for (String line : members()) {
                    String[] m = line.split("\\s+");
                    known |= m.length == 3 && m[2].equals(form.get("appid"));
                }
                xml(ex, known ? "<result>" + OK + "</result><sessionid>" + UUID.randomUUID() + "</sessionid>"
                        : "<result>" + REISSUE_REQUIRED + "</result>");
                return;
            }
            default:
                ex.reply(404, "text/plain", "unknown action " + action);
        }
    }

    private static String message(String code) {
        switch (code) {
            case AUTH_ERROR: return "会員IDまたはパスワードが正しくありません。";
            case "1000000003": return "メンテナンス中です。";
            case "1000000004": return "アプリのバージョンが古いため、ご利用いただけません。";
            default: return "エラーが発生しました。";
        }
    }

    private static void xml(Exchange ex, String body) throws IOException {
        ex.reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>");
    }

    private static Iterable<String> members() throws IOException {
        return Files.readAllLines(StubServer.dataFile("app/members.txt").toPath(), StandardCharsets.UTF_8);
    }

    /** member id, password, app id */
    private static String[] member(String memberId) throws IOException {
        for (String line : members()) {
            String[] m = line.split("\\s+");
            if (m.length == 3 && m[0].equals(memberId)) {
                return m;
            }
        }
        return null;
    }

    private static void page(Exchange ex) throws IOException {
        if (ex.path.startsWith("/icons/")) {
            java.io.File icon = StubServer.dataFile("app" + ex.path);
            if (icon.isFile()) {
                ex.reply(200, "image/png", Files.readAllBytes(icon.toPath()));
            } else {
                ex.reply(404, "text/plain", "no icon " + ex.path);
            }
            return;
        }
        String module = ex.query().getOrDefault("module", "top");
        ex.reply(200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + module + "</title></head>"
                + "<body><h1>" + ex.host + " " + module + "</h1><p>" + ex.path + "</p></body></html>");
    }
}

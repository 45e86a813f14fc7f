package stubserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the ALog log server (com.android.alog.AlogSendManager): takes the PUT of
 * "<base>storeV2/<name>.zip" (or "test/" in the debug mode) with Basic authorization, a zip holding
 * one "<name>.csv", and keeps the csv text by file name. The code's base URL is blank, so no host is
 * listed for it; the route answers on whichever host a given URL names.
 */
public class AlogRoutes implements Route {
    /** The csv text of each upload, by zip file name. */
    public static final Map<String, String> UPLOADS = new ConcurrentHashMap<>();

    @Override
    public boolean handles(String host, String path) {
        return path.matches(".*/(storeV2|test)/[^/]+\\.zip");
    }

    @Override
    public void handle(Exchange exchange) throws IOException {
        if (!"PUT".equals(exchange.method())) {
            exchange.reply(405, "text/plain", "PUT only");
            return;
        }
        String auth = exchange.header("Authorization");
        if (auth == null || !auth.startsWith("Basic ") || auth.trim().length() == "Basic".length()) {
            exchange.reply(401, "text/plain", "no credentials");
            return;
        }
        String name = exchange.path.substring(exchange.path.lastIndexOf('/') + 1);
        String csvName = name.substring(0, name.length() - ".zip".length()) + ".csv";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(exchange.body()))) {
            ZipEntry entry = zip.getNextEntry();
            if (entry == null || !entry.getName().equals(csvName)) {
                exchange.reply(400, "text/plain", "the zip must hold " + csvName);
                return;
            }
            UPLOADS.put(name, new String(zip.readAllBytes(), StandardCharsets.UTF_8));
        }
        exchange.reply(201, "text/plain", "");
    }
}

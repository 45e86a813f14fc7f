package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the user-information disclosure host of the Kotlin core (jp.co.evvetro.ppsdk_core,
 * PP3CConst.userInformationDisclosureDomain): a static host that serves each app's pages
 * /ppsdk3/&lt;sha256("android/" + package)&gt;/{darkmode,lightmode}.html and its data.json.gz,
 * from stubs/data/pp3c/&lt;hash&gt;/ (data.json is gzipped on the way out).
 */
public class Pp3cRoutes implements Route {
    private static final String HOST = "disclosure.example";
    private static final String PREFIX = "/ppsdk3/";

    @Override
    public boolean handles(String host, String path) {
        return HOST.equals(host) && path.startsWith(PREFIX);
    }

    @Override
    public void handle(Exchange exchange) throws IOException {
        String[] parts = exchange.path.substring(PREFIX.length()).split("/");
        String page = parts.length == 2 && parts[0].matches("[0-9a-f]{64}") ? parts[1] : "";
        boolean gzip = page.equals("data.json.gz");
        File file = StubServer.dataFile("pp3c/" + parts[0] + "/" + (gzip ? "data.json" : page));
        if (!(gzip || page.matches("(dark|light)mode\\.html")) || !file.isFile()) {
            exchange.reply(404, "text/plain", "not found");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (!gzip) {
            exchange.reply(200, "text/html; charset=utf-8", data);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(data);
        }
        exchange.reply(200, "application/gzip", out.toByteArray());
    }
}

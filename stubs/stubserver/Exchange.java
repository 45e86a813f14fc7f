package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** A request to the stand-in server and its reply. */
public class Exchange {
    public final HttpExchange http;
    public final String host;
    public final String path;
    private byte[] body;

    Exchange(HttpExchange http, String host) {
        this.http = http;
        this.host = host;
        this.path = http.getRequestURI().getPath();
    }

    public String method() {
        return http.getRequestMethod();
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    public byte[] body() throws IOException {
        if (body == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = http.getRequestBody()) {
                in.transferTo(out);
            }
            body = out.toByteArray();
        }
        return body;
    }

    public String bodyText() throws IOException {
        return new String(body(), StandardCharsets.UTF_8);
    }

    /** The query string's parameters. */
    public Map<String, String> query() {
        return parse(http.getRequestURI().getRawQuery());
    }

    /** The parameters of a form-encoded body, or of the query string where the body is empty. */
    public Map<String, String> form() throws IOException {
        Map<String, String> map = query();
        map.putAll(parse(bodyText()));
        return map;
    }

    public static Map<String, String> parse(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public void reply(int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            http.getResponseHeaders().set("Content-Type", contentType);
        }
        http.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(data);
        }
    }

    public void reply(int status, String contentType, String text) throws IOException {
        reply(status, contentType + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Holds the target URL, method, service and region, plus static steps of an AWS Signature Version
 * 4 signature that feed each other. signedHeaderNames and canonicalHeaders come from one header
 * map and canonicalQuery from the parameters. canonicalRequest joins these with the payload hash,
 * stringToSign hashes that under a date and scope, and hmacSha256 signs the result. The two UTC
 * formats supply the x-amz-date and the scope date strings.
 */
package jp.evvetro.android.signing;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.util.HexUtil;

/**
 * The parts of an AWS Signature Version 4 request signature: canonical headers, query and request,
 * the string to sign and HMAC-SHA256. The subclass puts them together.
 */
public abstract class AwsRequestBase {

    /** x-amz-date format (UTC) */
    protected static final DateFormat timeFormat = utcFormat("yyyyMMdd'T'HHmmss'Z'");

    /** Credential scope date format (UTC) */
    protected static final DateFormat dateFormat = utcFormat("yyyyMMdd");

    protected final URL url;
    protected final String method;
    protected final String service;
    protected final String region;

    protected AwsRequestBase(URL url, String method, String service, String region) {
        this.url = url;
        this.method = method;
        this.service = service;
        this.region = region;
    }

    private static DateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // A fixed zero offset keeps the device's own time zone out of the stamps.
        format.setTimeZone(new SimpleTimeZone(0, "UTC"));
        return format;
    }

    /**
     * Lower-case header names, sorted and joined with ";".
     */
    protected static String signedHeaderNames(Map<String, String> headers) {
        List<String> names = new ArrayList<>();
        for (String name : headers.keySet()) {
            // Names are lower-cased before sorting, so {"Host", "X-Amz-Date"} gives
            // "host;x-amz-date".
            names.add(name.toLowerCase(Locale.US));
        }
        Collections.sort(names);
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * One "name:value\n" line per header, names in lower case and sorted, values trimmed with
     * inner runs of spaces folded to one.
     */
    protected static String canonicalHeaders(Map<String, String> headers) {
        SortedMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // Runs of spaces fold to one after trimming, so "  a   b " becomes "a b"; tabs are
            // left as they are.
            sorted.put(entry.getKey().toLowerCase(Locale.US), entry.getValue().trim().replaceAll(" +", " "));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            // Each line, the last included, ends with "\n" as the canonical form requires.
            sb.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * The query parameters URI-encoded and sorted by name, "" for none.
     */
    protected static String canonicalQuery(Map<String, String> params) {
        // A null map and an empty map both give "".
        if (params == null || params.isEmpty()) {
            return "";
        }
        SortedMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Sorting uses the encoded names, so {"b": "1 2", "a": "x"} gives "a=x&b=1%202".
            sorted.put(uriEncode(entry.getKey(), false), uriEncode(entry.getValue(), false));
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }

    /**
     * Method, path, query, headers, signed header names and payload hash, one per line.
     */
    protected static String canonicalRequest(URL endpoint, String method, String query, String signedHeaders,
                                             String canonHeaders, String bodyHash) {
        String path = endpoint.getPath();
        // An empty path is signed as "/".
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        // canonHeaders already ends with "\n", so the added "\n" leaves the empty line between the
        // headers and the signed header names.
        return method + "\n"
                + uriEncode(path, true) + "\n"
                + query + "\n"
                + canonHeaders + "\n"
                + signedHeaders + "\n"
                + bodyHash;
    }

    protected static String stringToSign(String scheme, String algorithm, String dateTime, String scope,
                                         String canonRequest) {
        // A scheme "AWS4" and an algorithm "HMAC-SHA256" give "AWS4-HMAC-SHA256" on the first
        // line; the last line is the hex SHA-256 of the canonical request.
        return scheme + "-" + algorithm + "\n"
                + dateTime + "\n"
                + scope + "\n"
                + HexUtil.toHex(sha256(canonRequest));
    }

    protected static byte[] hmacSha256(String data, byte[] key, String algorithm) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // The same algorithm name, such as "HmacSHA256", names both the Mac and its key.
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Checked failures become an unchecked IllegalStateException, so callers need no try
            // block.
            throw new IllegalStateException("Unable to calculate a request signature: " + e.getMessage(), e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Unable to compute hash: " + e.getMessage(), e);
        }
    }

    /**
     * RFC 3986 encoding: unreserved characters stay, everything else is %XX; "/" stays in a path.
     */
    private static String uriEncode(String text, boolean keepSlash) {
        String encoded;
        try {
            // URLEncoder encodes for HTML forms: space becomes "+", "*" is left as it is, and "~"
            // becomes "%7E". The replacements move this to RFC 3986 form, so "a b*~/" goes from
            // "a+b*%7E%2F" to "a%20b%2A~%2F". A null text encodes as "".
            encoded = URLEncoder.encode(text == null ? "" : text, "UTF-8")
                    .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            encoded = text;
        }
        // In a path "%2F" turns back into "/", so "/x y" gives "/x%20y".
        return keepSlash ? encoded.replace("%2F", "/") : encoded;
    }
}

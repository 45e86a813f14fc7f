/*
 * Rebuilds Signature Version 4 signatures for two S3 GET requests from the pieces AwsRequestBase
 * exposes, and compares them with fixed hex results. One request has a Range header and no query.
 * The other has query parameters and no extra header.
 */
package jp.evvetro.android.signing;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import jp.evvetro.android.util.HexUtil;

/** The SigV4 parts against the S3 examples of the published specification (us-east-1, 2013-05-24). */
public class AwsRequestBaseTest {

    /**
     * The same value serves as the x-amz-content-sha256 header and as the payload hash of the
     * canonical request, so the two always agree.
     */
    private static final String EMPTY = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    /**
     * Adds the Host, content-hash and date headers to the caller's map, then builds the canonical
     * request and the string to sign. The signing key is derived by chaining HMAC-SHA256 over
     * date, region, service and terminator, starting from the secret with "AWS4" in front. The hex
     * HMAC of the string to sign is the signature.
     */
    private static String signature(String url, Map<String, String> headers, Map<String, String> params) throws Exception {
        headers.put("Host", "examplebucket.s3.amazonaws.com");
        headers.put("x-amz-content-sha256", EMPTY);
        headers.put("x-amz-date", "20130524T000000Z");
        String canon = AwsRequestBase.canonicalRequest(new URL(url), "GET", AwsRequestBase.canonicalQuery(params),
                AwsRequestBase.signedHeaderNames(headers), AwsRequestBase.canonicalHeaders(headers), EMPTY);
        String toSign = AwsRequestBase.stringToSign("AWS4", "HMAC-SHA256", "20130524T000000Z",
                "20130524/us-east-1/s3/aws4_request", canon);
        byte[] key = AwsRequestBase.hmacSha256("20130524", "AWS4wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY".getBytes(), "HmacSHA256");
        for (String part : new String[]{"us-east-1", "s3", "aws4_request"}) {
            key = AwsRequestBase.hmacSha256(part, key, "HmacSHA256");
        }
        return HexUtil.toHex(AwsRequestBase.hmacSha256(toSign, key, "HmacSHA256"));
    }

    @Test
    public void signsLikeThePublishedExamples() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Range", "bytes=0-9");
        assertEquals("f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
                signature("https://examplebucket.s3.amazonaws.com/test.txt", headers, new HashMap<>()));

        // HashMap iteration order is unspecified, so a stable signature depends on canonicalQuery
        // putting the parameters in order itself.
        Map<String, String> params = new HashMap<>();
        params.put("max-keys", "2");
        params.put("prefix", "J");
        assertEquals("34b48302e7b5fa45bde8084f4b7868a86f0a534bc59db6670ed5711ef69dc6f7",
                signature("https://examplebucket.s3.amazonaws.com/?max-keys=2&prefix=J", new HashMap<>(), params));
    }
}

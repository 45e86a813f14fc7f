/*
 * Builds the value of an AWS Signature Version 4 Authorization header for one request, from the
 * URL, method, service and region given to the constructor. sign stamps the headers, builds the
 * canonical request and the string to sign through AwsRequestBase helpers, then signs that string
 * with a key chained by HMAC-SHA256 from the secret key.
 */
package jp.evvetro.android.signing;

import android.text.TextUtils;

import java.net.URL;
import java.util.Date;
import java.util.Map;

import jp.evvetro.android.util.HexUtil;

public final class AwsRequestSigner extends AwsRequestBase {

    public AwsRequestSigner(URL url, String method, String service, String region) {
        super(url, method, service, region);
    }

    public final String sign(final Map<String,String> headers,
                             final Map<String,String> params,
                             final String content,
                             final String accessKey,
                             final String secretKey,
                             final String securityToken) {
        final Map<String,String> headersLocal = headers;
        Date date = new Date();
        String amzDate = AwsRequestBase.timeFormat.format(date);
        // The caller's map itself is changed: x-amz-date, Host and, when a token is given,
        // x-amz-security-token are added before the signed header list is taken, so all of them
        // are signed and must go out with the request.
        headersLocal.put("x-amz-date", amzDate);
        final String host = this.url.getHost();
        final int port = this.url.getPort();

        // URL.getPort returns -1 when the URL has no explicit port, so Host is the bare host name
        // unless a port was written.
        headersLocal.put("Host", (port >= 0) ? host + ":" + Integer.toString(port) : host);
        if(!TextUtils.isEmpty(securityToken)) {
            headersLocal.put("x-amz-security-token", securityToken);
        }
        final String signedHeaders = signedHeaderNames(headersLocal);
        final String canonHeaders = canonicalHeaders(headersLocal);
        final String canonQuery = canonicalQuery(params);
        final String canonRequest = canonicalRequest(this.url, this.method, canonQuery, signedHeaders, canonHeaders, content);
        // The scope date comes from the same Date as x-amz-date, so both name the same day.
        final String shortDate = AwsRequestBase.dateFormat.format(date);
        final String scope = shortDate + "/" + this.region + "/" + this.service + "/aws4_request";
        final String result = stringToSign("AWS4", "HMAC-SHA256", amzDate, scope, canonRequest);
        // Key chain: the date is signed with "AWS4" plus the secret key as the key, and each later
        // step signs region, service and then "aws4_request" with the previous result as its key.
        final byte[] kDate = hmacSha256(shortDate, ("AWS4" + secretKey).getBytes(), "HmacSHA256");
        final byte[] kRegion = hmacSha256(this.region, kDate, "HmacSHA256");
        final byte[] kService = hmacSha256(this.service, kRegion, "HmacSHA256");
        final byte[] kSigning = hmacSha256("aws4_request", kService, "HmacSHA256");
        final byte[] signature = hmacSha256(result, kSigning, "HmacSHA256");

        String signatureString = "";
        signatureString += "AWS4-HMAC-SHA256" + " ";
        signatureString += "Credential=" + accessKey + "/" + scope + ", ";
        signatureString += "SignedHeaders=" + signedHeaders + ", ";
        signatureString += "Signature=" + HexUtil.toHex(signature);

        return signatureString;
    }

}

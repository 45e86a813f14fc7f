/*
 * Sends each request by host and path to a handler that answers with fixed or recorded data.
 */
package stubserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for TapTrack's servers (net.lanvevik.trainad_lib):
 * - the tracker, https://tracker.example/vrproject/: optoutCheck.php answers 1 for a yid listed in
 *   stubs/data/taptrack/optout.txt and 0 otherwise; setUserData2.php and setActivityData2.php keep the
 *   bodies they receive (in userData and activityData);
 * - a plain sign-in and push service in place of Amazon Cognito Identity (GetId and GetCredentialsForIdentity
 *   hand out an identity and made-up keys, unchecked) and Amazon SNS (CreatePlatformEndpoint keeps one
 *   endpoint ARN per token, SetEndpointAttributes keeps the attributes of a known endpoint; no signature
 *   check, nothing is pushed).
 */
public class TapTrackRoutes implements Route {
    public static final TapTrackRoutes INSTANCE = new TapTrackRoutes();

    public final List<String> userData = new CopyOnWriteArrayList<>();
    public final List<String> activityData = new CopyOnWriteArrayList<>();
    /** token -> endpoint ARN */
    public final Map<String, String> endpoints = new ConcurrentHashMap<>();
    /** endpoint ARN -> its attributes */
    public final Map<String, Map<String, String>> endpointAttributes = new ConcurrentHashMap<>();

    private static final String SNS_NS = "http://sns.amazonaws.com/doc/2010-03-31/";

    @Override
    public boolean handles(String host, String path) {
        return (host.equals("tracker.example") && path.startsWith("/vrproject/"))
                || host.equals("sns.ap-northeast-1.amazonaws.com")
                || host.equals("cognito-identity.ap-northeast-1.amazonaws.com");
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        if (ex.host.startsWith("cognito-identity.")) {
            cognito(ex);
        } else if (ex.host.startsWith("sns.")) {
            sns(ex);
        } else if (ex.path.equals("/vrproject/optoutCheck.php")) {
            String yid = ex.form().getOrDefault("yid", "");
            List<String> optedOut = List.of(new String(StubServer.readData("taptrack/optout.txt")).split("\\R"));
            ex.reply(200, "text/plain", optedOut.contains(yid) ? "1" : "0");
        } else if (ex.path.equals("/vrproject/setUserData2.php")) {
            userData.add(ex.bodyText());
            ex.reply(200, "text/plain", "OK");
        } else if (ex.path.equals("/vrproject/setActivityData2.php")) {
            String csv = ex.bodyText();
            activityData.add(csv);
            ex.reply(200, "text/plain", String.valueOf(csv.split("\r\n").length));
        } else {
            ex.reply(404, "text/plain", "not found");
        }
    }

    private void cognito(Exchange ex) throws IOException {
        String target = String.valueOf(ex.header("X-Amz-Target"));
        // GetId ignores the request body, so every call gives a new identity, unlike Cognito,
        // which needs an IdentityPoolId and returns the same identity for the same logins.
        if (target.endsWith(".GetId")) {
            ex.reply(200, "application/x-amz-json-1.1",
                    "{\"IdentityId\":\"ap-northeast-1:" + UUID.randomUUID() + "\"}");
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            String body = ex.bodyText();
            String id = body.replaceFirst("(?s).*\"IdentityId\"\\s*:\\s*\"([^\"]*)\".*", "$1");
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            ex.reply(200, "application/x-amz-json-1.1", "{\"IdentityId\":\"" + id + "\",\"Credentials\":{"
                    + "\"AccessKeyId\":\"STANDINKEY\",\"SecretKey\":\"standin\",\"SessionToken\":\"standin\","
                    + "\"Expiration\":" + expiration + "}}");
        } else {
            ex.reply(400, "application/x-amz-json-1.1",
                    "{\"__type\":\"UnknownOperationException\",\"message\":\"" + target + "\"}");
        }
    }

    private void sns(Exchange ex) throws IOException {
        Map<String, String> form = ex.form();
        String action = form.getOrDefault("Action", "");
        if (action.equals("CreatePlatformEndpoint")) {
            String token = form.get("Token");
            String app = form.getOrDefault("PlatformApplicationArn", "");
            if (token == null || token.isEmpty() || !app.contains(":app/")) {
                snsError(ex, 400, "InvalidParameter", "Invalid parameter: Token or PlatformApplicationArn");
                return;
            }
            // The ARN is keyed by token alone, so a token sent again with another
            // PlatformApplicationArn gets the first application's endpoint back, unlike SNS, where
            // each endpoint belongs to one application.
            String arn = endpoints.computeIfAbsent(token,
                    t -> app.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID());
            endpointAttributes.putIfAbsent(arn, new ConcurrentHashMap<>(Map.of("Token", token, "Enabled", "true")));
            snsReply(ex, action, "<EndpointArn>" + arn + "</EndpointArn>");
        } else if (action.equals("SetEndpointAttributes")) {
            Map<String, String> attributes = endpointAttributes.get(form.getOrDefault("EndpointArn", ""));
            if (attributes == null) {
                snsError(ex, 404, "NotFound", "Endpoint does not exist");
                return;
            }
            // Any attribute name is stored as given, while SNS accepts only its known endpoint
            // attributes such as Token, Enabled and CustomUserData.
            for (int i = 1; form.containsKey("Attributes.entry." + i + ".key"); i++) {
                attributes.put(form.get("Attributes.entry." + i + ".key"), form.get("Attributes.entry." + i + ".value"));
            }
            snsReply(ex, action, null);
        } else {
            snsError(ex, 400, "InvalidAction", "Unknown action " + action);
        }
    }

    private static void snsReply(Exchange ex, String action, String result) throws IOException {
        ex.reply(200, "text/xml", "<" + action + "Response xmlns=\"" + SNS_NS + "\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</" + action + "Response>");
    }

    private static void snsError(Exchange ex, int status, String code, String message) throws IOException {
        ex.reply(status, "text/xml", "<ErrorResponse xmlns=\"" + SNS_NS + "\"><Error><Type>Sender</Type><Code>"
                + code + "</Code><Message>" + message + "</Message></Error><RequestId>" + UUID.randomUUID()
                + "</RequestId></ErrorResponse>");
    }
}

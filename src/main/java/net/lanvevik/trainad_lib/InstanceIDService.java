/*
 * Registers the device's Firebase push token with an Amazon SNS platform application and records
 * it locally. onTokenRefresh and tokenRegister both hand the token to sendRegistrationToServer,
 * which authenticates through a Cognito identity pool, gets an endpoint ARN from
 * createEndpointArn, saves token and ARN in the "DataStore" preferences, then sets the endpoint's
 * Token and Enabled attributes. The saved DeviceToken is later read by
 * TapLocatorManager.setupAlarm and sent with the user data. Every SNS call here is synchronous
 * network I/O.
 */
package net.lanvevik.trainad_lib;

import android.content.SharedPreferences;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

public class InstanceIDService extends FirebaseInstanceIdService {
	
	/**
	 * Kept in the same region, ap-northeast-1, as APPLICATION_ARN and the Cognito pool used in
	 * sendRegistrationToServer.
	 */
	private static final String ENDPOINT =
		    "https://sns.ap-northeast-1.amazonaws.com";

	private static final String APPLICATION_ARN =
		 "arn:aws:sns:ap-northeast-1:123456789012:app/GCM/YOUR_APP_NAME";
    @Override
    public void onTokenRefresh() {
        // Gets called when token is refresh
        super.onTokenRefresh();
        String refreshedToken;
        try {
            // Any failure, including a null token or an SNS error, is only logged; nothing is
            // retried here.
            refreshedToken = FirebaseInstanceId.getInstance().getToken();
            sendRegistrationToServer(refreshedToken);
        }catch( Throwable th ) {
            Timber.e( th );
        }
    }
    /**
     * Unlike onTokenRefresh this does not catch, so SNS errors and unmatched
     * InvalidParameterExceptions reach the caller, and it must run off the main thread.
     */
    public void tokenRegister(String refreshedToken){
    	  sendRegistrationToServer(refreshedToken);
    }
    private void sendRegistrationToServer(String refreshedToken){
    	 AmazonSNSClient sns;
         CognitoCachingCredentialsProvider provider =
                 new CognitoCachingCredentialsProvider(
                         getApplicationContext(),
                         "ap-northeast-1:00000000-0000-0000-0000-000000000000", // Amazon Cognito Identity Pool ID
                    Regions.AP_NORTHEAST_1 // Region
         );
    		 sns = new AmazonSNSClient(provider);
    		 sns.setEndpoint(ENDPOINT);

    		    // Store the endpoint ARN for future use.
    		    String endpointArn = createEndpointArn(refreshedToken,sns);

    		    // The ARN is saved before the attribute update, so it is kept even if
    		    // setEndpointAttributes then fails.
    		    SharedPreferences prefs =
    		        getSharedPreferences("DataStore", MODE_PRIVATE);
    		    SharedPreferences.Editor editor = prefs.edit();
    		    editor.putString("DeviceToken", refreshedToken);
    		    editor.putString("EndpointArn", endpointArn);
    		    editor.apply();

    		    // Re-sending Token with Enabled=true makes an endpoint reused from the
    		    // already-exists path, or one SNS has disabled, point at this token and accept
    		    // messages again.
    		    Map<String, String> attri = new HashMap<String, String>();
    		    attri.put("Token", refreshedToken);
    		    attri.put("Enabled", "true");
    		    SetEndpointAttributesRequest request =
    		        new SetEndpointAttributesRequest()
    		                .withEndpointArn(endpointArn)
    		                .withAttributes(attri);
    		    sns.setEndpointAttributes(request);
    	
    	// set token to Amazon SNS platform endpoint.. and store Endpoint Arn in SharedPreferences    	
    }
    
    /**
     * Returns a new or existing Platform Application Endpoint ARN.
     */
    private String createEndpointArn(String deviceToken,AmazonSNSClient sns) {
        CreatePlatformEndpointRequest req = new CreatePlatformEndpointRequest()
            .withPlatformApplicationArn(APPLICATION_ARN)
            .withToken(deviceToken);
        String endpointArn;
        try {
            CreatePlatformEndpointResult createEndPointresult =sns.createPlatformEndpoint(
                    req);
            endpointArn = createEndPointresult.getEndpointArn();
        } catch(InvalidParameterException e) {
            String errorMessage = e.getErrorMessage();
            Timber.d("Exception message: %s", errorMessage);
            // On a duplicate, SNS gives the existing ARN only in the error text; the regex
            // captures it up to the next space, e.g. "Endpoint arn:aws:sns:X already exists with
            // the same token" yields arn:aws:sns:X.
            Pattern p = Pattern.compile(
                ".*Endpoint (arn:aws:sns[^ ]+) already exists with the same token.*");
            Matcher m = p.matcher(errorMessage);
            if (m.matches()) {
                // The platform endpoint already exists for this token, but with
                // additional custom data that
                // createEndpoint doesn't want to overwrite. Just use the
                // existing platform endpoint.
                endpointArn = m.group(1);
            } else {
                // Rethrow the exception, the input is actually bad.
                throw e;
            }
        }

        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    private void storeEndpointArn(String endpointArn) {
    }
}

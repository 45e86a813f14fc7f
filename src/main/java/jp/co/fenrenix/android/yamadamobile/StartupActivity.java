/*
 * Runs the app's startup screen, which decides whether to open the main web screen or show an
 * error or reissue screen. onCreate records the launch intent's deep link and check-in data, then
 * starts fetching the advertising ID and push token. On Android M and later, onResume first passes
 * through the disclosure, location SDK and permission gates in myModeProc. It then calls
 * myModeProc with a mode number that picks the screen. Mode 0 fetches initialize info and hands
 * off to NewWebActivity. Results of the server requests come back through three weak-reference
 * Handlers that call back into the matching *HandleMessage methods.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import jp.co.evvetro.ppsdk_core.PP3CSDKManager;
import jp.co.evvetro.ppsdk_core.consts.PP3CUserInformationDisclosureType;
import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIClient;
import jp.co.fenrenix.android.yamadamobile.mobileAPI.MobileAPIGetInitializeInfoResult;
import jp.co.fenrenix.android.yamadamobile.ppSDK.PPSDKListener;
import jp.evvetro.android.PPSDKManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import net.lanvevik.trainad_lib.TapLocatorManager;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class StartupActivity extends BaseActivity {
	private static final int PERMISSION_FINE_LOCATION_REQUEST_CODE = 3000;

	/**
	 * Current screen mode last chosen by myModeProc; set to 99 when the progress dialog is
	 * cancelled.
	 */
	private int mode;
	private ProgressDialog progressDialog;
	/**
	 * Set to this instance in onResume; the result handlers and tapTrackStart read it, so they
	 * rely on onResume having run.
	 */
	private Activity activity;

	private AuthResultHandler authResultHandler = new AuthResultHandler(this);
	private ReissueResultHandler reissueResultHandler = new ReissueResultHandler(this);
	private MemberInfoResultHandler memberInfoResultHandler = new MemberInfoResultHandler(this);

	/**
	 * Most recent API request; onDestroy cancels it, and each new request replaces it.
	 */
	MobileAPIClient request;

	/**
	 * Set once the location permission was declined, so it is not requested again.
	 */
	private static boolean permissionLocationskip = false;

	/**
	 * True while the go-to-settings dialog for the phone-state permission is pending, so onResume
	 * does not re-run myModeProc underneath it.
	 */
	boolean permissionTELL = false;

	/**
	 * Forwards only messages with what == 0. The weak reference lets a destroyed activity be
	 * collected, and messages that arrive after that are dropped.
	 */
	private static class AuthResultHandler extends Handler {
		private final WeakReference<StartupActivity> mActivity;
		AuthResultHandler(StartupActivity activity) {
			mActivity = new WeakReference<>(activity);
		}
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				StartupActivity activity = mActivity.get();
				if (activity != null) {
					activity.AuthResultHandleMessage(msg);
				}
			}
		}
	}

	private static class ReissueResultHandler extends Handler {
		private final WeakReference<StartupActivity> mActivity;
		ReissueResultHandler(StartupActivity activity) {
			mActivity = new WeakReference<>(activity);
		}
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				StartupActivity activity = mActivity.get();
				if (activity != null) {
					activity.reissueResultHandleMessage(msg);
				}
			}
		}
	}

	private static class MemberInfoResultHandler extends Handler {
		private final WeakReference<StartupActivity> mActivity;
		MemberInfoResultHandler(StartupActivity activity) {
			mActivity = new WeakReference<>(activity);
		}
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				StartupActivity activity = mActivity.get();
				if (activity != null) {
					activity.memberInfoResultHandleMessage(msg);
				}
			}
		}
	}

	/**
	 * Cancels in-flight requests and drops queued what == 0 messages (obtainMessage() defaults
	 * what to 0), then nulls the handlers so late callbacks cannot reach them.
	 */
	protected void onDestroy() {
		if (this.request != null) {
			this.request.cancellAll();
			this.authResultHandler.removeMessages(this.authResultHandler
					.obtainMessage().what);
			this.reissueResultHandler.removeMessages(this.reissueResultHandler
					.obtainMessage().what);
		}
		this.authResultHandler = null;
		this.reissueResultHandler = null;
		this.request = null;
		super.onDestroy();
	}

	protected void onStart() {
		super.onStart();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored in a static before any request is built, so later API calls can read the version.
		Defines.APP_VERSION = getVersionName(this);

		handleYmdIntent(getIntent());

		// Remove the pending notification
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification posted under ID 7987 when the app is opened.
		mNotificationManager.cancel(7987);

        // Fetch the advertising ID
        getAdId();
		// Register with Firebase Cloud Messaging
		registerInBackground();
	}

	/**
	 * Obtains the Firebase Cloud Messaging token and stores it in the application.
	 */
	private void registerInBackground() {
		// The token arrives asynchronously; on failure it is only logged and the application keeps
		// its previous token.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						if (!task.isSuccessful()) {
							Log.w(TAG, "getInstanceId failed" + task.getException());
							return;
						}
						String token = task.getResult().getToken();
						Log.d(TAG, token);
						app().setGcmToken(token);
					}
				}
		);

	}



	/**
	 * Obtains the Google Play advertising ID; empty when ad tracking is limited.
	 */
	public void getAdId() {

		// Runs on a background thread because the advertising ID lookup blocks. isSuccess gates
		// onPostExecute, so an exception leaves the stored ID untouched instead of writing null.
		new AsyncTask<Void, Void, String>() {
			boolean isSuccess = false;

			@Override
			protected String doInBackground(Void... params) {
				isSuccess = false;
				AdvertisingIdClient.Info adInfo = null;
				String id = null;
				try {
					adInfo = AdvertisingIdClient
							.getAdvertisingIdInfo(getApplicationContext());
					boolean isLAT = adInfo.isLimitAdTrackingEnabled();
					if (!isLAT) {
						id = adInfo.getId();
					} else {
						// With limited ad tracking an empty string is stored rather than the real
						// ID.
						id = "";
					}
					Log.d("tag", "AndroidAdID : " + id);
					Log.d("tag", "OptoutFlag : " + String.valueOf(isLAT));
					isSuccess = true;
				} catch (Exception e) {
					Log.d("Error :" + e.getMessage());
				}
				return id;
			}

			@Override
			protected void onPostExecute(String adid) {
				Log.d("adid", adid);
				if (isSuccess) {
					app().setAdid(adid);
				}
			}
		}.execute(null, null, null);
	}

	public void onResume() {
		super.onResume();
		this.activity = this;

		Intent launch = getIntent();
		// A missing gotoSequence extra (-1) is treated as mode 0, the normal startup path.
		int intRequestGoto = launch.getIntExtra("gotoSequence", -1);
		if(intRequestGoto == -1){
			intRequestGoto = 0;
		}
		// Skipped while the settings dialog from the phone-state permission flow is open; its OK
		// button clears the flag.
		if (!permissionTELL) {
			myModeProc(intRequestGoto);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleYmdIntent(intent);
	}
	/**
	 * Called for both the launch intent and any later one delivered to this running activity.
	 */
	private void handleYmdIntent(Intent intent) {
		// Check-in SDK events (GMO/CheckinReceiver): kept for the web screen's check-in dialog
		Bundle checkinInfo = intent.getBundleExtra("checkinInfo");
		if (checkinInfo != null) {
			HashMap<String, String> info = new HashMap<String, String>();
			for (String key : checkinInfo.keySet()) {
				// Every value is turned into text with String.valueOf, so a null value is stored
				// as "null".
				info.put(key, String.valueOf(checkinInfo.get(key)));
			}
			app().setCheckinInfo(info);
		}
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			// Only VIEW intents with the ymd scheme are handled. A barcode-scan link suppresses
			// the other handling.
			if (uri.getScheme() != null && "ymd".equals(uri.getScheme())) {
				app().setBarcodeScanFromUrlScheme(isBarcodeScanFromUrl(uri));

				if (!app().getBarcodeScanFromUrlScheme()) {
					if ("beacon_kichijoji".equals(uri.getSchemeSpecificPart())) {
						// ymd:beacon_kichijoji
						NotificationManager mNotificationManager = (NotificationManager)
								getSystemService(Context.NOTIFICATION_SERVICE);
						// ymd:beacon_kichijoji clears the notification posted under ID 1024 and
						// marks the launch as an event link.
						mNotificationManager.cancel(1024);					Log.d(TAG, "---- setEventScheme");
						app().setEventFromUrlScheme(true);
					} else {
						app().setRedirectUrl(uri.toString().replace("ymd://", "").replace("ymd:", ""));
						Log.d(TAG, "uri:" + uri.toString().replace("ymd://", "").replace("ymd:", ""));
					}
				}
			}
		}
	}

	/**
	 * Switches the screen according to the given mode.
	 *
	 * @param residualMode screen mode
	 */
	private void myModeProc(int residualMode) {
		// Three gates on Android M and later run before any screen is chosen; below M the method
		// goes straight to the mode switch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			SharedPreferences sharedPreferences = getSharedPreferences("prefs", MODE_PRIVATE);
			// Until the user information disclosure has been shown, show it first; the SDK starts after it closes
			if (sharedPreferences.getBoolean("ppsdk_flg", true)) {
				callEvveTroCore();
				return;
			}
			// Started on every pass that gets past the disclosure gate.
			PPSDKManager.serviceStartWithAppId(
					this,
					"YOUR_PPSDK_APP_ID",
					PPSDKListener.getInstance(this)
			);
			// Ask for location permission unless it was declined before
			int permissionCheck = checkSelfPermission(
					"android.permission.ACCESS_FINE_LOCATION");

			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				// Once location was declined, the static skip flag lets startup go on without it
				// for the rest of the process.
				if (!permissionLocationskip) {
					String[] permissions = {
							"android.permission.ACCESS_FINE_LOCATION",
							"android.permission.ACCESS_COARSE_LOCATION"
					};
					requestPermissions(permissions, PERMISSION_FINE_LOCATION_REQUEST_CODE);
					return;
				}
			} else {
				// With permission granted, startup waits until the location SDK listener reports
				// it has started; ppsdkStart re-enters at mode 0.
				if (!PPSDKListener.getInstance(this).getStarted()) {
					return;
				}
			}
		}

		this.mode = residualMode;

		switch (this.mode) {
			case 0:
				setContentView(R.layout.init_auth_info_get);
				// Only an active, connected network counts; with none, mode 5 shows the Wi-Fi
				// error screen.
				boolean isNetworkConnected = false;
				ConnectivityManager manager = (ConnectivityManager) this
						.getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					isNetworkConnected = true;
				}

				if (isNetworkConnected) {
					showProgressDialog(R.string.progress_get_init_info);

					// Cookies are cleared before fetching initialize info, so the web screen
					// opened next starts without old cookies.
					clearCookies();

					this.request = MobileAPIClient.getInstance(this,
							"https://app.example/smrt/index.php?module=api&action=GetInitializeInfo", null);
					request.getInitializeInfo(new MobileAPIClient.OnResultListener<MobileAPIGetInitializeInfoResult>() {
						@Override
						public void onResult(MobileAPIGetInitializeInfoResult result) {
							// A non-null result is saved to the application and to preferences
							// before tap tracking is switched, because app().enableTapTrack() and
							// tapTrackStart read those settings.
							if (result != null) {
								app().setInitInfo(result);
								SharedPreferences.Editor editor = StartupActivity.this
										.getSharedPreferences("prefs", MODE_PRIVATE)
										.edit();
								editor.putString("tap_track_flg", result.getTapTrackFlg());
								editor.putLong("tap_store_log_limit", result.getTapStoreLogLimit());
								editor.putLong("tap_alarm_interval", result.getTapAlarmInterval());
								editor.putString("tap_uuid", result.getTapUUID());
								editor.apply();
								if (app().enableTapTrack()) {
									tapTrackStart();
								} else {
									tapTrackStop();
								}

								Intent openNewWeb = new Intent(StartupActivity.this, NewWebActivity.class);
								// CLEAR_TOP plus finish() removes this startup screen from the
								// back stack.
								openNewWeb.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								StartupActivity.this.startActivity(openNewWeb);
								StartupActivity.this.finish();
							}
							else {
								// A null result means the fetch failed; the dialog is closed and
								// the Wi-Fi error screen is shown.
								progressDialog.dismiss();
								myModeProc(5);
							}
						}
					});
					return;
				}

				myModeProc(5);
				return;
			// Mode 99 only logs; it is the mode set when the user cancels the progress dialog.
			case 99:
				Log.d("StartupActivity", "myModeProc EXIT");
				break;
			case 4:
				app().setBarcodeScanFromUrlScheme(false);
				setContentView(R.layout.init_error_auth);

				break;
			case 5:
				app().setBarcodeScanFromUrlScheme(false);
				setContentView(R.layout.init_error_wifi);
				break;
			// Mode 11 has no break and falls into case 20, so it shows the same reissue screen
			// plus a red error message.
			case 11:
				app().setBarcodeScanFromUrlScheme(false);
			case 20:
				setContentView(R.layout.reissue);

				if (this.mode == 11) {
					((TextView) findViewById(R.id.msg_text))
							.setText(R.string.reissue_error_msg);
					((TextView) findViewById(R.id.msg_text))
							.setTextColor(-65536);
				}

				((Button) findViewById(R.id.send_btn))
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// A showing progress dialog means a reissue request is already
								// running, so repeated taps send nothing.
								if ((StartupActivity.this.progressDialog != null)
										&& (StartupActivity.this.progressDialog
										.isShowing())) {
									return;
								}

								InputMethodManager imManager = (InputMethodManager) StartupActivity.this
										.getSystemService(INPUT_METHOD_SERVICE);

								EditText passIn = (EditText) StartupActivity.this
										.findViewById(R.id.number_edit);
								EditText memidIn = (EditText) StartupActivity.this
										.findViewById(R.id.memberid_edit);

								imManager.hideSoftInputFromWindow(
										passIn.getWindowToken(), 0);
								imManager.hideSoftInputFromWindow(
										memidIn.getWindowToken(), 0);

								StartupActivity.this
										.showProgressDialog(R.string.progress_reissue);

								// The result comes back through reissueResultHandler as a what ==
								// 0 message; the password is taken from number_edit.
								StartupActivity.this.request = MobileAPIClient
										.getInstance(
												StartupActivity.this,
												"https://app.example/smrt/index.php?module=api&action=Reissue",
												StartupActivity.this.reissueResultHandler);
								StartupActivity.this.request.addApiKey(
										((YamadaApplication) StartupActivity.this
												.getApplication()).getApiKey());
								StartupActivity.this.request.addPassword(passIn
										.getText().toString());
								StartupActivity.this.request.addMemberID(memidIn
										.getText().toString());
								StartupActivity.this.request.perform();
							}
						});
				final EditText memberID = (EditText) findViewById(R.id.memberid_edit);
				final EditText number = (EditText) findViewById(R.id.number_edit);

				// Touching outside the input fields closes the soft keyboard
				View[] views = {findViewById(R.id.reissue_layout),
						findViewById(R.id.reissue_text)};
				// The layout and text views each get three listeners, so focusing, clicking or
				// touching outside the fields hides the keyboard for both inputs.
				for (View v : views) {
					v.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							InputMethodManager imManager = (InputMethodManager) StartupActivity.this
									.getSystemService(INPUT_METHOD_SERVICE);
							if (hasFocus && (imManager != null)) {
								imManager.hideSoftInputFromWindow(
										memberID.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
								imManager.hideSoftInputFromWindow(
										number.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
							}

						}

					});
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							InputMethodManager imManager = (InputMethodManager) StartupActivity.this
									.getSystemService(INPUT_METHOD_SERVICE);
							if (imManager != null) {
								imManager.hideSoftInputFromWindow(
										memberID.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
								imManager.hideSoftInputFromWindow(
										number.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
						}
					});
					v.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN: {
									InputMethodManager imManager = (InputMethodManager) StartupActivity.this
											.getSystemService(INPUT_METHOD_SERVICE);
									if (imManager != null) {
										imManager
												.hideSoftInputFromWindow(
														memberID.getWindowToken(),
														InputMethodManager.HIDE_NOT_ALWAYS);
										imManager
												.hideSoftInputFromWindow(
														number.getWindowToken(),
														InputMethodManager.HIDE_NOT_ALWAYS);
									}
									// Returning false on ACTION_DOWN leaves the view's own touch
									// handling in place for the press.
									return false;
								}
								case MotionEvent.ACTION_UP:
									// ACTION_UP is consumed here, so performClick is called
									// explicitly to keep the click listener and accessibility
									// working. Every other action is consumed as well.
									v.performClick();
									return true;
							}
							return true;
						}
					});
				}
				break;
			// Modes 7, 8, 6 and 10 each show a different error layout. Any mode not listed leaves
			// the current screen unchanged.
			case 7:
				app().setBarcodeScanFromUrlScheme(false);
				setContentView(R.layout.init_error_mente);
				break;
			case 8:
				app().setBarcodeScanFromUrlScheme(false);
				setContentView(R.layout.init_error_ver);
				break;
			case 6:
				app().setBarcodeScanFromUrlScheme(false);
				setContentView(R.layout.init_error_device);
				break;
			case 10:
				app().setBarcodeScanFromUrlScheme(false);
				setContentView(R.layout.init_error_net);
				break;
		}
	}

	/**
	 * Removes all WebView cookies.
	 */
	@SuppressWarnings("deprecation")
	private void clearCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		// Lollipop and later remove cookies asynchronously with a callback; older versions need
		// CookieSyncManager created before the synchronous call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
				public void onReceiveValue(Boolean value) {
					Log.d("-----", "clearCookies.remeveAllCookies.onReceiveValue:" + value);
				}
			});
		}else{
			CookieSyncManager.createInstance(this);
			cookieManager.removeAllCookie();
		}
	}

	/**
	 * Shows a cancelable progress dialog; cancelling closes the activity.
	 *
	 * @param StringID message resource id
	 */
	private void showProgressDialog(int StringID) {
		// When a dialog is already showing it is kept as is, and the new message is not applied.
		if ((this.progressDialog == null) || (!this.progressDialog.isShowing())) {
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setCancelable(true);
			this.progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						// Cancelling by back or touch ends startup entirely instead of returning
						// to a screen.
						public void onCancel(DialogInterface dialog) {
							StartupActivity.this.finish();
							StartupActivity.this.mode = 99;
						}
					});
			this.progressDialog.setMessage(getResources().getText(StringID));

			this.progressDialog.show();
		}
	}

	/**
	 * Shows the EvveTro user information disclosure and clears ppsdk_flg when it completes.
	 */
	public void callEvveTroCore() {
		// The callback only clears ppsdk_flg; it does not re-run myModeProc, so the next onResume
		// is what continues startup past the disclosure.
		PP3CSDKManager.showUserInformationDisclosure(this, PP3CUserInformationDisclosureType.WebView, new HashMap<String, String>(), new Function0<Unit>() {
			@Override
			public Unit invoke() {
				SharedPreferences.Editor editor = StartupActivity.this
						.getSharedPreferences("prefs", MODE_PRIVATE)
						.edit();
				editor.putBoolean("ppsdk_flg", false);
				editor.apply();
				return null;
			}
		});
	}

	public void onPause() {
		super.onPause();

		// Dismissed here so the dialog does not outlive the visible activity.
		if ((this.progressDialog != null) && (this.progressDialog.isShowing()))
			this.progressDialog.dismiss();
	}

	private void AuthResultHandleMessage(Message msg) {
		// The server response is mapped to a screen mode; 10 is treated as a fatal error that
		// shows a message and closes the activity.
		int residualMode = MobileAPIClient.analyzeAuthResult(msg.getData(),
				this.activity);
		this.progressDialog.dismiss();

		if (residualMode == 10) {
			showErrorAndFinish(msg);
		} else {
			myModeProc(residualMode);
			// Fetch the member info when no app ID is stored yet
			if (((YamadaApplication) activity.getApplication()).getAppID() == null) {
				this.request = MobileAPIClient.getInstance(this,
						"https://app.example/smrt/index.php?module=api&action=GetMemberInfo", this.memberInfoResultHandler);
				request.addAppID();
				request.addApiKey(((YamadaApplication) getApplication())
						.getApiKey());
				request.perform();
			}
		}
	}

	private void reissueResultHandleMessage(Message msg) {
		int residualMode = MobileAPIClient.analyzeReissueResult(msg.getData(),
				this.activity);
		this.progressDialog.dismiss();

		if (residualMode == 10) {
			showErrorAndFinish(msg);
		} else {
			myModeProc(residualMode);
		}
	}

	/**
	 * The dialog flag is cleared before finishing, matching the true set when a settings dialog is
	 * shown.
	 */
	protected void showErrorAndFinish(Message msg) {
		String message = MobileAPIClient.getErrorMessage(msg.getData(),
				this.activity);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				StartupActivity.this.app().setDisplayAlertDialogCondition(false);
				StartupActivity.this.finish();
			}
		};
		YamadaAlertDialog.show(this.activity, "", message, listener);
	}


	private void memberInfoResultHandleMessage(Message msg) {
		// RESPONSE holds the raw XML body; without it nothing changes.
		String response = msg.getData().getString("RESPONSE");
		if (response != null) {
			try {
				DocumentBuilderFactory dbfactory = DocumentBuilderFactory
						.newInstance();
				// Do not expand entity references from the response
				dbfactory.setExpandEntityReferences(false);
				DocumentBuilder dbuilder = dbfactory.newDocumentBuilder();
				StringReader strreader = new StringReader(response);
				InputSource insrc = new InputSource(strreader);
				Document doc = dbuilder.parse(insrc);
				// On these error codes the member ID is left unchanged
				String Errorstring = domGetStringFromTagName(doc, "result");
				// The four listed result codes leave the stored member ID as it was; any other
				// result, including null, stores the memberid element's text.
				if (Errorstring != null && (Errorstring.equals("9999999999") ||
						Errorstring.equals("1000000001") ||
						Errorstring.equals("1000000003") ||
						Errorstring.equals("1000000004"))) {
				} else {
					String memberId = domGetStringFromTagName(doc, "memberid");
					((YamadaApplication) activity.getApplication()).setMemberID(memberId);
				}
			} catch (Exception ex) {
				// Any parse failure, including a missing element, is only logged and the member ID
				// is not changed.
				Log.d(ex.getMessage());
			}
		}
	}

	/**
	 * Reads the text of the first element with the given tag: <memberid>123</memberid> gives
	 * "123". An empty element has no first child, so it gives "".
	 */
	public static String domGetStringFromTagName(Document doc, String tagName) {
		Element Elm = (Element) doc.getElementsByTagName(tagName).item(0);
		Node node = Elm.getFirstChild();
		if (node instanceof CharacterData) {
			CharacterData text = (CharacterData) node;
			return text.getData();
		} else {
			return "";
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// 3000 is this class's own request code; 62301 and 62302 are also treated as location
		// results. Only the fine-location grant is checked, not the grantResults array.
		if(requestCode == PERMISSION_FINE_LOCATION_REQUEST_CODE
				|| requestCode == 62301
				|| requestCode == 62302) {
			if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
				// Remembered in a static so myModeProc does not ask again while the process lives.
				permissionLocationskip = true;
				return;
			}
			// The application context is used for the long-lived location SDK service.
			PPSDKManager.serviceStartWithAppId(
					getApplicationContext(),
					"YOUR_PPSDK_APP_ID",
					PPSDKListener.getInstance(this)
			);
		}
		else if (2000 == requestCode) {
			// Code 2000 is the phone-state request. A denial the system will ask about again
			// closes the app; a permanently denied one offers the settings screen.
			if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {

				boolean showFlg = shouldShowRequestPermissionRationale(
						"android.permission.READ_PHONE_STATE");

				if (showFlg) {
					finish();
				} else {
					String message = "\u8a2d\u5b9a\u753b\u9762\u306b\u79fb\u884c\u3057\u307e\u3059\u3002\u3088\u308d\u3057\u3044\u3067\u3059\u304b\u3002";
					alertIntentStttings(message);
					// Blocks onResume from running myModeProc until the user answers the settings
					// dialog.
					permissionTELL = true;
				}
			}
		}
	}

	public void alertIntentStttings(String message) {
		// Offers to open the app's settings screen
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("\u8a2d\u5b9a\u753b\u9762");
		dialog.setMessage(message);
		dialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						// Cleared before leaving, so returning from settings lets onResume
						// continue startup.
						permissionTELL = false;

						Intent intent = new Intent(
								Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(),
								null);
						intent.setData(uri);
						startActivity(intent);
					}
				});
		dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						finish();
					}
				});
		// Marks a dialog as on screen in the application; showErrorAndFinish clears it.
		app().setDisplayAlertDialogCondition(true);
		dialog.show();
	}

	/**
	 * Restarts the flow at mode 0, re-checking the gates in myModeProc.
	 */
	public void ppsdkStart() {
		myModeProc(0);
	}

	/**
	 * Starts TapTrack with the settings from the initialize info.
	 */
	public void tapTrackStart() {
		long storeLogLimit = app().getTapStoreLogLimit();
		long alarmInterval = app().getTapAlarmInterval();
		String uuidStr = app().getTapUUID();
		// Expects 32 hex digits with no hyphens. The first 16 become the high half and the rest
		// the low half, and longValue keeps the two's-complement bits:
		// "0123456789abcdef0011223344556677" gives 0x0123456789abcdef and 0x0011223344556677.
		UUID uuid = new UUID(
				new BigInteger(uuidStr.substring(0, 16), 16).longValue(),
				new BigInteger(uuidStr.substring(16), 16).longValue());

		String appID = ((YamadaApplication) activity.getApplication()).getAppID();

		String birthday = app().getBirthday();
		String gender = app().getGender();

		// Settings are applied on the shared manager in this order before startService, so the
		// service starts with this log limit, interval and profile.
		TapLocatorManager.getInstance()
				.setStoreLogLimit(this, storeLogLimit)
				.setAlarmInterval(this, alarmInterval)
				.setUserProf(this, birthday, gender, "0")
				.startService(this, uuid, appID);
	}

	/**
	 * Stops TapTrack.
	 */
	public void tapTrackStop() {
		TapLocatorManager.getInstance().stopService(this);
	}

	/**
	 * Returns this app's version name, or an empty string if it cannot be read.
	 *
	 * @param context context
	 * @return version name
	 */
	public static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String versionName = "";

		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			// Any lookup failure leaves the initial empty string as the result.
			versionName = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {

		}
		return versionName;
	}

}

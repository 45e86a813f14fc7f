/*
 * Shows a consent screen built entirely in code. A WebView policy page fills the free height, two
 * linked policy titles follow, and a final row holds a pre-checked consent box and an OK button.
 * The box's state is mirrored in optedIn. On OK, the opt-in screen is always marked as shown; only
 * when optedIn is true is logging enabled and the logger alarm fired at once, and then the
 * activity closes.
 */
package jp.evvetro.android.logger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.evvetro.android.logger.LoggerAlarm;
import jp.evvetro.android.logger.PPLoggerCfgManager;

/*
*
* 規約表示Activity
*/
public class PPLoggerOptinActivity extends Activity {

    /**
     * The current consent choice. The checkbox listener keeps it in step with the box, and the OK
     * handler reads it.
     */
    private boolean optedIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the title bar; requestWindowFeature must run before setContentView or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        WebView webView = new WebView(this);
        webView.loadUrl("https://policy.example/logger/policy-android-1.0.html");
        // Weight 1.0 with WRAP_CONTENT height lets the WebView take whatever vertical space the
        // link and button rows leave.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1.0F));
        layout.addView(webView);

        LinearLayout linearLayout2 = new LinearLayout(this);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        layout.addView(linearLayout2);
        TextView policy1 = new TextView(this);
        LinearLayout.LayoutParams policy1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        policy1Params.setMargins(20,50,0,20);
        policy1.setLayoutParams(policy1Params);
        linearLayout2.addView(policy1);
        policy1.setText("ユーザログ取得に関する利用規約");
        // The pattern matches the whole label, and the filter ignores the match and returns the
        // fixed terms URL. That URL already starts with the given scheme prefix, so Linkify uses
        // it unchanged, and tapping the label opens that page.
        Linkify.addLinks(policy1,
                Pattern.compile("ユーザログ取得に関する利用規約"),
                "http://terms.example/tutorial/kiyaku.html",null,new Linkify.TransformFilter() {
                    @Override
                    public String transformUrl(Matcher matcher, String s) {
                        return "http://terms.example/tutorial/kiyaku.html";
                    }
                });

        TextView policy2 = new TextView(this);
        LinearLayout.LayoutParams policy2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        policy2Params.setMargins(20,0,0,20);
        policy2.setLayoutParams(policy2Params);
        linearLayout2.addView(policy2);
        policy2.setText("ユーザログ取得に関するプライバシーポリシー");
        // Same scheme as the terms link, pointing at the fixed privacy page.
        Linkify.addLinks(policy2,
                Pattern.compile("ユーザログ取得に関するプライバシーポリシー"),
                "http://terms.example/tutorial/privacy.html",null,new Linkify.TransformFilter() {
                    @Override
                    public String transformUrl(Matcher matcher, String s) {
                        return "http://terms.example/tutorial/privacy.html";
                    }
                });

        LinearLayout linearLayout3 = new LinearLayout(this);
        linearLayout3.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(linearLayout3);

        CheckBox checkBox = new CheckBox(this);
        // The box starts checked, so consent is the default.
        checkBox.setChecked(true);
        // Set by hand because setChecked runs before the listener is attached and so triggers no
        // callback.
        optedIn = true;
        LinearLayout.LayoutParams checkBoxLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        checkBoxLayoutParams.setMargins(50, 0, 0, 0);
        checkBox.setLayoutParams(checkBoxLayoutParams);
        linearLayout3.addView(checkBox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
                optedIn = state;
            }
        });


        Button button = new Button(this);
        button.setText("OK");
        // MATCH_PARENT width inside the horizontal row makes the button fill the width the
        // checkbox leaves.
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        buttonLayoutParams.setMargins(0,0,50,0);
        button.setLayoutParams(buttonLayoutParams);
        linearLayout3.addView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recorded before the consent check, so the opt-in screen counts as shown whether
                // or not the user agreed.
                PPLoggerCfgManager.getManager(PPLoggerOptinActivity.this).setOptinDisplayFlag("optin_flag", true);
                // Any failure while enabling or scheduling is swallowed, so finish() is still
                // reached.
                if (optedIn) try {
                    PPLoggerCfgManager.getManager(PPLoggerOptinActivity.this).setSysValue("logger_enable", true);
                    // Fires the logger broadcast immediately through the general alarm.
                    LoggerAlarm.scheduleDefault(PPLoggerOptinActivity.this);
                } catch (Exception ignored) {
                    //do nothing
                }
                finish();
            }
        });
    }
}

/*
 * Builds a settings screen in code: an ON/OFF toggle labelled for user log collection, and links
 * to the terms and privacy pages. The toggle's starting state comes from PPLogger's start flag,
 * read once in onCreate, and toggling calls stop or start on the logger. Errors while reading the
 * flag are logged or ignored so the screen still opens. Errors from start or stop are wrapped and
 * sent through EventSender.
 */
package jp.evvetro.android.logger.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.logger.PPLogger;

/**
 * Settings screen for turning user log collection on and off.
 */
public class PPLoggerSettingActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    // A transparent root lets whatever is behind the activity show around the framed row.
    layout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    setContentView(layout);

    LinearLayout linearLayout1 = new LinearLayout(this);
    linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
    linearLayout1.setGravity(Gravity.RIGHT);
    // The standard edit-box drawable draws a frame around the label-and-toggle row.
    linearLayout1.setBackgroundResource(android.R.drawable.editbox_background_normal);
    LinearLayout.LayoutParams linearLayout1LayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    linearLayout1LayoutParams.setMargins(50,50,50,50);
    linearLayout1.setLayoutParams(linearLayout1LayoutParams);
    layout.addView(linearLayout1);

    TextView text1 = new TextView(this);
    // Weight 1.0 lets the label take the width the toggle leaves, which keeps the toggle at the
    // right edge.
    LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f);
    textLayoutParams.setMargins(20,20,20,20);
    text1.setLayoutParams(textLayoutParams);
    text1.setTextSize(17.0f);
    text1.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
    linearLayout1.addView(text1);
    text1.setText("ユーザログの取得");

    ToggleButton toggleButton = new ToggleButton(this);
    LinearLayout.LayoutParams toggleButtonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    toggleButtonLayoutParams.setMargins(20,20,40,20);
    toggleButton.setLayoutParams(toggleButtonLayoutParams);
    toggleButton.setTextOn("ON");
    toggleButton.setTextOff("OFF");
    linearLayout1.addView(toggleButton);

    // The toggle stays OFF when the logger cannot be obtained or its flag cannot be read.
    boolean initCheckedTag = false;
    try {
      // The application context is used here, while the listener below passes the activity itself.
      initCheckedTag = PPLogger.getLogger(this.getApplicationContext()).getStartFlag();
    } catch(IllegalStateException ise) {
      // Only IllegalStateException is logged; every other exception is dropped silently.
      Log.e("PPLogger", "Don't Enable EvveTroLogger", ise);
    } catch (Exception ignored) {
      //do nothing
    }
    // Set before the listener is attached, so showing the stored state does not call start or
    // stop.
    toggleButton.setChecked(initCheckedTag);
    toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        try {
          // Unchecking stops and returns early, so only a checked state reaches start.
          if (!isChecked) {
            PPLogger.getLogger(PPLoggerSettingActivity.this).stop();
            return;
          }
          PPLogger.getLogger(PPLoggerSettingActivity.this).start();
        } catch(IllegalStateException ise) {
          // IllegalStateException is both logged and reported; the catch below reports other
          // exceptions without logging.
          Log.e("PPLogger", "Don't Enable EvveTroLogger", ise);
          EventSender.reportMessage(getApplicationContext(), ExceptionWrapper.wrap(ise));
        } catch(Exception e) {
          EventSender.reportMessage(getApplicationContext(), ExceptionWrapper.wrap(e));
        }
      }
    });

    TextView policy1 = new TextView(this);
    LinearLayout.LayoutParams policy1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    policy1Params.setMargins(20,0,0,20);
    policy1.setLayoutParams(policy1Params);
    layout.addView(policy1);
    policy1.setText("ユーザログ取得に関する利用規約");
    // The whole label is linked, and the filter always returns the fixed terms URL, whatever text
    // matched.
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
    layout.addView(policy2);
    policy2.setText("ユーザログ取得に関するプライバシーポリシー");
    // Same approach as the terms link, with the fixed privacy URL.
    Linkify.addLinks(policy2,
        Pattern.compile("ユーザログ取得に関するプライバシーポリシー"),
        "http://terms.example/tutorial/privacy.html",null,new Linkify.TransformFilter() {
          @Override
          public String transformUrl(Matcher matcher, String s) {
            return "http://terms.example/tutorial/privacy.html";
          }
        });
  }
}

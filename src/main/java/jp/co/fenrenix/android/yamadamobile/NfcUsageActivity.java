/*
 * Shows the NFC usage explanation full-screen and closes with RESULT_OK when OK is tapped. If the
 * checkbox is ticked, it first stores false under NFC_POPUP_ACTIVITY in the private prefs file; an
 * unticked box writes nothing, so any earlier value stays.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;

public class NfcUsageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds the content.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_nfc_usage);
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox.setChecked(false);
        Button button = (Button) findViewById(R.id.okButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkBox.isChecked()) {
                    SharedPreferences pref = getSharedPreferences("prefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("NFC_POPUP_ACTIVITY", false);
                    // commit writes synchronously, so the value is stored before finish returns
                    // control to the caller.
                    editor.commit();
                }
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}

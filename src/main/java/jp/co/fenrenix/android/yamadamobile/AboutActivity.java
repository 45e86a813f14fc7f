/*
 * Shows the app version and two checkboxes, one for push notifications and one for forced cache
 * clearing. Each checkbox is loaded from YamadaApplication and saved straight back to it.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * アプリについて・設定画面
 * バージョンの表示と、PUSH 通知・キャッシュの強制クリアの設定.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        ((TextView) findViewById(R.id.version_text)).setText(getString(R.string.about_version, Defines.APP_VERSION));

        CheckBox push = (CheckBox) findViewById(R.id.push_check);
        // The stored state is set before the listener is attached, so the initial setChecked does
        // not write it back.
        push.setChecked(app().loadPushStatus());
        push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved on every toggle, with no separate confirm step.
                app().savePushStatus(isChecked);
            }
        });

        CheckBox cache = (CheckBox) findViewById(R.id.cache_check);
        // Same order as above: load the state first, then attach the listener.
        cache.setChecked(app().loadForceClearCacheSetting());
        cache.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app().saveForceClearCacheSetting(isChecked);
            }
        });
    }
}

/*
 * Starts a ZXing barcode scan as soon as it is created and returns what was read to its caller.
 * The prompt comes from the "displayMessage" extra, or the in-store QR message if the extra is
 * empty. On return, a recognised scan result is sent back as "content" and "format" extras with
 * RESULT_OK. In every case the activity then finishes.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ZxingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String displayMessage = intent.getStringExtra("displayMessage");
        // 何も設定されてなければ、店頭向けのメッセージを表示する
        if (TextUtils.isEmpty(displayMessage)) {
            displayMessage = "サンプル電器店頭のプライス・\nPOP横のQRコードを写してください。";
        }
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(displayMessage);
        //画面の向きを固定
        integrator.setOrientationLocked(true);
        integrator.initiateScan();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that do not belong to the scan's request
        // code. In that case no result is set and the caller gets RESULT_CANCELED.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            String contents = result.getContents();
            String schemeName = result.getFormatName();

            Intent data = new Intent();
            data.putExtra("content", contents);
            data.putExtra("format", schemeName);
            // -1 is Activity.RESULT_OK.
            setResult(-1, data);
        }
        finish();
    }
}

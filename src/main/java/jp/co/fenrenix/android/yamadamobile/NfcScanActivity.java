package jp.co.fenrenix.android.yamadamobile;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/***
 * NFCタッチ対応
 */
public class NfcScanActivity extends BaseActivity {

    private NfcAdapter mNfcAdapter;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_scan);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView textView = (TextView) findViewById(R.id.ScanTitleMessage);
        textView.setText(app().getInitInfo().getPriceTouchMsg());

    }

    @Override
    protected void onResume () {
        super.onResume() ;
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this) ;
        PendingIntent pending = PendingIntent.getActivity(this, 0, new Intent(this, getClass()), 0) ;
        IntentFilter[] filter = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        } ;
        String[][] techList = new String[][] {
                new String[] {
                        NfcA.class.getName(),
                        NfcB.class.getName(),
                        IsoDep.class.getName(),
                        MifareClassic.class.getName(),
                        MifareUltralight.class.getName(),
                        NdefFormatable.class.getName(),
                        NfcV.class.getName(),
                        NfcF.class.getName()
                }
        } ;
        mNfcAdapter.enableForegroundDispatch(this, pending, filter, techList);
    }

    @Override
    public void onPause () {
        super.onPause() ;
        mNfcAdapter.disableForegroundDispatch(this) ;
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent) ;
        String action = intent.getAction() ;
        if (TextUtils.isEmpty(action)) {
            return ;
        }

        if (!action.equals(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            return ;
        }

        TextView textView = (TextView) findViewById(R.id.ScanTitleMessage);
        textView.setText(app().getInitInfo().getPriceScanMsg());

        ImageView buttomImageView = (ImageView) findViewById(R.id.scanButtom);
        buttomImageView.setImageResource(R.drawable.scan_bottom_done);
        ImageView topImageView = (ImageView) findViewById(R.id.scanTop);
        topImageView.setImageResource(R.drawable.scan_top_done);

        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ;
        bytesToString(id);
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            NdefMessage[] msgs  = new NdefMessage[rawMsgs.length];
            String strMsg = "" ;
            String strType = "" ;
            String strTnf = "" ;
            String strId = "" ;
            for (int i = 0; i < rawMsgs.length; i++) {
                msgs[i] = (NdefMessage) rawMsgs[i];
                NdefRecord[] records = msgs[i].getRecords();
                for (NdefRecord record : records) {
                    byte[] payload = record.getPayload() ;
                    for (int j = 0, payloadLength = payload.length; j < payloadLength; ++j) {
                        strMsg += String.format("%c", payload[j] & 0xff);
                    }
                    strType += "Type : " + new String(record.getType());
                    strTnf += "TNF : " + record.getTnf();
                    strId += "Id : " + record.getId();
                }
                String filters = "" + '\u0003';
                strMsg = strMsg.replace(filters,"");
            }
            url = new ScanningCode().getUrlFromScanCode(strMsg, app().getInitInfo().getNfcTopUrl());

            // NFCタッチ後1秒待機
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    intent.putExtra("url", url);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }, 1000);

        } else {
            Toast.makeText(getApplicationContext(), "中身のないタグです", Toast.LENGTH_SHORT).show();
        }
    }

    public String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (byte b : bytes) {
            if(first) {
                first = false;
            } else {
                sb.append("-") ;
            }
            sb.append(Integer.toString(b & 255));
        }
        return sb.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

}

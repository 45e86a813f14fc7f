/*
 * Shows a check-in dialog in one of two layouts: a success screen or a screen with a check-in
 * button. A caller picks the content through one of the static newInstance overloads, which store
 * it in static fields that onCreateView later reads. The data must therefore be set before the
 * view is built, and the most recent call decides what every instance shows. When the dialog is
 * created, the host activity is cast to OnButtonClickListener. The check-in button then reports
 * onCheckin, and every dismissal reports onClose.
 */
package jp.co.fenrenix.android.yamadamobile;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Map;

import jp.selneza.gci_sdk.checkin.CheckinDataSet;

/**
 * Display data lives in static fields shared by all instances rather than in fragment arguments.
 */
public class CheckinFragment extends DialogFragment {

    //Checkin通信結果
    private static boolean isSuccess;
    //Checkin情報
    private static Map<String, String> checkinInfo;
    /**
     * Parsed callback data; when non-null it takes precedence over checkinInfo in onCreateView.
     */
    private static CheckinDataSet checkinData;
    private static Context Checkincontext;

    private View CheckinView;
    // ボタンを押したときのリスナー
    private OnButtonClickListener callbackListener;


    private void setListener(OnButtonClickListener l) {
        callbackListener = l;
    }

    /**
     * ブーストラップメソッド。<br>
     *
     * 何を表示するかを設定することができる。<br>
     *
     *
     *
     * @param context コンテキスト。
     * @param data CheckinDataSet。
     * @param isSuccess チェックイン成功画面を表示するかどうか。
     *
     * @return 生成したフラグメント。<br>
     */
    public static CheckinFragment newInstance(
            final Context context,
            final CheckinDataSet data,
            final boolean isSuccess) {

        // Only the first non-null context given to either overload is kept; later calls leave it
        // unchanged.
        if(Checkincontext == null){
            Checkincontext = context;
        }
            // 表示データと結果のセット。
        CheckinFragment.checkinData = data;
        // Chooses the layout: true gives the success screen, false the screen with the check-in
        // button.
        CheckinFragment.isSuccess = isSuccess;
        //生成インスタンスを返す。
        return  new  CheckinFragment();
    }

    /**
     * ブーストラップメソッド。<br>
     *
     * 何を表示するかを設定することができる。<br>
     *
     *
     *
     * @param context コンテキスト。
     * @param data CheckinData。
     * @param isSuccess チェックイン成功画面を表示するかどうか。
     *
     * @return 生成したフラグメント。<br>
     */
    public static CheckinFragment newInstance(
            final Context context,
            final Map<String, String> data,
            final boolean isSuccess) {

        if(Checkincontext == null){
            Checkincontext = context;
        }
        // 表示データと結果のセット。
        CheckinFragment.checkinInfo = data;
        // checkinData is cleared here, so a value set earlier through the other overload does not
        // take precedence in onCreateView.
        CheckinFragment.checkinData = null;
        CheckinFragment.isSuccess = isSuccess;

        //生成インスタンスを返す。
        return  new  CheckinFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // フラグメントを持っているアクティビティを取得します。
        final Activity activity = getActivity();
        // 指定したテーマでダイアログを生成します。
        Dialog dialog =
                new Dialog(
                        activity,
                        R.style.Translucent);

        //ダイアログのバックグラウンドカラーを設定
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The cast requires the host activity to implement OnButtonClickListener, otherwise it
        // throws ClassCastException. DialogFragment builds the dialog before calling onCreateView,
        // so the listener is in place before the button handlers are attached.
        if (getActivity() != null) {
            //イベント通知のため
            setListener((OnButtonClickListener) getActivity());
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ImageButton afterCloseBtn;
        ImageButton closeBtn;
        TextView   aftergetpoint = null;
        TextView   storeName = null;
        // The success branch never looks up storeName, so it stays null there and only the point
        // text is filled in.
        if(isSuccess){
            //チェックイン成功画面
            CheckinView = inflater.inflate(R.layout.checkin_success, null);

            // 閉じるボタンをリスナ設定する
            aftergetpoint = (TextView) CheckinView.findViewById(R.id.aftergetpoint) ;
            closeBtn = (ImageButton) CheckinView.findViewById(R.id.closeBtn);
            afterCloseBtn = (ImageButton) CheckinView.findViewById(R.id.afterCloseBtn);

            // This button only dismisses, which still reports onClose through onDismiss.
            afterCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //自画面消去
                    dismiss();
                }
            });
        } else {

            //インフレータを用いてフラグメント内に表示するViewを作成します。
            CheckinView = inflater.inflate(R.layout.checkin, null);

            // checkinボタンをリスナ設定する
            aftergetpoint = (TextView) CheckinView.findViewById(R.id.getpoint) ;
            storeName = (TextView) CheckinView.findViewById(R.id.storeName) ;
            closeBtn = (ImageButton) CheckinView.findViewById(R.id.closeBtn);
            ImageButton checkinBtn = (ImageButton) CheckinView.findViewById(R.id.checkinBtn);

            // onCheckin is reported before dismiss, so the listener sees onCheckin first and then
            // onClose from onDismiss.
            checkinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //チェックインボタンIN
                    callbackListener.onCheckin();

                    //自画面消去
                    dismiss();
                }
            });
        }

        // Callback data wins over the map; if both are null, the text views keep their layout
        // text. Concatenating with an empty string turns a null value into the text "null".
        if(checkinData != null){
            //コールバックの場合
            //ポイントと店名表示
            if(null != aftergetpoint) aftergetpoint.setText("" + checkinData.getPoint());
            if(null != storeName) storeName.setText("" + checkinData.getShopName());

        } else if(checkinInfo != null ){
            //intentで呼ばれた場合
            //ポイントと店名表示
            if(null != aftergetpoint) aftergetpoint.setText("" + checkinInfo.get("shopPoint"));
            // shopPoint and shopName are the same key names that CheckinReceiver uses in its
            // checkinInfo Bundle.
            if(null != storeName) storeName.setText("" + checkinInfo.get("shopName"));
        }

        // 閉じるボタンをリスナ設定する
        if(null != closeBtn){
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return CheckinView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for every way the dialog closes, so onClose follows both buttons and any other
        // dismissal as well.
        callbackListener.onClose();
    }

    // CheckinFragmentを表示するActivityが実装するInterface
    public interface OnButtonClickListener {

        /**
         * Called after every dismissal.
         */
        void onClose();
        /**
         * Called when the check-in button is pressed, just before the dialog dismisses itself.
         */
        void onCheckin();
    }
}

/*
 * Turns check-in broadcasts into results the user can see. Beacon, distance and geofence events
 * become notifications, NFC and QR check-in success launch StartupActivity, and errors and
 * failures become a toast. onReceive copies the shop id, name and point extras into a Bundle, tags
 * it with a type code and passes it on. It travels either inside the notification's PendingIntent
 * built by ShowNotification or directly in the activity Intent, and in both cases goes under the
 * extra key checkinInfo. Each action is matched as the app's package name followed by a suffix
 * constant.
 */
package jp.co.fenrenix.android.yamadamobile.GMO;

import static jp.selneza.gci_sdk.checkin.GCIConstant.ACTION_NAME_CAPTURED_BEACON;
import static jp.selneza.gci_sdk.checkin.GCIConstant.ACTION_NAME_GCI_ERROR;
import static jp.selneza.gci_sdk.checkin.GCIConstant.ACTION_NAME_GCI_NFC_CHECKIN_FAILURE;
import static jp.selneza.gci_sdk.checkin.GCIConstant.ACTION_NAME_GCI_NFC_CHECKIN_SUCCESS;
import static jp.selneza.gci_sdk.checkin.GCIConstant.ACTION_NAME_GCI_QR_CODE_CHECKIN_FAILURE;
import static jp.selneza.gci_sdk.checkin.GCIConstant.ACTION_NAME_GCI_QR_CODE_CHECKIN_SUCCESS;
import static jp.selneza.gci_sdk.checkin.GCIConstant.ACTION_NAME_GEOFENCE_MESSAGE;
import static jp.selneza.gci_sdk.checkin.GCIConstant.ACTION_NAME_GET_CHECKIN_RIGHTS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import jp.co.fenrenix.android.yamadamobile.Log;
import jp.co.fenrenix.android.yamadamobile.R;
import jp.co.fenrenix.android.yamadamobile.StartupActivity;
import jp.co.fenrenix.android.yamadamobile.YamadaApplication;
import jp.selneza.gci_sdk.checkin.GCI;
import jp.selneza.gci_sdk.checkin.receiver.CheckinBroadcastReceiver;

/**
 * Extends the SDK's check-in broadcast receiver and overrides onReceive to handle its actions.
 */
public class CheckinReceiver extends CheckinBroadcastReceiver {

    /**
     * Shared instance handed out by getInstance.
     */
    private static CheckinReceiver sCheckinReceiver = null;

    public static CheckinReceiver getInstance(Context context){
        // Created lazily on the first call and reused afterwards.
        if ( sCheckinReceiver == null ){
            sCheckinReceiver = new CheckinReceiver();
        }
        return sCheckinReceiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Without an action no branch could match, so the broadcast is ignored.
        if ( action == null ){
            Log.d( "onReceive NULL!!!!!!!! ");
            return;
        }
        Log.d( "onReceive!!!! ");

        // Missing extras give null, which the Bundle stores as it is.
        String shopId = intent.getStringExtra("shop_id");
        String shopName = intent.getStringExtra("shop_name");
        String point = intent.getStringExtra("point");

        // The Bundle keys are shopId, shopName and shopPoint, not the extra names, so readers of
        // checkinInfo must use these.
        Bundle info = new Bundle();
        info.putString("shopId", shopId);
        info.putString("shopName", shopName);
        info.putString("shopPoint", point);

        //アプリ状態チェック(後退or前進）
        YamadaApplication yamadaApp = ((YamadaApplication) context.getApplicationContext());

        // For example, with package name a.b this branch matches the action a.b.CAPTURED_BEACON.
        if ( action.equals( context.getPackageName() + ACTION_NAME_CAPTURED_BEACON )){
            // ビーコンが検知された時このIntentが送出される
            Log.d("ビーコン検知 ");
            // Type codes tell the launched screen which event produced the Bundle: 1 beacon, 2
            // check-in distance, 3 NFC success, 4 QR success, 5 geofence.
            info.putString("type", "1");
            // オプションメッセージを取得
            String message = intent.getStringExtra( "message" );
            // Both branches show the same notification, so the result does not depend on how many
            // activities are running.
            if(yamadaApp.getActivityCount() == 0){
                //後退時はプッシュ
                ShowNotification(context, "【ミドリポイントをもらおう】", message, info);
            }else{
                //前進時もプッシュ
                ShowNotification( context, "【ミドリポイントをもらおう】", message, info );
            }

        } else if ( action.equals(context.getPackageName() + ACTION_NAME_GET_CHECKIN_RIGHTS )){
            // チェックイン可能な距離に近づいたことを通知
            Log.d("チェックイン可能な距離 ");
            info.putString("type", "2");
            // A null point or shop name appears as the text null in the title or body.
            String title =  "【いまなら" + point + "ポイントもらえる】" ;
            String cmnt = "アプリを開いて「" + shopName + "」にチェックインしよう！";

            if(yamadaApp.getActivityCount() == 0){
                //後退時はプッシュ
                ShowNotification( context, title, cmnt, info );
            }else{
                //前進時もプッシュ
                ShowNotification( context, title, cmnt, info );
            }

        } else if ( action.equals( context.getPackageName() + ACTION_NAME_GCI_ERROR)){
            // エラーが起きた場合はこのIntentが送出される
            String errorMessage = intent.getStringExtra( "error_message" );
            // エラー処理を行う
            showToast(context, errorMessage);

        } else if ( action.equals( context.getPackageName() + ACTION_NAME_GCI_NFC_CHECKIN_SUCCESS )){
            // NFCチェックインに成功した場合この Intent が送出される
            Log.d("NFCチェックインに成功 ");
            info.putString("type", "3");
            // クーポンを取得できるか否か
            boolean hasCoupon = intent.getBooleanExtra("has_coupon", false );
            info.putBoolean("hasCoupon", hasCoupon);
            // チェックインID
            int checkinId = intent.getIntExtra("checkin_id", -1);
            // -1 marks a broadcast without a checkin_id extra.
            info.putInt("checkinId", checkinId);

            // Both branches start StartupActivity in the same way. FLAG_ACTIVITY_NEW_TASK is
            // needed because the receiver's context is not an activity.
            if(yamadaApp.getActivityCount() == 0){
                //後退時はStartupActivityを起動
                Intent i = new Intent( context, StartupActivity.class );
                i.putExtra( "checkinInfo", info );
                i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity(i);
            }else{
                //前進時もStartupActivityを起動
                Intent i = new Intent( context, StartupActivity.class );
                i.putExtra( "checkinInfo", info );
                i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity(i);
            }

        } else if ( action.equals( context.getPackageName() + ACTION_NAME_GCI_NFC_CHECKIN_FAILURE )){
            Log.d("NFCチェックインに失敗 ");
            // NFCチェックインに失敗した場合この Intent が送出される
            String errorMessage = intent.getStringExtra( "error_message" );
            // エラー処理を行う
            showToast(context, errorMessage);

        } else if ( action.equals( context.getPackageName() + ACTION_NAME_GCI_QR_CODE_CHECKIN_SUCCESS )){
            // QRコードのチェックインに成功した場合この Intent が送出される
            Log.d("QRコードチェックインに成功 ");
            info.putString("type", "4");
            // クーポンを取得できるか否か
            boolean hasCoupon = intent.getBooleanExtra("has_coupon", false );
            info.putBoolean("hasCoupon", hasCoupon);
            // チェックインID
            int checkinId = intent.getIntExtra("checkin_id", -1);
            info.putInt("checkinId", checkinId);

            // Unlike the NFC branch, QR success starts StartupActivity without looking at the
            // activity count.
            Intent i = new Intent( context, StartupActivity.class );
            i.putExtra( "checkinInfo", info );
            i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
            context.startActivity(i);

        } else if ( action.equals( context.getPackageName() + ACTION_NAME_GCI_QR_CODE_CHECKIN_FAILURE )){
            Log.d("QRコードチェックインに失敗 ");
            // QRコードのチェックインに失敗した場合この Intent が送出される
            String errorMessage = intent.getStringExtra( "error_message" );
            // エラー処理を行う
            showToast(context, errorMessage);

        } else if (action.equals(context.getPackageName() + ACTION_NAME_GEOFENCE_MESSAGE)) {
            Log.d("設定されたジオフェンスへ入った ");
            // 設定されたジオフェンスへ入った場合このIntentが送出される
            // メッセージを取得
            info.putString("type", "5");
            String message = intent.getStringExtra("message");

            // Unlike the beacon branch, this one posts without reading the activity count.
            ShowNotification(context, "【ミドリポイントをもらおう】", message, info);

        }
    }


    /**
     * SDK callback that only logs the outcome of a check-in.
     */
    public class CheckinCallback extends GCI.Callback {

        Context mContext ;

        public CheckinCallback (Context context) {
            mContext = context ;
        }

        @Override
        public void onSuccess(int checkinId, boolean hasCoupon) {

            Log.d("チェックイン成功 ");
        }

        @Override
        public void onFailure(String errorMessage) {
            Log.d("チェックイン失敗");
        }
    }

    /**
     * @fn
     * 通知表示処理
     */
    private void ShowNotification(Context context, String title, String message, Bundle checkinParam)
    {
        /*
         * 通知マネージャ取得
         */
        NotificationManager mNotificationManager = (NotificationManager)context.getSystemService( context.NOTIFICATION_SERVICE );

        // Without a notification manager nothing is posted.
        if( mNotificationManager == null ){
            return;
        }

        /*
         * 起動pendingintent作成
         */
        Intent mainIntent = new Intent( context, StartupActivity.class );
        // The flag and the checkinInfo Bundle travel with the launch when the notification is
        // tapped.
        mainIntent.putExtra( "INTENT_KEY_LOCAL_PUSH", true );
        mainIntent.putExtra( "checkinInfo", checkinParam );

        Notification.Builder mBuilder;

        //Androidバージョン8(API 26)以降のみで使える機能のため分岐
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The channel is created on every call. Creating a channel whose id already exists
            // does not add a new one, so all these notifications share one channel with default
            // importance.
            mNotificationManager.createNotificationChannel( new NotificationChannel( "GMO_PUSH",
                    context.getString( R.string.checkin_channel_name ), NotificationManager.IMPORTANCE_DEFAULT ) );
            mBuilder = new Notification.Builder(context, "GMO_PUSH");
        } else {
            mBuilder = new Notification.Builder(context);
        }

        // The large icon is decoded on every call but only set on API 21 and above.
        Bitmap LargeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);

        // Androidバージョン5.0(API Level 21)以上のみで使用できるメソッドのため分岐
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.notification);
            mBuilder.setLargeIcon(LargeIcon);
        } else {
            mBuilder.setSmallIcon(R.drawable.icon);
        }
        mBuilder.setContentTitle( title );
        mBuilder.setContentText( message );
        // Tapping the notification removes it.
        mBuilder.setAutoCancel(true);

        // The notification id is shopId parsed as a decimal int, so a later event for the same
        // shop replaces the earlier one. An event without a numeric shopId, such as a geofence
        // message, uses 0.
        int notificationId;
        try {
            // For example, shopId "0123" gives id 123. "12a", null, or a value beyond int range
            // throws NumberFormatException and falls back to 0.
            notificationId = Integer.parseInt((String)checkinParam.get("shopId"));
        } catch (NumberFormatException e) {
            notificationId = 0;
        }

        // 通知をタップした時に、mainIntentのアクティビティを開くPendingIntentを作成
        PendingIntent contentIntent =
                PendingIntent.getActivity(context, notificationId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        // The notification id is also the PendingIntent request code, and FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching PendingIntent. A tap therefore opens with
        // the latest Bundle posted for that id, and all events with id 0 share one PendingIntent.
        mBuilder.setContentIntent( contentIntent );

        Notification notification = mBuilder.build();

        //通知表示
        /*
         * 同じIDの通知は上書きされ、それ以外は新規に表示される
         */
        mNotificationManager.notify( notificationId, notification );
    }

    private void showToast(Context context, String toastMessage) {
        // The message shown is the broadcast's error_message extra, kept on screen for the long
        // duration.
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
    }
}

/*
 * Handler base that branches on the message's "API_SUCCESS" flag: true calls onInitCompleted with
 * "USER_ID", while false or a missing flag calls onInitFailed.
 */
package jp.selneza.gci_sdk.checkin;

import android.os.Handler;
import android.os.Message;

public abstract class GCPHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        if (msg.getData().getBoolean("API_SUCCESS")) {
            this.onInitCompleted(msg.getData().getString("USER_ID"));
        } else {
            this.onInitFailed();
        }
    }

    public abstract void onInitCompleted(String cuid);
    public abstract void onInitFailed();
}

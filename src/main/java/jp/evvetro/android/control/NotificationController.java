/*
 * Turns tags into notifications and reports the outcome to app listeners. sendTagNotification
 * stores a wrapped listener in the static currentListener. sendTag's error handling and
 * notifyItems both read it, so failure codes and app data go to the most recent caller. sendByMac
 * validates a MAC-style string and looks up place records keyed by it through GeoQueries. It sends
 * every tag of each record whose bssid matches as a PPWifiTag with clicks allowed, and reports its
 * own failures to a per-call SdkManagerListenerSender instead.
 */
package jp.evvetro.android.control;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.evvetro.android.PPNotificationListener;
import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.PPTagInf;
import jp.evvetro.android.PPWifiTag;
import jp.evvetro.android.control.sender.NotificationListenerSender;
import jp.evvetro.android.control.sender.SdkManagerListenerSender;
import jp.evvetro.android.data.model.PlaceRecord;
import jp.evvetro.android.data.model.TagEntry;
import jp.evvetro.android.store.GeoQueries;
import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;
import jp.evvetro.android.notification.NotificationItem;
import jp.evvetro.android.tasks.NotificationTask;

public final class NotificationController {

    private static NotificationController instance;
    /**
     * Replaced on every sendTagNotification call, so failures from sendTag and data from
     * notifyItems go to whichever listener was set last.
     */
    private static NotificationListenerSender currentListener;

    private NotificationController() {
    }

    public static synchronized NotificationController getInstance() {
        if (instance == null) {
            instance = new NotificationController();
        }
        return instance;
    }

    /**
     * Does nothing when no listener has been set yet, for example when sendByMac runs before any
     * sendTagNotification.
     */
    private static void notifyFailure(int errorCode) {
        if (currentListener != null) {
            currentListener.notifyFailureNotice(errorCode);
        }
    }

    /**
     * Null entries are skipped; each tag becomes a PPWifiTag built from its id and name and is
     * sent with allowClick true.
     */
    private void sendWifiTags(Context context, List<TagEntry> tags) {
        for (TagEntry tag : tags) {
            if (tag == null) {
                continue;
            }
            sendTag(context, new PPWifiTag(tag.tagId, tag.tagName), true);
        }
    }

    /**
     * Each send uses a new NotificationTask. UnsupportedOperationException maps to code 1002 and
     * every other caught exception to 1004, and each failure is also reported through EventSender.
     */
    private void sendTag(Context context, PPTagInf tag, boolean allowClick) {
        try {
            NotificationTask notifier = new NotificationTask();
            notifier.sendNotification(context, tag, allowClick);
        } catch (UnsupportedOperationException e) {
            notifyFailure(1002);
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        } catch (IllegalArgumentException e) {
            notifyFailure(1004);
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        } catch (IndexOutOfBoundsException e) {
            notifyFailure(1004);
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        } catch (Exception e) {
            notifyFailure(1004);
            EventSender.reportMessage(context, ExceptionWrapper.wrap(e));
        }
    }

    /**
     * Failures here go to handler through its own sender, not currentListener. Code 1005 means an
     * empty or malformed address; 1006 means the lookup returned null or a matching place has no
     * tags.
     */
    public final void sendByMac(
            Context context, String macAddress, PPSDKManagerListener handler) {
        SdkManagerListenerSender sender = new SdkManagerListenerSender(handler);

        if (TextUtils.isEmpty(macAddress)) {
            sender.notifyFailureStart(1005);
            return;
        }

        // six hex byte pairs separated by ':', '|', '¥' or '-'
        Pattern p = Pattern.compile("([0-9a-fA-F]{2}[:|¥-]){5}[0-9a-fA-F]{2}");
        // matches() requires the whole string to fit. "aa:bb:cc:dd:ee:ff" passes, but a trailing
        // space fails, and mixed separators such as "aa-bb:cc|dd:ee:ff" also pass, because each
        // pair picks its separator independently.
        if (!p.matcher(macAddress).matches()) {
            sender.notifyFailureStart(1005);
            return;
        }

        ArrayList<String> ids = new ArrayList<>();
        ids.add(macAddress);

        // The lookup takes a list of keys; here the list holds only the given address.
        HashMap<String, PlaceRecord> places = GeoQueries.findPlacesByKeys(context, ids);
        if (places == null) {
            sender.notifyFailureStart(1006);
            return;
        }

        for (Map.Entry<String, PlaceRecord> row : places.entrySet()) {
            PlaceRecord place = row.getValue();
            if (place == null) {
                continue;
            }
            // Only places whose bssid equals the input exactly, letter case included, are sent.
            if (!place.bssid.equals(macAddress)) {
                continue;
            }
            if (place.tags == null) {
                // A matching place without tags ends the whole call with 1006, so later matching
                // places are not sent, while tags already sent for earlier matches stay sent.
                sender.notifyFailureStart(1006);
                return;
            }

            sendWifiTags(context, place.tags);
        }
    }

    public final void sendTagNotification(
            Context context, PPTagInf tag, PPNotificationListener listener) {
        // The listener is replaced before the null check, so even a rejected call reports its 1001
        // to the new listener.
        currentListener = new NotificationListenerSender(listener);
        if (context == null || tag == null) {
            notifyFailure(1001);
            return;
        }
        // allowClick is false here, unlike the Wi-Fi path in sendWifiTags.
        sendTag(context, tag, false);
    }

    /**
     * Reads the field once into a local, so a replacement between the null check and the call
     * cannot lead to a null dereference.
     */
    public static void notifyItems(List<NotificationItem> items) {
        NotificationListenerSender l = currentListener;
        if (l != null) {
            l.notifyAppData(items);
        }
    }
}

/*
 * Rejects a key seen again within 60000 of its last accepted time, using one static map guarded by
 * the synchronized checkAndRecord; every call first drops entries outside that window, and a null
 * key is always rejected.
 */
package jp.evvetro.android.replay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ReplayGuard {
    private static HashMap<String,Long> timestamps = new HashMap<String,Long>();

    private static boolean isWithinWindow(Long startTime, Long endTime) {
        return (startTime != null && endTime != null) &&
                (startTime <= endTime) &&
                (endTime <= (startTime + 60000));
    }

    public static synchronized boolean checkAndRecord(String ips, final Long currentTime, final boolean useS3) {
        if(ips == null) { return false; }

        List<String> keys = new ArrayList<String>(timestamps.keySet());
        for(int i = 0; i < keys.size(); i++) {
            String k = keys.get(i);
            if( (k != null) && !isWithinWindow(timestamps.get(k), currentTime) ) {
                timestamps.remove(k);
            }
        }

        final Long lastCheck = timestamps.get(ips);
        // With a key stored at 1000, a call at 61000 returns false, while one at 61001 finds the
        // key already pruned, stores 61001 and returns true.
        if(isWithinWindow(lastCheck, currentTime)) {
            return false;
        }
        else {
            timestamps.put(ips, currentTime);
        }

        return true;
    }
}

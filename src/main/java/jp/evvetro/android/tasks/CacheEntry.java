package jp.evvetro.android.tasks;

import java.util.Date;

/**
 * A decrypted own beacon: when it was decrypted and the rssi index it carried.
 */
public final class CacheEntry {

    public final Date timestamp;
    public final int rssi;

    public CacheEntry(Date timestamp, int rssi) {
        this.timestamp = timestamp;
        this.rssi = rssi;
    }
}

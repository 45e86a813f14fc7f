package jp.evvetro.android.beacon.advert;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.data.model.BeaconArea;

/**
 * Reads BLE advertisements. An iBeacon frame carries uuid / major / minor after the Apple prefix
 * 4C 00 02 15. An own beacon frame carries, in its 0x180F service data, a 5-byte identifier
 * followed by one AES block encrypted with the beacon's key.
 */
public final class HexUtil {

    private static final int SERVICE_DATA_OFFSET = 11;
    private static final int IDENTIFIER_LENGTH = 5;
    private static final int BLOCK_LENGTH = 16;

    private HexUtil() {
    }

    private static String toHex(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) {
            sb.append(String.format(Locale.US, "%02x", data[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * uuid (8-4-4-4-12, lower case as in the beacon list), major and minor as decimal strings; empty when the frame is
     * no iBeacon.
     */
    public static List<String> extractIds(byte[] advert) {
        List<String> ids = new ArrayList<String>();
        if (advert == null) {
            return ids;
        }
        for (int i = 0; i + 4 + 20 <= advert.length; i++) {
            if ((advert[i] & 0xff) == 0x4C && advert[i + 1] == 0x00 && advert[i + 2] == 0x02 && advert[i + 3] == 0x15) {
                int p = i + 4;
                String hex = toHex(advert, p, p + 16);
                ids.add(hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                        + hex.substring(16, 20) + "-" + hex.substring(20));
                ids.add(String.valueOf(((advert[p + 16] & 0xff) << 8) | (advert[p + 17] & 0xff)));
                ids.add(String.valueOf(((advert[p + 18] & 0xff) << 8) | (advert[p + 19] & 0xff)));
                return ids;
            }
        }
        return ids;
    }

    /**
     * The own beacon's identifier (lower-case hex) that its stored data is keyed by.
     */
    public static String extractIdentifier(byte[] advert) {
        if (advert == null || advert.length < SERVICE_DATA_OFFSET + IDENTIFIER_LENGTH) {
            return null;
        }
        return toHex(advert, SERVICE_DATA_OFFSET, SERVICE_DATA_OFFSET + IDENTIFIER_LENGTH);
    }

    /**
     * Decrypts the block with the beacon's key (hex, AES-128).
     */
    public static byte[] decryptPayload(Context context, byte[] advert, BeaconArea area) throws Exception {
        int from = SERVICE_DATA_OFFSET + IDENTIFIER_LENGTH;
        if (advert == null || area == null || area.beaconKey == null || advert.length < from + BLOCK_LENGTH) {
            return null;
        }
        byte[] key = new byte[area.beaconKey.length() / 2];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(area.beaconKey.substring(i * 2, i * 2 + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(advert, from, BLOCK_LENGTH);
    }

    /**
     * The rssi index: the first byte of the decrypted block.
     */
    public static int extractRssi(byte[] decrypted) {
        if (decrypted == null || decrypted.length == 0) {
            return 0;
        }
        return decrypted[0] & 0xff;
    }
}

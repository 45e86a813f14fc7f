package jp.evvetro.android.util;

/**
 * Hex text of byte arrays.
 */
public final class HexUtil {

    private HexUtil() {
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}

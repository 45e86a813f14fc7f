/*
 * Classifies a BLE device's distance as Immediate, Near, Far or Unknown. reportTxPowerLevel
 * records a device's advertised TX power in a shared concurrent map keyed by upper-cased address.
 * determine looks that map up. Without an entry, it compares RSSI with measured power directly;
 * otherwise it compares path loss (TX power minus RSSI) against three thresholds. The thresholds
 * come from a per-model entry in the embedded PATHLOSS_TABLE JSON, fall back to
 * STANDARD_PATHLOSS_TABLE, and are shifted by a correction derived from TX power and measured
 * power.
 */
package jp.selnerex.android.ble.proximity;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.selnerex.android.ble.beacon.Beacon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bluetooth LEデバイスのRSSIとmeasuredPower、および報告されたTxPowerレベルを元に、{@link Beacon.Proximity#Immediate},
 * {@link Beacon.Proximity#Near}, {@link Beacon.Proximity#Far}, {@link Beacon.Proximity#Unknown}のいずれかを算出し、返します。<br/>
 * 端末毎のパスロステーブルを持たない場合、標準のパスロステーブルが使用されます。
 */
public class ProximityDeterminer {

    /**
     * Keyed by upper-cased address, and a repeat report overwrites the earlier value. No method in
     * this class removes entries.
     */
    public static Map<String, Byte> sTxPowerLevelMap = new ConcurrentHashMap<String, Byte>();

    public static final String STANDARD_PATHLOSS_TABLE = "{\"pathloss\":{\"I\":53,\"N\":73,\"F\":99}}";
    /**
     * Each createTable call emits one object followed by a comma. Its central value is "a:" plus
     * the model name, which getLocalPathlossTable matches case-insensitively against Build.MODEL.
     */
    public static final String PATHLOSS_TABLE = "{\"Table\":[" +
        createTable("302HW", 48, 68, 94) +
        createTable("304SH", 47, 67, 93) +
        createTable("305SH", 57, 77, 103) +
        createTable("401SO", 59, 74, 100) +
        createTable("402SH", 50, 77, 103) +
        createTable("6050F", 64, 83, 109) +
        createTable("AST21", 54, 74, 100) +
        createTable("CP-F50ak", 70, 90, 116) +
        createTable("F-02G", 60, 77, 103) +
        createTable("F-03G", 60, 75, 101) +
        createTable("F-05F", 52, 72, 98) +
        createTable("F-06F", 54, 74, 100) +
        createTable("FT142D", 53, 73, 99) +
        createTable("GT-I9505G", 50, 70, 96) +
        createTable("HTL23", 51, 71, 97) +
        createTable("HUAWEI G6-L22", 63, 83, 109) +
        createTable("HUAWEI P7-L10", 54, 74, 100) +
        createTable("K00Y", 57, 78, 104) +
        createTable("K010", 49, 69, 95) +
        createTable("K011", 45, 65, 91) +
        createTable("K014", 50, 70, 96) +
        createTable("KYY23", 52, 72, 98) +
        createTable("KYY24", 53, 73, 99) +
        createTable("Lenovo B8080-F", 56, 76, 101) +
        createTable("LG-D620", 54, 74, 100) +
        createTable("Nexus 9", 48, 69, 95) +
        createTable("SC-01F", 58, 78, 104) +
        createTable("SC-01G", 58, 76, 102) +
        createTable("SC-02F", 45, 65, 91) +
        createTable("SC-02G", 63, 84, 110) +
        createTable("SC-03G", 50, 73, 99) +
        createTable("SC-04E", 51, 71, 97) +
        createTable("SC-04F", 61, 81, 107) +
        createTable("SCL22", 54, 74, 100) +
        createTable("SCL23", 60, 80, 106) +
        createTable("SCL24", 54, 74, 100) +
        createTable("SCT21", 60, 84, 110) +
        createTable("SH-01G", 65, 77, 103) +
        createTable("SH-02G", 66, 76, 102) +
        createTable("SH-04F", 48, 68, 94) +
        createTable("SH-06F", 55, 75, 101) +
        createTable("SHIELD Tablet", 47, 72, 98) +
        createTable("SHL25", 53, 73, 99) +
        createTable("SM-T700", 63, 83, 109) +
        createTable("SM-T800", 51, 71, 97) +
        createTable("SO-01G", 51, 67, 93) +
        createTable("SO-03F", 58, 78, 104) +
        createTable("SO-04F", 58, 78, 104) +
        createTable("SO-05F", 54, 74, 100) +
        createTable("SOL25", 57, 77, 103) +
        createTable("SOL26", 58, 72, 98) +
        createTable("SOT21", 52, 72, 98) +
        createTable("Venue 8 3840", 49, 69, 95) +
        createTable("ZTE Blade Vec 4G", 59, 77, 103) +
        createTable("SHV-E300K", 52, 72, 98) +
        createTable("GT-I9500", 48, 68, 94) +
        createTable("SC-02E", 52, 75, 101) +
        createTable("LGL24", 54, 73, 99) +
        createTable("HUAWEI MT7-J1", 58, 78, 104) +
        createTable("Q5002", 59, 75, 101) +
        createTable("PC-TS508T1W", 53, 73, 99) +
        createTable("YOGA Tablet 2-830F", 50, 72, 98) +
        createTable("KYV31", 56, 72, 98) +
        createTable("SHV31", 47, 68, 94) +
        createTable("KYL23", 47, 67, 93) +
        createTable("403SC", 52, 70, 96) +
        createTable("401SH", 52, 79, 105) +
        createTable("KCP01K", 47, 70, 96) +
        createTable("M01", 52, 72, 98) +
        createTable("KYV32", 54, 71, 97) +
        createTable("KYV33", 60, 82, 108) +
        createTable("SHF31", 60, 80, 106) +
        createTable("ASUS_T00P", 52, 71, 97) +
        createTable("Nexus 6", 68, 94, 120) +
        createTable("403HW", 50, 69, 95) +
        createTable("Nexus 4", 52, 73, 99) +
        createTable("Nexus 5", 52, 75, 101) +
        createTable("Nexus 7", 56, 78, 104) +
        createTable("302KC", 48, 69, 95) +
        createTable("SO-02G", 44, 65, 91) +
        "]}";

    public static String createTable(String modelName, int I, int N, int F) {
        // The model name is inserted without escaping, so it must not contain quotes or
        // backslashes.
        return String.format("{\"central\":\"a:%s\",\"pathloss\":{\"I\":%d,\"N\":%d,\"F\":%d}},", modelName, I, N, F);
    }


    public static Beacon.Proximity determine(BluetoothDevice device, int rssi, int measuredPower) {
        // Uses the same upper-cased form that reportTxPowerLevel stores, so the lookup hits
        // regardless of the address's case.
        Byte txPowerLevel = sTxPowerLevelMap.get(device.getAddress().toUpperCase());
        if(txPowerLevel == null) {
            // TxPowerレベル未報告の場合はRSSIとmeasuredPowerの差で判定する
            int diff = rssi - measuredPower;
            // For example, with measuredPower -70: RSSI -60 gives 10 (Immediate), -75 gives -5
            // (Near), and -85 gives -15 (Far). This branch never returns Unknown.
            return 10 <= diff ? Beacon.Proximity.Immediate : -10 <= diff ? Beacon.Proximity.Near : Beacon.Proximity.Far;
        } else {
            // Path loss in dB, where a larger value means farther away.
            int diff = txPowerLevel.intValue() - rssi;
            int diffcal = getMeasuredPowerDifference(txPowerLevel, measuredPower);
            // The JSON table is reparsed on every call.
            int[] pathloss = getPathlossTable(getLocalPathlossTable());
            if(pathloss != null) {
                // Worked example with the standard thresholds 53/73/99: TX power -12 and
                // measuredPower -70 give a correction of -74 + 70 = -4, so the limits become
                // 49/69/95. RSSI -60 then yields a loss of 48, which is Immediate.
                if(diff <= (pathloss[0] + diffcal)) {
                    return Beacon.Proximity.Immediate;
                } else if(diff <= (pathloss[1] + diffcal)) {
                    return Beacon.Proximity.Near;
                } else if(diff <= (pathloss[2] + diffcal)) {
                    return Beacon.Proximity.Far;
                } else {
                    return Beacon.Proximity.Unknown;
                }
            } else {
                return Beacon.Proximity.Unknown;
            }
        }
    }

    public static JSONObject getLocalPathlossTable() {
        // The prefix mirrors createTable, so the comparison is against the full central value.
        String model = String.format("a:%s", Build.MODEL);
        JSONArray jsonArray = null;
        try {
            JSONObject jsonObject = new JSONObject(PATHLOSS_TABLE);
            jsonArray = jsonObject.getJSONArray("Table");

            int tableNumber = jsonArray.length();

            for (int i = 0; i < tableNumber; i++) {
                JSONObject pathlossJson = jsonArray.getJSONObject(i);
                // The first matching entry wins, so a later duplicate model is never reached.
                if (model.equalsIgnoreCase(pathlossJson.getString("central"))) {
                    return pathlossJson.getJSONObject("pathloss");
                }
            }
        } catch (JSONException e) {
            // PATHLOSS_TABLE is fixed; fall through to the standard table.
        }

        // No entry for this model: use the standard pathloss table as fallback.
        try {
            JSONObject jsonObject = new JSONObject(STANDARD_PATHLOSS_TABLE);
            return jsonObject.getJSONObject("pathloss");
        } catch (JSONException e) {
            // STANDARD_PATHLOSS_TABLE is fixed; nothing to do.
        }

        // Only reached if both tables fail to parse; determine then reports Unknown.
        return null;
    }

    /**
     * Picks the first row whose TX power bound is at or above txPowerLevel and returns that row's
     * reference power minus measuredPower. For example, TX power -16 hits the -14 row, so
     * measuredPower -70 gives -75 + 70 = -5. TX power above 2 matches no row and yields 0.
     */
    public static int getMeasuredPowerDifference(byte txPowerLevel, int measuredPower) {
        final int[][] table = {
                {-18, -77},
                {-14, -75},
                {-10, -74},
                {-6, -69},
                {-2, -65},
                {2, -63}
        };

        for(int i = 0; i < table.length; i++) {
            final int end = table[i][0];
            if(txPowerLevel <= end) {
                final int start = table[i][1];
                return start - measuredPower;
            }
        }
        return 0;
    }

    public static int[] getPathlossTable(JSONObject pathTableJSONObject) {
        if(pathTableJSONObject == null) {
            return null;
        }

        // Only three thresholds are read from JSON; the fourth slot keeps -128.
        int[] ret = new int[] {-128, -128, -128, -128};

        try {

            ret[0] = pathTableJSONObject.getInt("I");
            ret[1] = pathTableJSONObject.getInt("N");
            ret[2] = pathTableJSONObject.getInt("F");
        } catch (JSONException e) {
            // Any missing or non-integer key discards the whole table, which makes determine
            // return Unknown.
            return null;
        }

        return ret;
    }

    public static void reportTxPowerLevel(BluetoothDevice device, byte txPower) {
        // OR-ing with 0xC0 makes the first octet at least 0xC0, so toHexString always yields two
        // digits and replaceFirst swaps exactly that octet. For example, 12:34:... also registers
        // D2:34:....
        String deviceAddress = device.getAddress().toUpperCase();
        // 先頭オクテットの上位2ビットを立てたアドレスにも同じTxPowerレベルを登録する
        String wifiAddress = deviceAddress.replaceFirst("[0-9A-F]{2}", Integer.toHexString((Integer.parseInt(deviceAddress.split(":")[0], 16) | 0xC0) & 0xFF)).toUpperCase();

        // If the first octet already has both top bits set, the two addresses are equal and both
        // puts hit one key.
        sTxPowerLevelMap.put(deviceAddress, txPower);
        sTxPowerLevelMap.put(wifiAddress, txPower);
    }

}

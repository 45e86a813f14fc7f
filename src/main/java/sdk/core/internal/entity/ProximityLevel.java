package sdk.core.internal.entity;

import jp.selnerex.android.ble.beacon.Beacon;

/**
 * ビーコンとの距離。近い順に並ぶので、記録済みのレベルより遠いビーコンは compareTo が負になる。
 */
public enum ProximityLevel {
    IMMEDIATE, NEAR, FAR, UNKNOWN;

    public static ProximityLevel from(Beacon.Proximity proximity) {
        if (proximity == null) {
            return UNKNOWN;
        }
        switch (proximity) {
            case Immediate:
                return IMMEDIATE;
            case Near:
                return NEAR;
            case Far:
                return FAR;
            default:
                return UNKNOWN;
        }
    }

    /**
     * @param proximity "immediate", "near", "far"（大文字小文字を区別しない）。それ以外・nullは距離の指定なし
     */
    public static ProximityLevel from(String proximity) {
        for (ProximityLevel level : values()) {
            if (level.name().equalsIgnoreCase(proximity)) {
                return level;
            }
        }
        return UNKNOWN;
    }
}

package jp.evvetro.android.constants;

/**
 * The logger's data sources, switched by the app config flags of the same names.
 */
public final class ConfigKeys {

    public static final String[] SYS_KEYS = {"vl_user", "vl_area", "vl_error"};

    public static final String[] DATA_SOURCE_KEYS = SYS_KEYS;

    private ConfigKeys() {
    }
}

package jp.evvetro.android.control;

import android.content.Context;

import jp.evvetro.android.config.AppConfig;
import jp.evvetro.android.util.LocationUtil;

/**
 * Puts the settings of a newly saved app config into effect; the stop flags and limits follow in
 * AppConfigManager.
 */
public final class SettingsApplier {

    private SettingsApplier() {
    }

    /**
     * With location logs on (ppm2_location or to_be_location) the background location updates are
     * started again, so they run with the config's accuracy and age limits.
     */
    public static void applySettings(final Context context, final AppConfig appConfig) {
        if (appConfig.isPpm2Location() || appConfig.isToBeLocation()) {
            LocationUtil.restartLocation(context);
        }
    }
}

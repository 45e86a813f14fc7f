/*
 * Parses one location record from a JSON string and validates it into typed fields that getters
 * expose. setData reads the JSON fields, and then checkData runs each value through the
 * LogIOFormatter checks. A missing or invalid lat, lon, gTime or locationType rejects the record,
 * while other bad fields fall back to sentinel values and the record is kept. checkData also maps
 * the received location type to an internal value, so the type read from getType is only
 * meaningful after setData returns true.
 */
package com.android.alog;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DataLocation {

    private final static String TAG = "DataLocation";

    /**
     * Each field starts at its type's MAX_VALUE or null, and that value means absent both before
     * parsing and after validation rejects an optional field.
     */
    private double mLocationLatitude = Double.MAX_VALUE;
    private double mLocationLongitude = Double.MAX_VALUE;
    private double mLocationSpeed = Double.MAX_VALUE;
    private double mLocationAltitude = Double.MAX_VALUE;
    private double mLocationDirection = Double.MAX_VALUE;
    private float mLocationHorizontalAccuracy = Float.MAX_VALUE;
    private String mLocationMeasureMode = null;
    private int mLocationSetting = Integer.MAX_VALUE;
    private int mLocationGPSRecieveCount = Integer.MAX_VALUE;
    private List<Integer> mLocationGPSRecieveStrength = null;
    private String mLocationGPSTime = null;
    private long mTimestamp = Long.MAX_VALUE;
    private int mLocationType = Integer.MAX_VALUE;

    public DataLocation() {
    }

    /**
     * Returns false on malformed JSON or when a required field is missing or unparsable. The
     * required fields are read first and each failure returns at once, so fields parsed before the
     * failure keep their new values.
     */
    public boolean setData(String json) {

        DebugLog.infoLog(TAG, "start - setData(String)");

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            DebugLog.infoLog(TAG, "JsonObject = " + jsonObject.toString(4));
        } catch (JSONException e) {
            DebugLog.infoLog(TAG, "end - JSONException - setData(String)");
            return false;
        }

        try {
            // The value is read as a string and parsed with Double.valueOf, so text that is not a
            // number raises NumberFormatException, which is caught next to the JSON error.
            mLocationLatitude = Double.valueOf(jsonObject.getString("lat")).doubleValue();
        } catch (JSONException e) {
            DebugLog.infoLog(TAG, "end - lat - JSONException - setData(String)");
            return false;
        } catch (NumberFormatException e) {
            DebugLog.infoLog(TAG, "end - lat - NumberFormatException - setData(String)");
            return false;
        }

        try {
            mLocationLongitude = Double.valueOf(jsonObject.getString("lon")).doubleValue();
        } catch (JSONException e) {
            DebugLog.infoLog(TAG, "end - lon - JSONException - setData(String)");
            return false;
        } catch (NumberFormatException e) {
            DebugLog.infoLog(TAG, "end - lon - NumberFormatException - setData(String)");
            return false;
        }

        try {
            mLocationGPSTime = jsonObject.getString("gTime");
        } catch (JSONException e) {
            DebugLog.infoLog(TAG, "end - gTime - JSONException - setData(String)");
            return false;
        }

        try {
            mLocationType = jsonObject.getInt("locationType");
        } catch (JSONException e) {
            DebugLog.infoLog(TAG, "end - locationType - JSONException - setData(String)");
            return false;
        }

        // From here on, each field is optional: a parse failure is logged and the field keeps its
        // sentinel.
        try {
            mLocationSpeed = Double.valueOf(jsonObject.getString("spd")).doubleValue();
        } catch (JSONException | NumberFormatException e) {
            DebugLog.infoLog(TAG, "spd - JSONException - setData(String)");
        }
        try {
            mLocationAltitude = Double.valueOf(jsonObject.getString("high")).doubleValue();
        } catch (JSONException | NumberFormatException e) {
            DebugLog.infoLog(TAG, "high - JSONException - setData(String)");
        }

        try {
            mLocationDirection = Double.valueOf(jsonObject.getString("direct")).doubleValue();
        } catch (JSONException | NumberFormatException e) {
            DebugLog.infoLog(TAG, "direct - JSONException - setData(String)");
        }

        try {
            mLocationHorizontalAccuracy = Float.valueOf(jsonObject.getString("accH")).floatValue();
        } catch (JSONException | NumberFormatException e) {
            DebugLog.infoLog(TAG, "accH - JSONException - setData(String)");
        }

        try {
            mLocationMeasureMode = jsonObject.getString("prv");
        } catch (JSONException e) {
            DebugLog.infoLog(TAG, "prv - JSONException - setData(String)");
        }

        try {
            mLocationSetting = jsonObject.getInt("gSet");
        } catch (JSONException e) {
            DebugLog.infoLog(TAG, "gSet - JSONException - setData(String)");
        }

        try {
            mLocationGPSRecieveCount = jsonObject.getInt("gCnt");
        } catch (JSONException e) {
            DebugLog.infoLog(TAG, "gCnt - JSONException - setData(String)");
        }

        // The strength list is parsed only when the count is above 0, which includes the case
        // where gCnt was absent and the count still holds its Integer.MAX_VALUE sentinel.
        if (mLocationGPSRecieveCount > 0) {
            try {
                String snrs = jsonObject.getString("gSnrs");
                if (!TextUtils.isEmpty(snrs)) {
                    // Values are split on "/" and empty pieces are skipped, so "20//31" gives [20,
                    // 31].
                    String[] snrInfos = snrs.split("/");
                    mLocationGPSRecieveStrength = new ArrayList<>();
                    for (String str : snrInfos) {
                        if (!TextUtils.isEmpty(str)) {
                            if (str.contains(".")) {
                                // Decimal values are cut to int by the cast, so "23.7" becomes 23
                                // and "-4.9" becomes -4.
                                int strInt = (int) Double.valueOf(str).doubleValue();
                                mLocationGPSRecieveStrength.add(strInt);
                            } else {
                                mLocationGPSRecieveStrength.add(Integer.valueOf(str));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                DebugLog.infoLog(TAG, "gSnrs - JSONException - setData(String)");
            } catch (NumberFormatException e) {
                DebugLog.infoLog(TAG, "gSnrs - NumberFormatException - setData(String)");
                // One bad piece drops the whole list, including the values added before it.
                mLocationGPSRecieveStrength = null;
            }
        }

        try {
            mTimestamp = jsonObject.getLong("timestamp");
        } catch (JSONException e) {
            DebugLog.infoLog(TAG, "timestamp - JSONException - setData(String)");
        }

        DebugLog.infoLog(TAG, "lat = " + mLocationLatitude);
        DebugLog.infoLog(TAG, "lon = " + mLocationLongitude);
        DebugLog.infoLog(TAG, "spd = " + mLocationSpeed);
        DebugLog.infoLog(TAG, "high = " + mLocationAltitude);
        DebugLog.infoLog(TAG, "direct = " + mLocationDirection);
        DebugLog.infoLog(TAG, "accH = " + mLocationHorizontalAccuracy);
        DebugLog.infoLog(TAG, "prv = " + mLocationMeasureMode);
        DebugLog.infoLog(TAG, "gSet = " + mLocationSetting);
        DebugLog.infoLog(TAG, "gCnt = " + mLocationGPSRecieveCount);
        DebugLog.infoLog(TAG, "gSnrs = " + mLocationGPSRecieveStrength);
        DebugLog.infoLog(TAG, "gTime = " + mLocationGPSTime);
        DebugLog.infoLog(TAG, "timestamp = " + mTimestamp + "(" + UtilSystem.getDateTime2(mTimestamp) + ")");
        DebugLog.infoLog(TAG, "locationType = " + mLocationType);

        // The result depends only on checkData, which also rewrites fields that fail validation.
        boolean result = checkData();

        DebugLog.infoLog(TAG, "end - setData(String)");

        return result;
    }

    /**
     * The first three checks and the type mapping are hard failures. Every later check only resets
     * its own field, so once the type maps, the method returns true.
     */
    private boolean checkData() {

        DebugLog.infoLog(TAG, "start - checkData()");

        if (TextUtils.isEmpty(LogIOFormatter.formatPositionLatitude(mLocationLatitude))) {
            DebugLog.infoLog(TAG, "err - lat - checkData() : " + mLocationLatitude);
            return false;
        }

        if (TextUtils.isEmpty(LogIOFormatter.formatPositionLongitude(mLocationLongitude))) {
            DebugLog.infoLog(TAG, "err - lon - checkData() : " + mLocationLongitude);
            return false;
        }

        if (TextUtils.isEmpty(LogIOFormatter.formatPositionGPSTime(mLocationGPSTime))) {
            DebugLog.infoLog(TAG, "err - gTime - checkData() : " + mLocationGPSTime);
            return false;
        }

        // Map the received location type to the internal type value
        switch (mLocationType) {
            // Received type 1 becomes 0, 2 becomes 4 and 3 becomes 1; any other value, including
            // the unread sentinel, rejects the record and leaves mLocationType as received.
            case 1:
                mLocationType = 0;
                break;
            case 2:
                mLocationType = 4;
                break;
            case 3:
                mLocationType = 1;
                break;
            default:
                DebugLog.infoLog(TAG, "err - locationType - checkData() : " + mLocationType);
                return false;
        }

        if (TextUtils.isEmpty(LogIOFormatter.formatPositionSpeed(mLocationSpeed))) {
            DebugLog.infoLog(TAG, "err - spd - checkData() : " + mLocationSpeed);
            mLocationSpeed = Double.MAX_VALUE;
        }

        if (TextUtils.isEmpty(LogIOFormatter.formatPositionAltitude(mLocationAltitude))) {
            DebugLog.infoLog(TAG, "err - high - checkData() : " + mLocationAltitude);
            mLocationAltitude = Double.MAX_VALUE;
        }

        if (TextUtils.isEmpty(LogIOFormatter.formatPositionDirection(mLocationDirection))) {
            DebugLog.infoLog(TAG, "err - direct - checkData() : " + mLocationDirection);
            mLocationDirection = Double.MAX_VALUE;
        }

        if (TextUtils.isEmpty(LogIOFormatter.formatPositionHorizontalAccuracy(mLocationHorizontalAccuracy))) {
            DebugLog.infoLog(TAG, "err - accH - checkData() : " + mLocationHorizontalAccuracy);
            mLocationHorizontalAccuracy = Float.MAX_VALUE;
        }

        // A rejected provider clears the mode and forces type 0, whatever the mapping produced.
        if (TextUtils.isEmpty(LogIOFormatter.formatPositionMeasureMode(mLocationMeasureMode))) {
            DebugLog.infoLog(TAG, "err - prv - checkData() : " + mLocationMeasureMode);
            mLocationMeasureMode = null;
            mLocationType = 0;
        }

        // Internal type 1 (received 3) is kept only when the provider is exactly "GPS"; otherwise
        // it becomes 0.
        if (mLocationMeasureMode != null) {
            if (mLocationType == 1 && !mLocationMeasureMode.equals("GPS")) {
                DebugLog.debugLog(TAG, "LocationType:3 and NoneGps Change LocationType:1");
                mLocationType = 0;
            }
        }

        if (TextUtils.isEmpty(LogIOFormatter.formatPositionGPSSetting(mLocationSetting))) {
            DebugLog.infoLog(TAG, "err - gSet - checkData() : " + mLocationSetting);
            mLocationSetting = Integer.MAX_VALUE;
        }

        // The strengths are only valid with a valid count: a rejected count also drops the list,
        // and the list is checked only when the count passes.
        if (TextUtils.isEmpty(LogIOFormatter.formatPositionGPSRecieveCount(mLocationGPSRecieveCount))) {
            DebugLog.infoLog(TAG, "err - gCnt - checkData() : " + mLocationGPSRecieveCount);
            mLocationGPSRecieveCount = Integer.MAX_VALUE;
            mLocationGPSRecieveStrength = null;
        } else if (mLocationGPSRecieveStrength != null) {
            if (TextUtils.isEmpty(LogIOFormatter.formatPositionGPSRecieveStrength(mLocationGPSRecieveStrength))) {
                DebugLog.infoLog(TAG, "err - gSnrs - checkData() : " + mLocationGPSRecieveStrength);
                mLocationGPSRecieveStrength = null;
            }
        }

        DebugLog.infoLog(TAG, "end - checkData()");

        return true;
    }

    /**
     * The double field is autoboxed, so these getters never return null; an absent value comes
     * back as Double.MAX_VALUE.
     */
    public Double getLatitude() {
        return mLocationLatitude;
    }

    public Double getLongitude() {
        return mLocationLongitude;
    }

    public Double getSpeed() {
        return mLocationSpeed;
    }

    public Double getAltitude() {
        return mLocationAltitude;
    }

    public Double getBearing() {
        return mLocationDirection;
    }

    public float getAccuracy() {
        return mLocationHorizontalAccuracy;
    }

    public String getLocationMode() {
        return mLocationMeasureMode;
    }

    public int getLogcationSetting() {
        return mLocationSetting;
    }

    public int getGpsSatellitesCount() {
        return mLocationGPSRecieveCount;
    }

    public List<Integer> getSatellitesList() {
        return mLocationGPSRecieveStrength;
    }

    public String getGpsTime() {
        return mLocationGPSTime;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getType() {
        return mLocationType;
    }
}

package com.android.alog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * Class for Operating SharedPreferences
 */
class UtilSharedPreferences{

    private static final String TAG = "UtilSharedPreferences";

    /**
     * This is boxed as Long on purpose. getPreferenceData casts the default to Long for time keys,
     * and a literal 0 would box to Integer and fail that cast.
     */
    private static final Long DEFAULT_LONG_VALUE = 0L;
    private static final String LOG_VERSION = "log_version2";
    private static final String DAILY_COLLECTION_LOG_COUNT = "daily_collection_log_count2";
    private static final String DAILY_LOG_CLEAR_TIME = "daily_log_clear_time2";
    private static final String COLLECTION_LOG_TIME = "collection_log_time2";
    private static final String COLLECTION_LOG_COUNT = "collection_log_count2";
    private static final String COLLECTION_RADIO_LOG_TIME = "collection_log_radio_time2";
    private static final String COLLECTION_RADIO_LOG_COUNT = "collection_log_radio_count2";
    /**
     * This is not final, and both helpers compare keys against its current value. Reassigning it
     * changes which key is routed to the agreement file.
     */
    static String AGREEMENT_ON = "alog_agreement_on";
    private static final String LOG_SEND_TIME = "log_send_time2";
    private static final String COLLECTION_TYPE_NON_GPS_COUNT = "collection_type_non_gps_count2";
    private static final String COLLECTION_TYPE_GPS_LOG_TIME = "collection_type_gps_log_time2";

    static final String PREFERENCE_NAME = "alog";
    static final String PREFERENCE_AGREEMENT_NAME = "alog_agreement";



    /**
     * Acquiring SharedPreferences.
     *
     * @param context Current context
     * @param name Name used for saving preferences name
     * @return Acquired SharedPreferences
     */
    private static SharedPreferences getPreference(final Context context,final String name) {
        // Below API 11 the name is ignored and every caller gets the one default file. Log data
        // and the agreement then share a file, and clearing "the log file" clears the agreement
        // too.
        return Build.VERSION.SDK_INT < 11 ?
                PreferenceManager.getDefaultSharedPreferences(context) :
                context.getSharedPreferences(
                        name, Context.MODE_PRIVATE);
    }

    /**
     * Write data to SharedPreferences
     *
     * @param context Current context
     * @param key Key to write preferences
     * @param data Something to write in preferences
     *
     * @return If this value is wrote correctly, it returns true. If not it returns false.
     */
    private static synchronized boolean setPreferenceData(final Context context,final String  key , final Object data){

        DebugLog.debugLog(TAG, "start - setPreferenceData(Context,String,Object)");

        //fail safe
        if(key == null || data == null){
            DebugLog.debugLog(TAG, "end2 - setPreferenceData(Context,String,Object)");
            return false;
        }

        //preference
        SharedPreferences preference;

        //return value
        boolean ret = false;

        // Only the key decides the file and the stored type. The agreement goes to its own file as
        // a boolean, time keys are stored as long and counter and version keys as int. Any other
        // key writes nothing and returns false.
        if(key.equals(AGREEMENT_ON)){
            //if agreement, use different preference.
            preference = getPreference(context, PREFERENCE_AGREEMENT_NAME);
            //write data to preference
            ret = preference.edit().putBoolean(key, (Boolean)data).commit();
        }else {
            //not agreement, do write to normal preference
            preference = getPreference(context, PREFERENCE_NAME);
            //write data to preference
            //check key and type of data
            if (key.equals(DAILY_LOG_CLEAR_TIME) || key.equals(COLLECTION_LOG_TIME)
                    || key.equals(COLLECTION_RADIO_LOG_TIME) || key.equals(COLLECTION_TYPE_GPS_LOG_TIME)
                    || key.equals(LOG_SEND_TIME)) {
                // The cast throws ClassCastException if the value is not a Long, and nothing here
                // catches it. Callers must pass a long for time keys and an int for count keys.
                ret = preference.edit().putLong(key, (Long) data).commit();
            } else if (key.equals(LOG_VERSION) || key.equals(COLLECTION_LOG_COUNT)
                    || key.equals(COLLECTION_RADIO_LOG_COUNT) || key.equals(DAILY_COLLECTION_LOG_COUNT)
                    || key.equals(COLLECTION_TYPE_NON_GPS_COUNT)) {
                ret = preference.edit().putInt(key, (Integer) data).commit();
            }
        }

        DebugLog.debugLog(TAG, "end - setPreferenceData(Context,String,Object) Preference commit : " + ret);

        return ret;
    }


    /**
     * Reading data from SharedPreferences
     * This method also checked with the version of Android.
     *
     * @param context Current context
     * @param key Key of preferences to read
     * @param defaultValue Default value when failed to read from preferences
     *
     * @return Returns data wrote in preferences. If the key has not been wrote, default value returns.
     * But if key or defaultValue equal null, it returns null.
     */
    private static synchronized Object getPreferenceData(final Context context, final String key, final Object defaultValue){

        DebugLog.debugLog(TAG, "start - getPreferenceData(Context,String,Object)");

        //fail safe
        if(key == null || defaultValue == null){
            DebugLog.debugLog(TAG, "end2 - setPreferenceData(Context,String,Object)");
            return null;
        }

        //return value represented by object
        Object ret = defaultValue;

        try {
            //preference
            SharedPreferences preference;

            // Routing matches setPreferenceData, so a key is always read back with the type it was
            // written with. A key in neither list gives null, and the int and long callers would
            // then throw when unboxing it.
            if (key.equals(AGREEMENT_ON)){
                //for agreement
                preference = getPreference(context, PREFERENCE_AGREEMENT_NAME);
                //read data from preference
                ret = preference.getBoolean(key, (Boolean)defaultValue);
            }else {
                //others
                preference = getPreference(context, PREFERENCE_NAME);
                //read data from preference
                //check the type of read data
                if (key.equals(DAILY_LOG_CLEAR_TIME) || key.equals(COLLECTION_LOG_TIME)
                        || key.equals(COLLECTION_RADIO_LOG_TIME) || key.equals(COLLECTION_TYPE_GPS_LOG_TIME)
                        || key.equals(LOG_SEND_TIME)) {
                    ret = preference.getLong(key, (Long) defaultValue);
                } else if (key.equals(LOG_VERSION) || key.equals(COLLECTION_LOG_COUNT)
                        || key.equals(COLLECTION_RADIO_LOG_COUNT) || key.equals(DAILY_COLLECTION_LOG_COUNT)
                        || key.equals(COLLECTION_TYPE_NON_GPS_COUNT)) {
                    ret = preference.getInt(key, (Integer) defaultValue);
                } else {
                    //unknown key
                    ret = null;
                }
            }
        } catch (ClassCastException e) {
            DebugLog.errorLog(TAG, "ClassCastException1", e);
        }

        DebugLog.debugLog(TAG, "end - getPreferenceData(Context,String,Object) ret =" + ret);
        return ret;
    }


    /**
     * Deleting data from SharedPreferences.
     *
     * @param context Current context
     * @param key Key of preferences to delete
     * @param name Name used for saving preferences name
     *
     * @return If remove is called successfully, returns true else false
     */
    private static synchronized boolean deletePreferenceData(final Context context, final String key, final String name){

        DebugLog.debugLog(TAG, "start - deletePreferenceData(Context,String,String)");

        //fail safe
        if(context == null || key == null || name == null){
            DebugLog.debugLog(TAG, "end - param null deletePreferenceData(Context,String,String)");
            return false;
        }

        //get preference
        SharedPreferences preference = getPreference(context,name);
        //delete from preference
        boolean ret = preference.edit().remove(key).commit();

        DebugLog.debugLog(TAG, "end - deletePreferenceData(Context,String,String) Preference delete =" + ret);
        return ret;
    }


    /**
     * Saving version of preference for the log.
     *
     * @param context Current context
     *
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setLogVersion(final Context context, final int version){

        DebugLog.debugLog(TAG, "start - setLogVersion(Context, String)");
        DebugLog.debugLog(TAG, "end - setLogVersion(Context, String)");

        //write to the method
        return setPreferenceData(context, LOG_VERSION, version);
    }

    /**
     * Getting the saved version info.
     *
     * @param context Current context
     *
     * @return Returns saved version.
     */
    static int getLogVersion(final Context context) {

        DebugLog.debugLog(TAG, "start - getLogVersion(Context)");

        //read from the method
        int ret = (Integer)getPreferenceData(context, LOG_VERSION, -1);

        DebugLog.debugLog(TAG, "end - getLogVersion(Context)");
        return ret;
    }

    /**
     * Getting the amount of daily saved log.
     *
     * @param context Current context
     *
     * @return Returns amount of log for a day.
     */
    private static int getDailyCollectionLogCount(final Context context) {

        DebugLog.debugLog(TAG, "start - getDailyCollectionLogCount(Context)");

        //read from the method
        int ret =  (Integer)getPreferenceData(context, DAILY_COLLECTION_LOG_COUNT, 0);

        DebugLog.debugLog(TAG, "end - getDailyCollectionLogCount(Context)");
        return ret;
    }

    /**
     * Saving the amount of log for today.
     *
     * @param context Current context
     *
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setCollectionLogCount(final Context context, final int count) {

        DebugLog.debugLog(TAG, "start - setCollectionLogCount(Context, String)");
        DebugLog.debugLog(TAG, "end - setCollectionLogCount(Context, String)");

        //write to the method
        return setPreferenceData(context, COLLECTION_LOG_COUNT,  count);
    }


    /**
     * Getting the amount of log for today.
     *
     * @param context Current context
     *
     * @return Returns amount of log for a day.
     */
    static int getCollectionLogCount(final Context context){

        DebugLog.debugLog(TAG, "start - getCollectionLogCount(Context)");

        //read from the method
        int ret = (Integer)getPreferenceData(context, COLLECTION_LOG_COUNT, 0);

        DebugLog.debugLog(TAG, "end - getCollectionLogCount(Context)");
        return ret;
    }

    /**
     * Saving the latest execution time of deleting log.
     *
     * @param context Current context
     * @param time Time to save
     *
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setDailyLogClearTime(final Context context, final long time){

        DebugLog.debugLog(TAG, "start - setDailyLogClearTime(Context, long)");
        DebugLog.debugLog(TAG, "end - setDailyLogClearTime(Context, long)");

        //write to the method
        return setPreferenceData(context, DAILY_LOG_CLEAR_TIME, time);

    }

    /**
     * Getting latest execution time of deleting log.
     *
     * @param context Current context
     *
     * @return Returns time saved
     */
    static long getDailyLogClearTime(final Context context){

        DebugLog.debugLog(TAG, "start - getDailyLogClearTime(Context)");

        //read from the method
        long ret = (Long)getPreferenceData(context, DAILY_LOG_CLEAR_TIME, DEFAULT_LONG_VALUE);

        DebugLog.debugLog(TAG, "end - getDailyLogClearTime(Context)");
        return ret;
    }

    /**
     * Saving latest log collection time
     *
     * @param context Current context
     * @param time Time to save
     *
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setCollectionLogTime(final Context context,final long time) {

        DebugLog.debugLog(TAG, "start - setCollectionLogTime(Context, long)");
        DebugLog.debugLog(TAG, "end - setCollectionLogTime(Context, long)");

        //write to the method
        return setPreferenceData(context, COLLECTION_LOG_TIME, time);
    }

    /**
     * Getting latest collection time
     *
     * @param context Current context
     *
     * @return Returns time saved
     */
    static long getCollectionLogTime(final Context context) {

        DebugLog.debugLog(TAG, "start - getCollectionLogTime(Context)");

        //read from the method
        long ret = (Long)getPreferenceData(context, COLLECTION_LOG_TIME, DEFAULT_LONG_VALUE);

        DebugLog.debugLog(TAG, "end - getCollectionLogTime(Context)");
        return ret;
    }

    /**
     * Saving latest collection time of radio log
     *
     * @param context Current context
     * @param time Time to save
     *
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setCollectionRadioLogTime(final Context context, final long time){

        DebugLog.debugLog(TAG, "start - setCollectionRadioLogTime(Context, long)");
        DebugLog.debugLog(TAG, "end - setCollectionRadioLogTime(Context, long)");

        //write to the method
        return setPreferenceData(context, COLLECTION_RADIO_LOG_TIME, time);
    }


    /**
     * Getting latest collection time of Radio log
     *
     * @param context Current context
     *
     * @return Returns time saved
     */
    static long getCollectionRadioLogTime(final Context context){

        DebugLog.debugLog(TAG, "start - getCollectionRadioLogTime(Context)");

        //read from the method
        long ret= (Long)getPreferenceData(context, COLLECTION_RADIO_LOG_TIME, DEFAULT_LONG_VALUE);

        DebugLog.debugLog(TAG, "end - getCollectionRadioLogTime(Context)");
        return ret;
    }

    /**
     * Saving the amount of saved radio log file
     *
     * @param context Current context
     * @param count Amount of log to log
     *
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setCollectionRadioLogCount(final Context context, final int count){

        DebugLog.debugLog(TAG, "start - setCollectionRadioLogCount(Context, long)");
        DebugLog.debugLog(TAG, "end - setCollectionRadioLogCount(Context, long)");

        //write to the method
        return setPreferenceData(context, COLLECTION_RADIO_LOG_COUNT, count);
    }

    /**
     * Getting the amount of saved radio log file
     *
     * @param context Current context
     *
     * @return Returns amount of saved radio log file
     */
    static int getCollectionRadioLogCount(final Context context) {

        DebugLog.debugLog(TAG, "start - getCollectionRadioLogCount(Context)");

        //read from the method
        int ret = (Integer)getPreferenceData(context, COLLECTION_RADIO_LOG_COUNT, 0);

        DebugLog.debugLog(TAG, "end - getCollectionRadioLogCount(Context)");
        return ret;
    }


    /**
     * Saving Agreement.
     *
     * @param context Current context
     * @param flag Flag for agreement
     *
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setServiceEnableOnPref(final Context context, final boolean flag){

        DebugLog.debugLog(TAG, "start - setServiceEnableOnPref(Context, boolean)");
        DebugLog.debugLog(TAG, "end - setServiceEnableOnPref(Context, boolean)");

        // write to the method
        return setPreferenceData(context, AGREEMENT_ON, flag);
    }

    /**
     * Getting Agreement
     *
     * @param context Current context
     *
     * @return Returns agreement
     */
    static boolean getServiceEnableOnPref(final Context context) {

        DebugLog.debugLog(TAG, "start - getServiceEnableOnPref(Context)");

        SharedPreferences preference = getPreference(context, PREFERENCE_NAME);

        // The agreement used to live in the log file. Here it is read, removed and written to the
        // agreement file, in that order. If the final write fails, this call still returns the old
        // value, but later calls find it in neither file and return false. Below API 11 both names
        // open the same default file, so this branch runs whenever the agreement is stored there.
        if(preference.contains(AGREEMENT_ON)) {
            //if preference contains agreement in old preference
            //it write to new preference
            boolean ret = preference.getBoolean(AGREEMENT_ON, false);
            //delete old preference
            deletePreferenceData(context, AGREEMENT_ON, PREFERENCE_NAME);
            //write to new preference
            setPreferenceData(context, AGREEMENT_ON, ret);

            DebugLog.debugLog(TAG, "getServiceEnableOnPref(Context) Old Version ret:" + ret);

            return ret;
        }else {
            //read from new preference
            boolean ret = (Boolean) getPreferenceData(context, AGREEMENT_ON, false);

            DebugLog.debugLog(TAG, "getServiceEnableOnPref(Context) ret:" + ret);

            return ret;
        }
    }

    /**
     * Saving the time for service to send log.
     *
     * @param context Current context
     * @param time Time to save
     *
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setLogSendTime(final Context context, final long time) {

        DebugLog.debugLog(TAG, "start - setLogSendTime(Context, long)");
        DebugLog.debugLog(TAG, "end - setLogSendTime(Context, long)");

        //write to the method
        return setPreferenceData(context, LOG_SEND_TIME, time);
    }

    /**
     * Getting the time for service to send log.
     *
     * @param context Current context
     *
     * @return Returns time saved.
     */
    static long getLogSendTime(final Context context) {

        DebugLog.debugLog(TAG, "start - getLogSendTime(Context)");

        //read from the method
        long ret = (Long)getPreferenceData(context, LOG_SEND_TIME, DEFAULT_LONG_VALUE);

        DebugLog.debugLog(TAG, "end - getLogSendTime(Context)");
        return ret;
    }

    /**
     * Saving the amount for this type of log.
     *
     * @param context Current context
     * @param count Amount of log
     *
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setCollectionNonGPSCount(final Context context, final int count) {

        DebugLog.debugLog(TAG, "start - setCollectionNonGPSCount(Context, String)");
        DebugLog.debugLog(TAG, "end - setCollectionNonGPSCount(Context, String)");

        //write to the method
        return setPreferenceData(context, COLLECTION_TYPE_NON_GPS_COUNT,  count);
    }

    /**
     * Getting the amount for this type of log.
     *
     * @param context Current context
     *
     * @return Returns amount of log
     */
    static int getCollectionNonGPSCount(final Context context) {

        DebugLog.debugLog(TAG, "start - getCollectionNonGPSCount(Context)");

        //read from the method
        int ret = (Integer)getPreferenceData(context, COLLECTION_TYPE_NON_GPS_COUNT, 0);

        DebugLog.debugLog(TAG, "end - getCollectionNonGPSCount(Context)");
        return ret;
    }

    /**
     * Saving latest collection time for gps log
     *
     * @param context Current context
     * @param time Time to save
     * @return Returns whether this operation will complete correctly or not.
     */
    static boolean setCollectionGPSLogTime(final Context context, final long time) {

        DebugLog.debugLog(TAG, "start - setCollectionGPSLogTime(Context, String)");
        DebugLog.debugLog(TAG, "end - setCollectionGPSLogTime(Context, String)");

        //write to the method
        return setPreferenceData(context, COLLECTION_TYPE_GPS_LOG_TIME, time);
    }

    /**
     * Getting latest collection time for gps log
     *
     * @param context Current context
     * @return Returns time saved
     */
    static long getCollectionGPSLogTime(final Context context) {

        DebugLog.debugLog(TAG, "start - getCollectionGPSLogTime(Context)");

        //read from the method
        long ret = (Long)getPreferenceData(context, COLLECTION_TYPE_GPS_LOG_TIME, DEFAULT_LONG_VALUE);

        DebugLog.debugLog(TAG, "end - getCollectionGPSLogTime(Context)");
        return ret;
    }

    /**
     * Getting all preferences.
     *
     * @param context Current context
     * @return Map of all SharedPrferences
     */
    static Map<String, ?> getAllPreferences(final Context context) {

        DebugLog.debugLog(TAG, "start - getAllPreferences(Context)");

        // Only the log file is read. The agreement is not in this map except below API 11, where
        // both share one file.
        SharedPreferences preference = getPreference(context, PREFERENCE_NAME);

        Map<String, ?> map = null;
        // On this exception the result is null, not an empty map, so callers must handle null.
        try {
            map = preference.getAll();
        } catch (ClassCastException e) {
            DebugLog.errorLog(TAG, "ClassCastException1", e);
        }

        DebugLog.debugLog(TAG, "end1 - getAllPreferences(Context)");
        return map;
    }

    /**
     * Deleting all preferences.
     *
     * @param context Current context
     */
    static void deletePreferences(final Context context) {

        DebugLog.debugLog(TAG, "start - deletePreferences(Context)");

        // The commit result is ignored, so a failed clear goes unnoticed here.
        getPreference(context, PREFERENCE_NAME).edit().clear().commit();

        DebugLog.debugLog(TAG, "end - deletePreferences(Context)");
    }

    /**
     * Deleting old preferences and make it as new preferences.
     *
     * @param context Current context
     */
    static void deleteOldPreferences(final Context context) {

        DebugLog.debugLog(TAG, "start - deleteOldPreferences(Context)");

        //when called, do save agreement in new preferences
        getServiceEnableOnPref(context);

        //check preference version
        int version = getLogVersion(context);
        // -1 is the default passed by getLogVersion and means no version was ever saved. Clearing
        // does not save a version, so every later call clears again until setLogVersion is called.
        if (version == -1) {
            //called if it doesn't have version information.
            DebugLog.debugLog(TAG, "delete old preferences - deleteOldPreferences(Context)");
            deletePreferences(context);
        }
        DebugLog.debugLog(TAG, "end - deleteOldPreferences(Context)");
    }


    /**
     * Update preferences of about the log.
     *
     * @param context Current context
     */
    static void updatePreferences(final Context context) {

        DebugLog.debugLog(TAG, "start - updatePreferences(Context)");

        //add radio count preference if it is missing
        boolean flag = getPreference(context, PREFERENCE_NAME).contains(COLLECTION_RADIO_LOG_COUNT);
        // This runs only once, while the radio count key is absent. The radio count is taken as
        // the daily count minus the collection count, floored at 0. For example, daily 7 and
        // collection 5 give 2, and daily 3 and collection 5 give 0, not -2.
        if (!flag) {
            DebugLog.debugLog(TAG, "update CollectionRadio LogCount");
            //if radio preference does not have any count, get count in non radio
            int dailyLogcount = getDailyCollectionLogCount(context);
            int collectioncount = getCollectionLogCount(context);
            int radioCount = dailyLogcount - collectioncount;
            if (radioCount < 0) radioCount = 0;
            setCollectionRadioLogCount(context, radioCount);
        }
        //Delete DAILY_COLLECTION_LOG_COUNT
        deletePreferenceData(context, DAILY_COLLECTION_LOG_COUNT, PREFERENCE_NAME);

        DebugLog.debugLog(TAG, "end - updatePreferences(Context)");
    }
}

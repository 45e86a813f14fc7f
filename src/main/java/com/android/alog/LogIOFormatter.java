/*
 * Turns one DataAlogInput record into a comma separated line of 46 columns in a fixed order.
 * formatLogData calls one small formatter per column. Each formatter checks its value against an
 * inclusive range, a fixed set of labels, a digit-only rule or a one-byte-per-character rule, and
 * returns an empty string on failure so later columns keep their positions. The shared
 * formatParams overloads do most of the work: range checks for int and long, pattern checks with
 * comma removal and length truncation for strings, and digit-limited, truncated text for float and
 * double. Eight log-type-dependent fields are also filtered by isOutputCheck, which reads the
 * static mOutputControl table using a column chosen from bits of the log type.
 */
package com.android.alog;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every field and method is static; formatLogData is the entry point, and each format helper below
 * feeds exactly one column of its output.
 */
class LogIOFormatter {

    /**
     * Tag passed to every DebugLog call in this class, so its messages can be filtered together.
     */
    private static final String TAG = "LogIOFormatter";

    /**
     * Maximum string lengths are compared with the UTF-8 byte count in formatParams and then used
     * as character indexes when truncating; the two agree for text whose characters each take one
     * byte.
     */
    private static final int APPNAME_MAX_LENGTH = 20;
    private static final int APPVER_MAX_LENGTH = 20;
    private static final int SDKVER_MAX_LENGTH = 6;
    /**
     * The only OS names formatTerminalOSName lets through, compared case-sensitively; "android" or
     * "IOS" gives an empty column.
     */
    private static final String OS_NAME_ANDROID = "Android";
    private static final String OS_NAME_IOS = "iOS";
    private static final int OS_VER_MAX_LENGTH = 8;
    private static final int MODEL_NAME_MAX_LENGTH = 20;
    private static final int APN_MAX_LENGTH = 50;

    /**
     * Inclusive bounds for the integer radio fields: a value below MIN or above MAX prints as an
     * empty column, so an RSRP of -141 or -49 is blank while -140 and -50 are printed.
     */
    private static final int RSRP_MIN = -140;
    private static final int RSRP_MAX = -50;
    private static final int RSRQ_MIN = -32;
    private static final int RSRQ_MAX = 0;
    private static final int SINR_MIN = -99;
    private static final int SINR_MAX = 99;
    private static final int ENB_MIN = 0;
    private static final int ENB_MAX = 999999999;
    private static final int SECTORID_MIN = 0;
    /**
     * 0xff is 255, so sector IDs 0 through 255 are printed.
     */
    private static final int SECTORID_MAX = 0xff;
    private static final int PCI_MIN = 0;
    private static final int PCI_MAX = 999;
    private static final int TAC_MIN = 0;
    private static final int TAC_MAX = 999999;

    /**
     * Antenna and radio-link levels are printed only for 0 to 4.
     */
    private static final int TANTPICT_MIN = 0;
    private static final int ANTPICT_MAX = 4;
    private static final int RADIOLINK_MIN = 0;
    private static final int RADIOLINK_MAX = 4;

    /**
     * Inclusive bounds for the floating position fields, checked before any digit trimming; a
     * value outside them, for example a speed of -1.0, gives an empty column.
     */
    private static final double POS_LATITUDE_MIN = -99.99999999;
    private static final double POS_LATITUDE_MAX = 99.999999999;
    private static final double POS_LONGITUDE_MIN = -999.9999999;
    private static final double POS_LONGITUDE_MAX = 999.99999999;
    private static final double POS_SPEED_MIN = 0.0;
    private static final double POS_SPEED_MAX = 999999.0;
    private static final double POS_ALTITUDE_MIN = -9999999.0;
    private static final double POS_ALTITUDE_MAX = 99999999.0;
    private static final double POS_DIRECTION_MIN = 0.0;
    private static final double POS_DIRECTION_MAX = 999.99;
    public static final double POS_PRESSURE_MIN = 0.0;
    public static final double POS_PRESSURE_MAX = 9999.9999;
    public static final float POS_HOL_ACC_MAX = 9999.99f;
    private static final float POS_HOL_ACC_MIN = 0.0f;
    private static final float POS_VER_ACC_MAX = 9999.99f;
    private static final float POS_VER_ACC_MIN = 0.0f;
    /**
     * Accepted three-digit prefixes of an MCCMNC; only the prefix is compared, never the digits
     * after it.
     */
    private static final String MCC_440 = "440";
    private static final String MCC_441 = "441";
    /**
     * Valid MCCMNC lengths: a 3-digit MCC followed by a 2- or 3-digit MNC, for example 44010 (5
     * digits) or 440100 (6 digits).
     */
    private static final int MCCMNC_LENGTH_1 = 5;
    private static final int MCCMNC_LENGTH_2 = 6;
    /**
     * Digit count of a yyyyMMddHHmmssSSS timestamp: 4+2+2+2+2+2+3 = 17.
     */
    private static final int MAX_DATE_LENGTH = 17;
    private static final int SYSSTART_MIN = 0;
    private static final int SYSSTART_MAX = 2;
    private static final int SYSEND_MIN = 0;
    private static final int SYSEND_MAX = 2;
    private static final int START_CELLULAR_MIN = 0;
    private static final int START_CELLULAR_MAX = 99;
    private static final int END_CELLULAR_MIN = 0;
    private static final int END_CELLULAR_MAX = 99;
    private static final int GPS_SETTING_MIN = 0;
    private static final int GPS_SETTING_MAX = 1;
    private static final int GPS_REC_COUNT_MIN = 0;
    private static final int GPS_REC_COUNT_MAX = 99;
    private static final int GPS_STRENGTH_MIN = 1;
    private static final int GPS_STRENGTH_MAX = 99;
    /**
     * Cap on how many strength values formatPositionGPSRecieveStrength writes into its column.
     */
    private static final int GPS_STRENGTH_COUNT_MAX = 20;
    private static final int COM_RESULT_MIN = 0;
    private static final int COM_RESULT_MAX = 2;
    /**
     * Communication time allows up to 3 integer digits and 3 decimals, 7 characters in all with
     * the dot (3+3+1).
     */
    private static final int COMMUNICATION_TIME_INTEGER_MAX_LEN = 3;
    private static final int COMMUNICATION_TIME_DECIMAL_MAX_LEN = 3;
    private static final int COMMUNICATION_TIME_MAX_LEN = 7;
    private static final float COMMUNICATION_TIME_MIN = 0.0f;
    private static final float COMMUNICATION_TIME_MAX = 999.999f;
    private static final int COM_CONNECT_TIME_INTEGER_MAX_LEN = 3;
    private static final int COM_CONNECT_TIME_DECIMAL_MAX_LEN = 3;
    private static final int COM_CONNECT_TIME_MAX_LEN = 7;
    private static final float COM_CONNECT_TIME_MIN = 0.0f;
    private static final float COM_CONNECT_TIME_MAX = 999.999f;
    /**
     * The download size needs the long overload of formatParams because 9999999999 is larger than
     * Integer.MAX_VALUE.
     */
    private static final long COM_DLSIZE_MIN = 0;
    private static final long COM_DLSIZE_MAX = 9999999999L;
    /**
     * Error codes may be negative down to -9999 and positive up to 99999.
     */
    private static final int ERROR_CODE_MIN = -9999;
    private static final int ERROR_CODE_MAX = 99999;
    private static final int PHONE_STATE_MIN = 0;
    private static final int PHONE_STATE_MAX = 3;
    private static final int LOGFORMAT_VERSION_MIN = 0;
    private static final int LOGFORMAT_VERSION_MAX = 99;
    private static final int CELLULAR_FREQ_MIN = 0;
    private static final int CELLULAR_FREQ_MAX = 9999999;
    /**
     * The log type must have four digits to be printed; the raw value also picks the output column
     * in isOutputCheck.
     */
    private static final int LOG_TYPE_MIN = 1000;
    private static final int LOG_TYPE_MAX = 9999;
    /**
     * Row indexes into mOutputControl, one per field whose output depends on the log type; the row
     * order in the table must match these numbers.
     */
    private static final int OUTPUT_POS_PRESSURE = 0;
    private static final int OUTPUT_COM_RESULT = 1;
    private static final int OUTPUT_COM_CONNECT_TIME = 2;
    private static final int OUTPUT_COM_TIME = 3;
    private static final int OUTPUT_COM_DLSIZE = 4;
    private static final int OUTPUT_COM_ERRCODE = 5;
    private static final int OUTPUT_ETC_PHONE_STATE = 6;
    private static final int OUTPUT_V2_PRESSURE_TREND = 7;
    /**
     * With a two-digit integer part only 9-2-1 = 6 decimals fit into PRESSURE_TREND_MAX_LEN, so
     * the full 7 decimals appear only for single-digit values.
     */
    private static final int PRESSURE_TREND_MAX_LEN = 9;
    private static final int PRESSURE_TREND_INTEGER_MAX_LEN = 2;
    private static final int PRESSURE_TREND_DECIMAL_MAX_LEN = 7;
    private static final double PRESSURE_TREND_MIN = 0.0;
    private static final double PRESSURE_TREND_MAX = 99.999999;

    /**
     * Charset name getByte uses when measuring string length.
     */
    private static final String FORMAT_UTF8 = "UTF-8";
    /**
     * Limits for the floating fields: INTEGER sets how many integer positions the DecimalFormat
     * pattern gets, DECIMAL caps the fraction digits, and MAX_LEN caps the whole text including
     * any minus sign and the dot.
     */
    private static final int POS_LATITUDE_INTEGER_MAX_LEN = 2;
    private static final int POS_LONGITUDE_INTEGER_MAX_LEN = 3;
    private static final int POS_ALTITUDE_INTEGER_MAX_LEN = 8;
    private static final int POS_VAR_ACC_INTEGER_MAX_LEN = 4;
    private static final int POS_PRESSURE_INTEGER_MAX_LEN = 10;
    private static final int POS_HOL_ACC_INTEGER_MAX_LEN = 4;
    private static final int POS_VER_ACC_DECIMAL_MAX_LEN = 2;
    private static final int POS_LATITUDE_DECIMAL_MAX_LEN = 9;
    private static final int POS_LONGITUDE_DECIMAL_MAX_LEN = 8;
    private static final int POS_ALTITUDE_DECIMAL_MAX_LEN = 6;
    private static final int POS_PRESSURE_DECIMAL_MAX_LEN = 8;
    private static final int POS_HOL_ACC_DECIMAL_MAX_LEN = 2;
    /**
     * 12 characters: 2 integer digits, 9 decimals and the dot.
     */
    private static final int POS_LATITUDE_MAX_LEN =
            POS_LATITUDE_INTEGER_MAX_LEN + POS_LATITUDE_DECIMAL_MAX_LEN + 1;
    /**
     * Also 12 characters: 3 integer digits, 8 decimals and the dot.
     */
    private static final int POS_LONGITUDE_MAX_LEN =
            POS_LONGITUDE_INTEGER_MAX_LEN + POS_LONGITUDE_DECIMAL_MAX_LEN + 1;
    /**
     * The 8-character total is shared by the sign, integer digits and decimals, so -123.456 keeps
     * its three decimals (8-4-1 = 3) but 12345678.9 has none left and prints as 12345678.
     */
    private static final int POS_ALTITUDE_MAX_LEN = 8;
    /**
     * 7 characters: 4 integer digits, 2 decimals and the dot.
     */
    private static final int POS_HOL_ACC_MAX_LEN =
            POS_HOL_ACC_INTEGER_MAX_LEN + POS_HOL_ACC_DECIMAL_MAX_LEN + 1;
    private static final int POS_VER_ACC_INTEGER_MAX_LEN = 4;
    private static final int POS_SPEED_DECIMAL_MAX_LEN = 4;
    /**
     * Also 7 characters, built the same way as the horizontal accuracy length.
     */
    private static final int POS_VER_ACC_MAX_LEN =
            POS_VER_ACC_INTEGER_MAX_LEN + POS_VER_ACC_DECIMAL_MAX_LEN + 1;
    private static final int POS_SPEED_INTEGER_MAX_LEN = 6;
    private static final int POS_DIRECTION_INTEGER_MAX_LEN = 3;
    private static final int POS_DIRECTION_DECIMAL_MAX_LEN = 4;
    /**
     * Speed and direction must fit in 6 characters, so a speed of 123456.7 has 6-6-1 = -1 decimal
     * places left and prints as 123456.
     */
    private static final int POS_SPEED_MAX_LEN = 6;
    private static final int POS_DIRECTION_MAX_LEN = 6;
    private static final int POS_PRESSURE_MAX_LEN = 10;

    // Output flags per field (indexed by OUTPUT_*), column chosen by log type group (see isOutputCheck)
    private static boolean[][] mOutputControl = {
            { true, false },
            { true, false },
            { true, false },
            { true, false },
            { true, false },
            { true, false },
            { true, false },
            { true, false }
    };

    /**
     * Builds the comma separated log line.
     *
     * @param logData log input data
     * @return formatted log line, or null if the input is null
     */
    public static String formatLogData(final DataAlogInput logData)
    {
        // Each value is formatted on its own and followed by a comma. A rejected value becomes an
        // empty string rather than a missing column, so column positions never shift.
        DebugLog.debugLog(TAG, "formatLogData start");
        // A null record yields null, not an empty line, so callers must check the result before
        // writing it.
        String retString = null;
        if (logData == null) {
            return retString;
        }

        StringBuilder sb = new StringBuilder();

        // Read once because it is both the last column and the switch that blanks the eight
        // log-type-dependent fields.
        int logType = logData.getLogType();

        sb.append(formatLogFormatVersion(logData.getLogFormatVersion())).append(",");

        sb.append(formatTerminalOSName(logData.getTerminalOSName())).append(",");

        sb.append(formatTerminalOSVersion(logData.getTerminalOSVersion())).append(",");

        sb.append(formatTerminalModelName(logData.getTerminalModelName())).append(",");

        sb.append(formatTerminalAPN(logData.getTerminalAPN())).append(",");

        sb.append(formatTerminalAppName(logData.getTerminalAppName())).append(",");

        sb.append(formatTerminalAppVersion(logData.getTerminalAppVersion())).append(",");

        sb.append(formatTerminalSDKVersion(logData.getTerminalSDKVersion())).append(",");

        sb.append(formatTerminalMCCMNC(logData.getTerminalMCCMNC())).append(",");

        sb.append(formatAreaRSRP(logData.getAreaRSRP())).append(",");

        sb.append(formatAreaRSRQ(logData.getAreaRSRQ())).append(",");

        sb.append(formatAreaSINR(logData.getAreaSINR())).append(",");

        sb.append(formatAreaeNBID(logData.getAreaeNBID())).append(",");

        sb.append(formatAreaSectorID(logData.getAreaSectorID())).append(",");

        sb.append(formatAreaPCI(logData.getAreaPCI())).append(",");

        sb.append(formatAreaTAC(logData.getAreaTAC())).append(",");

        sb.append(formatAreaAntennaPict(logData.getAreaAntennaPict())).append(",");

        sb.append(formatAreaRadioLink(logData.getAreaRadioLink())).append(",");

        // empty field
        sb.append(",");

        // The lone comma appended just above leaves column 19 empty, so the frequency lands in
        // column 20.
        sb.append(formatCellularFreq(logData.getFreq())).append(",");

        sb.append(formatSystemStart(logData.getSystemStart())).append(",");

        sb.append(formatSystemEnd(logData.getSystemEnd())).append(",");

        sb.append(formatSystemStartCellular(logData.getSystemStartCellular())).append(",");

        sb.append(formatSystemEndCellular(logData.getSystemEndCellular())).append(",");

        sb.append(formatPositionLatitude(logData.getPositionLatitude())).append(",");

        sb.append(formatPositionLongitude(logData.getPositionLongitude())).append(",");

        sb.append(formatPositionSpeed(logData.getPositionSpeed())).append(",");

        sb.append(formatPositionAltitude(logData.getPositionAltitude())).append(",");

        sb.append(formatPositionDirection(logData.getPositionDirection())).append(",");

        // From here on, each formatter that takes logType returns an empty string when
        // mOutputControl disables its row for this type's column.
        sb.append(formatPositionPressure(logData.getPositionPressure(),logType)).append(",");

        sb.append(formatPositionHorizontalAccuracy(logData.getPositionHorizontalAccuracy()))
                .append(",");

        sb.append(formatPositionVericalAccuracy(logData.getPositionVerticalAccuracy())).append(",");

        sb.append(formatPositionMeasureMode(logData.getPositionMeasureMode())).append(",");

        sb.append(formatPositionGPSSetting(logData.getPositionGPSSetting())).append(",");

        sb.append(formatPositionGPSRecieveCount(logData.getPositionGPSRecieveCount())).append(",");

        // This call sorts the list returned by the getter in place, so that list is left in
        // descending order afterwards.
        sb.append(formatPositionGPSRecieveStrength(logData.getPositionGPSRecieveStrength()))
                .append(",");

        sb.append(formatPositionGPSTime(logData.getPositionGPSTime())).append(",");

        sb.append(formatCommunicationResult(
                logData.getCommunicationResult(),logType)).append(",");

        sb.append(formatCommunicationConnectTime(
                logData.getCommunicationConnectTime(),logType)).append(",");

        sb.append(formatCommunicationTime(logData.getCommunicationTime(),logType)).append(",");

        sb.append(formatCommunicationDLSize(
                logData.getCommunicationDLSize(),logType)).append(",");

        sb.append(formatCommunicationErrorCode(
                logData.getCommunicationErrorCode(),logType)).append(",");

        sb.append(formatEtcStartTime(logData.getEtcStartTime())).append(",");

        sb.append(formatEtcPhoneState(logData.getEtcPhoneState(),logType)).append(",");

        sb.append(formatPressureTrend(logData.getPressureTrend(),logType)).append(",");

        // Last column, so no comma follows; a full line has 45 separators.
        sb.append(formatLogType(logType));

        retString = sb.toString();

        DebugLog.debugLog(TAG, "formatLogData ret [" + retString + "]");
        return retString;
    }

    /**
     * Checks whether a field is output for the given log type.
     * @param logType log type
     * @param sectionId field index (OUTPUT_*)
     * @return true if the field is output
     */
    private static boolean isOutputCheck(int logType, int sectionId) {
        // 0x7d0 equals 2000, so the test asks whether every bit set in 2000 is also set in
        // logType. For 2000 or 2001 the masked value is 2000 and column 0 is used; for 1000 the
        // mask leaves 960, which selects column 1.
        DebugLog.debugLog(TAG, "isOutputCheck start [" + logType + "]");

        int logTypeIndex;
        if ((logType & 0x000007d0) == 2000) {
            logTypeIndex = 0;
        } else {
            logTypeIndex = 1;
        }

        // sectionId must be one of the OUTPUT_* indexes 0 to 7. As the table is initialised,
        // column 0 is true and column 1 false in every row, so all eight gated fields print
        // together or none do. The table is a mutable static, so changing an entry affects every
        // later call.
        boolean isOutputCheckFlag = mOutputControl[sectionId][logTypeIndex];

        DebugLog.debugLog(TAG, "isOutputCheck end [" + isOutputCheckFlag + "]");

        return isOutputCheckFlag;
    }

    /**
     * @param logFormatVersion log format version, 0-99
     */
    private static String formatLogFormatVersion(int logFormatVersion) {
        DebugLog.debugLog(TAG, "formatLogFormatVersion start [" + logFormatVersion + "]");

        // Out-of-range versions such as 100 or -1 produce an empty column.
        String retString =
                formatParams(logFormatVersion, LOGFORMAT_VERSION_MIN, LOGFORMAT_VERSION_MAX);

        DebugLog.debugLog(TAG, "formatLogFormatVersion ret [" + retString + "]");
        return retString;
    }

    /**
     * Null and every spelling other than the two exact names become an empty column.
     */
    private static String formatTerminalOSName(final String terminalOSName) {
        DebugLog.debugLog(TAG, "formatTerminalOSName start: [" + terminalOSName + "]");

        String osNameResult = terminalOSName;
        if (osNameResult == null || (!osNameResult.equals(OS_NAME_ANDROID)
                && !osNameResult.equals(OS_NAME_IOS))) {
            osNameResult = "";
            DebugLog.debugLog(TAG, "formatTerminalOSName check error ret [" + osNameResult + "]");
        } else {
            DebugLog.debugLog(TAG, "formatTerminalOSName ret [" + osNameResult + "]");
        }
        return osNameResult;
    }

    /**
     * Half-width only, truncated from the front to 8 characters.
     * @param terminalOSVersion terminal OS version
     * @return formatted value
     */
    private static String formatTerminalOSVersion(final String terminalOSVersion) {
        DebugLog.debugLog(TAG, "formatTerminalOSVersion start [" + terminalOSVersion + "]");

        // A string containing any character that encodes to more than one byte is rejected whole.
        // A longer valid string keeps its first 8 characters, so 10.0.1-beta prints as 10.0.1-b.
        String retString = formatParams(
                terminalOSVersion, OS_VER_MAX_LENGTH, StringPriority.FOREWARD,
                StringPattern.HALF);

        DebugLog.debugLog(TAG, "formatTerminalOSVersion ret [" + retString + "]");
        return retString;
    }

    /**
     * Commas replaced by "_", half-width only, truncated from the front to 20 characters.
     *
     * @param terminalModelName terminal model name
     * @return formatted value
     */
    private static String formatTerminalModelName(final String terminalModelName) {
        DebugLog.debugLog(TAG, "formatTerminalModelName start [" + terminalModelName + "]");

        // Null returns an empty column before any replacement or pattern check.
        if (terminalModelName == null) {
            DebugLog.debugLog(TAG, "formatTerminalModelName terminalModelName null");
            return "";
        }

        // Commas become underscores before formatParams runs, so A,B prints as A_B instead of
        // formatParams deleting the comma and giving AB.
        String convertString = replaceString(terminalModelName, ",", "_");

        String retString = formatParams(convertString, MODEL_NAME_MAX_LENGTH,
                StringPriority.FOREWARD, StringPattern.HALF);

        DebugLog.debugLog(TAG, "formatTerminalModelName ret:" + retString);
        return retString;
    }

    /**
     * Half-width only, truncated from the front to 50 characters.
     *
     * @param terminalAPN terminal APN
     * @return formatted value
     */
    private static String formatTerminalAPN(final String terminalAPN) {
        DebugLog.debugLog(TAG, "formatTerminalAPN start: " + terminalAPN + "]");

        // Commas are not replaced here, so formatParams deletes them and my,apn prints as myapn;
        // the one-byte check runs before that deletion.
        String retString = formatParams(terminalAPN, APN_MAX_LENGTH,
                StringPriority.FOREWARD, StringPattern.HALF);
        DebugLog.debugLog(TAG, "formatTerminalAPN ret [" + retString + "]");

        return retString;
    }

    /**
     * Half-width only, keeps the last 20 characters; "dummy" if empty or invalid.
     * @param appName application name
     * @return formatted value
     */
    private static String formatTerminalAppName(final String appName) {
        DebugLog.debugLog(TAG, "formatTerminalAppName start [" + appName + "]");

        // Default used whenever no usable name remains: null, empty, or a name that formatParams
        // rejects.
        String retString = "dummy";
        if (appName == null || appName.equals("")) {
            DebugLog.debugLog(TAG, "formatTerminalAppName ret [" + retString + "]");
            return retString;
        }

        // BACKWARD keeps the tail, so a 25-character name loses its first 5 characters.
        String outputString = formatParams(
                appName, APPNAME_MAX_LENGTH, StringPriority.BACKWARD, StringPattern.HALF);
        if (outputString != null && !outputString.equals("")) {
            retString = outputString;
        }
        DebugLog.debugLog(TAG, "formatTerminalAppName ret [" + retString + "]");
        return retString;
    }

    /**
     * Commas replaced by "_", half-width only, keeps the last 20 characters.
     *
     * @param terminalAppVersion application version
     * @return formatted value
     */
    private static String formatTerminalAppVersion(String terminalAppVersion) {

        DebugLog.debugLog(TAG, "formatTerminalAppVersion start [" + terminalAppVersion + "]");
        if (terminalAppVersion == null) {
            DebugLog.debugLog(TAG, "formatTerminalAppVersion terminalAppVersion null");
            return "";
        }
        // Commas become underscores, so 1,2 prints as 1_2; an empty version then yields an empty
        // column through formatParams.
        String convertString = terminalAppVersion.replace(",", "_");

        // BACKWARD keeps the last 20 characters, so the end of a long version string is kept.
        String retString =
                formatParams(convertString, APPVER_MAX_LENGTH,
                        StringPriority.BACKWARD, StringPattern.HALF);

        DebugLog.debugLog(TAG, "formatTerminalAppVersion ret [" + retString + "]");
        return retString;
    }

    /**
     * Dots are removed before the digit check, so 4.4.2 becomes 442. NONE means an over-long
     * result is dropped rather than cut, so 1.2.3.4.5.6.7 becomes 1234567, which has 7 digits and
     * gives an empty column. Null or empty input becomes an empty string through replaceString.
     */
    private static String formatTerminalSDKVersion(String terminalSDKVersion) {
        DebugLog.debugLog(TAG, "formatTerminalSDKVersion start [" + terminalSDKVersion + "]");

        String convertString = replaceString(terminalSDKVersion , ".", "");
        String retString = formatParams(
                convertString, SDKVER_MAX_LENGTH, StringPriority.NONE, StringPattern.HALF_NUMERIC);

        DebugLog.debugLog(TAG, "formatTerminalSDKVersion ret [" + retString + "]");

        return retString;
    }

    /**
     * @param mccmncString mccmnc
     */
    private static String formatTerminalMCCMNC(String mccmncString) {
        DebugLog.debugLog(TAG, "formatTerminalMCCMNC start [" + mccmncString + "]");

        // Null or empty input gives an empty column.
        if (mccmncString == null || mccmncString.equals("")) {
            DebugLog.debugLog(TAG, "formatTerminalMCCMNC param check end");
            return "";
        }

        // Only ASCII digits are allowed, so 440-10 or a value containing spaces is rejected before
        // its length is looked at.
        if(!isHalfNumeric(mccmncString)) {
            DebugLog.debugLog(TAG, "formatTerminalMCCMNC not numeric string end");
            return "";
        }

        int mccmncLength = mccmncString.length();
        DebugLog.debugLog(TAG, "formatTerminalMCCMNC length:" + mccmncLength);

        // MCCMNC must be 5 or 6 digits
        if (mccmncLength == MCCMNC_LENGTH_1 || mccmncLength == MCCMNC_LENGTH_2) {
            // substring(0, 3) cannot run past the end here because the length is already known to
            // be 5 or 6.
            String mcc = mccmncString.substring(0, 3);
            DebugLog.debugLog(TAG, "formatTerminalMCCMNC mcc:" + mcc);
            // only MCC 440 or 441 is accepted
            if (mcc.equals(MCC_440) || mcc.equals(MCC_441)) {
                DebugLog.debugLog(TAG, "formatTerminalMCCMNC ret [" + mccmncString + "]");
                return mccmncString;
            }
        } else {
            DebugLog.debugLog(TAG, "formatTerminalMCCMNC size error end");
            return "";
        }

        // Reached only when the length is valid but the prefix is neither 440 nor 441, for example
        // 31026.
        DebugLog.debugLog(TAG, "formatTerminalMCCMNC mcc error");
        return "";
    }

    /**
     * This and the following integer formatters all do the same thing: an inclusive range check
     * through formatParams(int,int,int), printing the plain decimal value or an empty column.
     */
    private static String formatAreaRSRP(int rsrp) {
        DebugLog.debugLog(TAG, "formatAreaRSRP start [" + rsrp + "]");
        String retString = formatParams(rsrp, RSRP_MIN, RSRP_MAX);

        DebugLog.debugLog(TAG, "formatAreaRSRP ret [" + retString + "]");
        return retString;
    }

    private static String formatAreaRSRQ(int rsrq) {
        DebugLog.debugLog(TAG, "formatAreaRSRQ start [" + rsrq + "]");
        String retString = formatParams(rsrq, RSRQ_MIN, RSRQ_MAX);

        DebugLog.debugLog(TAG, "formatAreaRSRQ ret [" + retString + "]");
        return retString;
    }

    private static String formatAreaSINR(int sinr) {
        DebugLog.debugLog(TAG, "formatAreaSINR start [" + sinr + "]");
        String retString = formatParams(sinr, SINR_MIN, SINR_MAX);

        DebugLog.debugLog(TAG, "formatAreaSINR ret [" + retString + "]");
        return retString;
    }

    private static String formatAreaeNBID(int enbid) {
        DebugLog.debugLog(TAG, "formatAreaeNBID start [" + enbid + "]");
        String retString = formatParams(enbid, ENB_MIN, ENB_MAX);

        DebugLog.debugLog(TAG, "formatAreaeNBID ret [" + retString + "]");
        return retString;
    }

    private static String formatAreaSectorID(int sectorId) {
        DebugLog.debugLog(TAG, "formatAreaSectorID start [" + sectorId + "]");
        String retString = formatParams(sectorId, SECTORID_MIN, SECTORID_MAX);

        DebugLog.debugLog(TAG, "formatAreaSectorID ret [" + retString + "]");
        return retString;
    }

    private static String formatAreaPCI(int pci) {
        DebugLog.debugLog(TAG, "formatAreaSectorID start [" + pci + "]");
        String retString = formatParams(pci, PCI_MIN, PCI_MAX);

        DebugLog.debugLog(TAG, "formatAreaSectorID ret [" + retString + "]");
        return retString;
    }

    private static String formatAreaTAC(int tac) {
        DebugLog.debugLog(TAG, "formatAreaTAC start [" + tac + "]");
        String retString = formatParams(tac, TAC_MIN, TAC_MAX);

        DebugLog.debugLog(TAG, "formatAreaTAC ret [" + retString + "]");
        return retString;
    }

    private static String formatAreaAntennaPict(int antennaPict) {
        DebugLog.debugLog(TAG, "formatAreaAntennaPict start [" + antennaPict + "]");
        String retString = formatParams(antennaPict, TANTPICT_MIN, ANTPICT_MAX);

        DebugLog.debugLog(TAG, "formatAreaAntennaPict ret [" + retString + "]");
        return retString;
    }

    private static String formatAreaRadioLink(int radioLink) {
        DebugLog.debugLog(TAG, "formatAreaRadioLink start [" + radioLink + "]");
        String retString = formatParams(radioLink, RADIOLINK_MIN, RADIOLINK_MAX);

        DebugLog.debugLog(TAG, "formatAreaRadioLink ret [" + retString + "]");
        return retString;
    }

    /**
     * Frequencies from 0 to 9999999 print; 10000000 gives an empty column.
     */
    private static String formatCellularFreq(int cellularFreq) {
        DebugLog.debugLog(TAG, "formatCellularFreq start [" + cellularFreq + "]");
        String retString =
                formatParams(cellularFreq, CELLULAR_FREQ_MIN, CELLULAR_FREQ_MAX);

        DebugLog.debugLog(TAG, "formatCellularFreq ret [" + retString + "]");
        return retString;
    }

    /**
     * System start and end codes print only for 0, 1 or 2.
     */
    private static String formatSystemStart(int systemStart) {
        DebugLog.debugLog(TAG, "formatSystemStart start [" + systemStart + "]");
        String retString = formatParams(systemStart, SYSSTART_MIN, SYSSTART_MAX);

        DebugLog.debugLog(TAG, "formatSystemStart ret [" + retString + "]");
        return retString;
    }

    private static String formatSystemEnd(int systemEnd) {
        DebugLog.debugLog(TAG, "formatSystemEnd start [" + systemEnd + "]");
        String retString = formatParams(systemEnd, SYSEND_MIN, SYSEND_MAX);

        DebugLog.debugLog(TAG, "formatSystemEnd ret [" + retString + "]");
        return retString;
    }

    /**
     * Cellular start and end values print for 0 to 99.
     */
    private static String formatSystemStartCellular(int systemStartCellular) {
        DebugLog.debugLog(TAG, "formatSystemStartCellular start [" + systemStartCellular + "]");
        String retString = formatParams(systemStartCellular,
                START_CELLULAR_MIN, START_CELLULAR_MAX);

        DebugLog.debugLog(TAG, "formatSystemStartCellular ret [" + retString + "]");
        return retString;
    }

    private static String formatSystemEndCellular(int systemEndCellular) {
        DebugLog.debugLog(TAG, "formatSystemEndCellular start [" + systemEndCellular+ "]");
        String retString = formatParams(systemEndCellular,
                END_CELLULAR_MIN, END_CELLULAR_MAX);

        DebugLog.debugLog(TAG, "formatSystemEndCellular ret [" + retString + "]");
        return retString;
    }

    /**
     * Latitude keeps at most 9 truncated decimals: 35.1234567891 prints as 35.123456789. A value
     * of exactly 35 prints as 35.0, because the DecimalFormat pattern forces one decimal digit.
     */
    public static String formatPositionLatitude(double lat) {
        DebugLog.debugLog(TAG, "formatPositionLatitude start [" + lat + "]");

        String resultStr = formatParams(lat,
                POS_LATITUDE_MIN,POS_LATITUDE_MAX,
                POS_LATITUDE_MAX_LEN, POS_LATITUDE_INTEGER_MAX_LEN,
                POS_LATITUDE_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatPositionLatitude ret [" + resultStr + "]");
        return resultStr;
    }

    /**
     * 139.123456789 is cut to 139.12345678. A minus sign uses one of the 12 characters, so
     * -139.123456789 keeps only 7 decimals and prints as -139.1234567.
     */
    public static String formatPositionLongitude(double lon) {
        DebugLog.debugLog(TAG, "formatPositionLongitude start [" + lon + "]");

        String resultStr = formatParams(lon, POS_LONGITUDE_MIN,POS_LONGITUDE_MAX,
                POS_LONGITUDE_MAX_LEN, POS_LONGITUDE_INTEGER_MAX_LEN,
                POS_LONGITUDE_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatPositionLongitude ret [" + resultStr + "]");
        return resultStr;
    }

    /**
     * 1234.5678 prints as 1234.5: the integer part takes 4 of the 6 characters and the dot one
     * more, leaving a single decimal.
     */
    public static String formatPositionSpeed(double speed) {
        DebugLog.debugLog(TAG, "formatPositionSpeed start [" + speed + "]");
        String resultStr = formatParams(speed,
                POS_SPEED_MIN,POS_SPEED_MAX,
                POS_SPEED_MAX_LEN, POS_SPEED_INTEGER_MAX_LEN,
                POS_SPEED_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatPositionSpeed ret [" + resultStr + "]");
        return resultStr;
    }

    /**
     * Any altitude in range passes, but an 8-digit integer part leaves no room for decimals, so it
     * prints as an integer.
     */
    public static String formatPositionAltitude(double altitude) {
        DebugLog.debugLog(TAG, "formatPositionAltitude start [" + altitude + "]");

        String resultStr = formatParams(altitude, POS_ALTITUDE_MIN,POS_ALTITUDE_MAX,
                POS_ALTITUDE_MAX_LEN, POS_ALTITUDE_INTEGER_MAX_LEN,
                POS_ALTITUDE_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatPositionAltitude ret [" + resultStr + "]");
        return resultStr;
    }

    /**
     * 359.12345 prints as 359.12: DecimalFormat first cuts it to 4 decimals (359.1234), then the
     * 6-character limit leaves room for 2.
     */
    public static String formatPositionDirection(double direction) {
        DebugLog.debugLog(TAG, "formatPositionDirection start [" + direction + "]");

        String resultStr = formatParams(direction, POS_DIRECTION_MIN, POS_DIRECTION_MAX,
                POS_DIRECTION_MAX_LEN, POS_DIRECTION_INTEGER_MAX_LEN,
                POS_DIRECTION_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatPositionDirection ret [" + resultStr + "]");
        return resultStr;
    }

    /**
     * @param pressure pressure value
     * @param logType log type
     * @return formatted value, empty if not output for this log type
     */
    public static String formatPositionPressure(double pressure, int logType) {
        DebugLog.debugLog(TAG, "formatPositionPressure start [" + pressure + "]");
        // Blank for any log type whose column in mOutputControl is false, whatever the pressure
        // value.
        if (!isOutputCheck(logType, OUTPUT_POS_PRESSURE)) {
            return "";
        }
        // 1013.25 prints unchanged: 10-4-1 leaves 5 decimal places, more than the two it has.
        String resultStr = formatParams(pressure, POS_PRESSURE_MIN, POS_PRESSURE_MAX,
                POS_PRESSURE_MAX_LEN, POS_PRESSURE_INTEGER_MAX_LEN,
                POS_PRESSURE_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatPositionPressure ret [" + resultStr + "]");
        return resultStr;
    }

    public static String formatPositionHorizontalAccuracy(float horizontalAccuracy) {
        DebugLog.debugLog(TAG, "formatPositionHorizontalAccuracy start [" + horizontalAccuracy + "]");

        // A float goes through the float overload, which starts from Float.toString, so 12.345f
        // prints as 12.34: two decimals, cut and not rounded.
        String resultStr = formatParams(horizontalAccuracy,
                POS_HOL_ACC_MIN, POS_HOL_ACC_MAX,
                POS_HOL_ACC_MAX_LEN, POS_HOL_ACC_INTEGER_MAX_LEN,
                POS_HOL_ACC_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatPositionHorizontalAccuracy ret [" + resultStr + "]");
        return resultStr;
    }

    public static String formatPositionVericalAccuracy(float verticalAccuracy) {
        DebugLog.debugLog(TAG, "formatPositionVericalAccuracy start [" + verticalAccuracy + "]");

        // Same limits as the horizontal accuracy: at most 2 truncated decimals, 7 characters in
        // all.
        String resultStr = formatParams(verticalAccuracy,
                POS_VER_ACC_MIN,POS_VER_ACC_MAX,
                POS_VER_ACC_MAX_LEN, POS_VER_ACC_INTEGER_MAX_LEN,
                POS_VER_ACC_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatPositionVericalAccuracy ret [" + resultStr + "]");
        return resultStr;
    }

    public static String formatPositionMeasureMode(final String measureMode) {
        DebugLog.debugLog(TAG, "formatPositionMeasureMode start [" + measureMode + "]");

        // Only the exact labels GPS, Network and Wi-Fi are kept; null or any other text, including
        // a different letter case, gives an empty column.
        String outputMeasureMode =
                (measureMode == null ||
                (!measureMode.equals("GPS") &&
                !measureMode.equals("Network") &&
                !measureMode.equals("Wi-Fi"))) ?
                "" : measureMode;

        DebugLog.debugLog(TAG, "formatPositionMeasureMode ret [" + outputMeasureMode + "]");
        return outputMeasureMode;
    }

    public static String formatPositionGPSSetting(int gpsSetting) {
        DebugLog.debugLog(TAG, "formatPositionGPSSetting start [" + gpsSetting + "]");

        // The GPS setting is a 0 or 1 flag; any other value is blank.
        String retString =
                formatParams(gpsSetting, GPS_SETTING_MIN, GPS_SETTING_MAX);

        DebugLog.debugLog(TAG, "formatPositionGPSSetting ret [" + retString + "]");
        return retString;
    }

    public static String formatPositionGPSRecieveCount(
            int gpsRecieveCount) {
        DebugLog.debugLog(TAG, "formatPositionGPSRecieveCount start [" + gpsRecieveCount + "]");

        // Counts from 0 to 99 print; 100 or a negative count prints as empty.
        String retString = formatParams(gpsRecieveCount,
                GPS_REC_COUNT_MIN, GPS_REC_COUNT_MAX);

        DebugLog.debugLog(TAG, "formatPositionGPSRecieveCount ret [" + retString + "]");
        return retString;
    }

    /**
     * Strengths sorted in descending order and joined with "/".
     * Values outside 1-99 are skipped, at most 20 values are output.
     */
    public static String formatPositionGPSRecieveStrength(
            List<Integer> gpsRecieveStrength) {
        DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength start");
        String retString = "";

        // Null or an empty list returns an empty column without sorting anything.
        if (gpsRecieveStrength == null || !(gpsRecieveStrength.size() > 0)) {
            DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength null");
            return retString;
        }

        // Sorting ascending and then reversing gives descending order, so the strongest values are
        // written first and the 20-value cap keeps the highest valid ones. Both calls modify the
        // list passed in.
        Collections.sort(gpsRecieveStrength);
        Collections.reverse(gpsRecieveStrength);

        StringBuilder sb = new StringBuilder("");
        int logCnt = 0;
        for (int i = 0; i < gpsRecieveStrength.size(); i++) {
            DebugLog.debugLog(TAG,"strength set i:" + i + " logCnt:" + logCnt);
            // The cap counts only appended values; out-of-range values skipped below do not use up
            // a slot.
            if(logCnt >= GPS_STRENGTH_COUNT_MAX) {
                DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength logCnt max count over");
                break;
            }

            Integer gpsStrength = gpsRecieveStrength.get(i);
            DebugLog.debugLog(TAG, "i:" + i + " strength:" + gpsStrength);

            // valid range 1 to 99
            if(gpsStrength >= GPS_STRENGTH_MIN && gpsStrength <= GPS_STRENGTH_MAX) {
                sb.append(gpsStrength.toString());
                sb.append("/");
                logCnt++;
                DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength append logCnt:" + logCnt);
            } else {
                //ignore
                DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength value range over");
            }
        }

        // Every appended value adds at least two characters, a digit and a slash, so a length
        // above 1 means something was written. Deleting the last slash turns 45/30/12/ into
        // 45/30/12. If every value was out of range the buffer stays empty and an empty column is
        // returned.
        int index = -1;
        if(sb.length() > 1) {
            DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength delete before: [" + sb.toString() + "]");
            index = sb.lastIndexOf("/");
            sb = sb.deleteCharAt(index);
            DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength delete after: [" + sb.toString() + "]");
        }

        retString = sb.toString();
        DebugLog.debugLog(TAG, "formatPositionGPSRecieveStrength ret [" + retString + "]");

        return retString;
    }

    /**
     * The GPS time must pass formatDateString's 17-digit timestamp check or it prints as empty.
     */
    public static String formatPositionGPSTime(String gpsTime) {
        DebugLog.debugLog(TAG, "formatPositionGPSTime start [" + gpsTime + "]");

        String retString = formatDateString(gpsTime);

        DebugLog.debugLog(TAG, "formatPositionGPSTime ret [" + retString + "]");
        return retString;
    }

    /**
     * Result codes 0 to 2 print when the log type enables this column; otherwise the column is
     * empty whatever the value.
     */
    private static String formatCommunicationResult(
            int communicationResult, int logType) {
        DebugLog.debugLog(TAG, "formatCommunicationResult start [" + communicationResult + "]");
        if (!isOutputCheck(logType, OUTPUT_COM_RESULT)) {
            return "";
        }
        String retString = formatParams(communicationResult,
                COM_RESULT_MIN, COM_RESULT_MAX);

        DebugLog.debugLog(TAG, "formatCommunicationResult ret [" + retString + "]");
        return retString;
    }

    /**
     * 1.5f prints as 1.5 and 12.3456f as 12.345: 7-2-1 leaves 4 places, capped at 3 decimals.
     */
    private static String formatCommunicationConnectTime(
            float communicationConnectTime, int logType) {
        DebugLog.debugLog(TAG, "formatCommunicationConnectTime start [" + communicationConnectTime + "]");
        if (!isOutputCheck(logType, OUTPUT_COM_CONNECT_TIME)) {
            return "";
        }
        String retString = formatParams(communicationConnectTime,
                COM_CONNECT_TIME_MIN, COM_CONNECT_TIME_MAX,
                COM_CONNECT_TIME_MAX_LEN, COM_CONNECT_TIME_INTEGER_MAX_LEN,
                COM_CONNECT_TIME_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatCommunicationConnectTime ret [" + retString + "]");
        return retString;
    }

    /**
     * Same limits and truncation as the connect time.
     */
    private static String formatCommunicationTime(
            float communicationTime, int logType) {
        DebugLog.debugLog(TAG, "formatCommunicationTime start [" + communicationTime + "]");
        if (!isOutputCheck(logType, OUTPUT_COM_TIME)) {
            return "";
        }

        String retString = formatParams(communicationTime,
                COMMUNICATION_TIME_MIN, COMMUNICATION_TIME_MAX,
                COMMUNICATION_TIME_MAX_LEN, COMMUNICATION_TIME_INTEGER_MAX_LEN,
                COMMUNICATION_TIME_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatCommunicationTime ret [" + retString + "]");
        return retString;
    }

    /**
     * Uses the long range check so sizes up to 9999999999 fit.
     */
    private static String formatCommunicationDLSize(
            long communicationDLSize, int logType) {
        DebugLog.debugLog(TAG, "formatCommunicationDLSize start ["
                + communicationDLSize + "]");
        if (!isOutputCheck(logType, OUTPUT_COM_DLSIZE)) {
           return "";
        }
        String retString = formatParams(communicationDLSize,
                COM_DLSIZE_MIN, COM_DLSIZE_MAX);

        // When the column is enabled, an out-of-range size such as -1 prints as 0 instead of
        // empty, unlike the other numeric columns.
        if (retString == null || retString.equals("")) {
            retString = "0";
        }
        DebugLog.debugLog(TAG, "formatCommunicationDLSize ret [" + retString + "]");
        return retString;
    }

    /**
     * Error codes from -9999 to 99999 print as plain integers when enabled.
     */
    private static String formatCommunicationErrorCode(
            int communicationErrorCode, int logType) {
        DebugLog.debugLog(TAG, "formatCommunicationErrorCode start ["
                + communicationErrorCode + "]");
        if (!isOutputCheck(logType, OUTPUT_COM_ERRCODE)) {
            return "";
        }
        String retString = formatParams(communicationErrorCode,
                ERROR_CODE_MIN, ERROR_CODE_MAX);

        DebugLog.debugLog(TAG, "formatCommunicationErrorCode ret [" + retString + "]");
        return retString;
    }

    /**
     * The start time uses the same 17-digit timestamp validation as the GPS time.
     */
    private static String formatEtcStartTime(String etcStartTime) {
        DebugLog.debugLog(TAG, "formatEtcStartTime start [" + etcStartTime + "]");
        String retString = formatDateString(etcStartTime);

        DebugLog.debugLog(TAG, "formatEtcStartTime ret [" + retString + "]");
        return retString;

    }

    /**
     * Phone states 0 to 3 print when the log type enables the column.
     */
    private static String formatEtcPhoneState(int etcPhoneState, int logType) {
        DebugLog.debugLog(TAG, "formatEtcPhoneState start [" + etcPhoneState + "]");
        if (!isOutputCheck(logType, OUTPUT_ETC_PHONE_STATE)) {
            return "";
        }
        String retString = formatParams(etcPhoneState, PHONE_STATE_MIN, PHONE_STATE_MAX);

        DebugLog.debugLog(TAG, "formatEtcPhoneState ret [" + retString + "]");
        return retString;
    }

    /**
     * 1.23456789 prints as 1.2345678: DecimalFormat cuts it to 7 decimals, and 9-1-1 leaves room
     * for all 7.
     */
    private static String formatPressureTrend(double pressureTrend, int logType) {
        DebugLog.debugLog(TAG, "formatPressureTrend start [" + pressureTrend + "]");
        if (!isOutputCheck(logType, OUTPUT_V2_PRESSURE_TREND)) {
            return "";
        }
        String retString = formatParams(pressureTrend, PRESSURE_TREND_MIN, PRESSURE_TREND_MAX,
                PRESSURE_TREND_MAX_LEN, PRESSURE_TREND_INTEGER_MAX_LEN,
                PRESSURE_TREND_DECIMAL_MAX_LEN);

        DebugLog.debugLog(TAG, "formatPressureTrend ret [" + retString + "]");
        return retString;
    }

    /**
     * Log type, 1000-9999
     */
    private static String formatLogType(int logType) {
        DebugLog.debugLog(TAG, "formatLogType start [" + logType + "]");
        // Log types outside 1000 to 9999 leave the last column empty, but isOutputCheck has
        // already used the raw value for the gated fields.
        String retString = formatParams(logType, LOG_TYPE_MIN, LOG_TYPE_MAX);

        DebugLog.debugLog(TAG, "formatLogType ret [" + retString + "]");
        return retString;
    }

    /**
     *
     * @param targetString target string
     * @param regex text to be replaced
     * @param replacement replace to string
     * @return replace string
     */
    private static String replaceForbiddenCharacter(String targetString, String regex ,
                                                    String replacement) {
        // Thin wrapper that formatParams uses to delete commas; null or empty input comes back as
        // an empty string through replaceString.
        String retString = targetString;
        String destString = replaceString(retString, regex, replacement);
        DebugLog.debugLog(TAG, "replaceForbiddenCharacter destString:" + destString);

        return destString;
    }

    /**
     *
     * @param targetString target string
     * @param regex text to be replaced
     * @param replacement replace to string
     * @return replace string, empty if the target is null or empty
     */
    private static String replaceString(String targetString, String regex ,
                                                    String replacement) {
        String retString = targetString;
        // Null and empty both map to an empty string, so callers can pass getter results without
        // their own null check.
        if(targetString == null || targetString.equals("")) {
            DebugLog.debugLog(TAG, "replaceString ret:" + "");
            return "";
        }
        // String.replace treats its first argument as literal text, not a regular expression, so
        // "." removes only dots and does not match any character.
        retString = targetString.replace(regex, replacement);
        return retString;
    }

    /**
     *
     * @param stringParam string to measure
     * @return byte length in UTF-8
     */
    private static int getByte(String stringParam) {
        // UTF-8 byte count: ASCII characters count 1 and other characters 2 to 4, so the result
        // exceeds the character count once the text contains non-ASCII characters.
        return getByte(stringParam, FORMAT_UTF8);
    }

    /**
     *
     * @param stringParam string to measure
     * @param encode encoding name
     * @return byte length, 0 on error
     */
    private static int getByte(String stringParam, String encode) {

        int byteLength = 0;
        // Null or empty input returns 0 before getBytes is called.
        if (stringParam == null || stringParam.length() == 0) {
            return 0;
        }

        // If the encoding name is not supported, the exception is caught and 0 is returned; in
        // formatParams that keeps the value without truncation.
        try {
            byteLength = stringParam.getBytes(encode).length;
        } catch (UnsupportedEncodingException e) {
            // unsupported encoding: length stays 0
        }

        return byteLength;
    }

    /**
     * Validates the character pattern, removes commas and truncates to the maximum length.
     * @param org source string
     * @param maxLength maximum byte length
     * @param priority which part to keep when truncating
     * @param pattern allowed character pattern
     * @return formatted string, empty on error
     */
    private static String formatParams(
            String org, int maxLength,
            StringPriority priority,
            StringPattern pattern) {
        DebugLog.debugLog(TAG, "formatParams start:" + org);
        String outputString = "";
        // Null or empty input gives an empty column before any pattern check.
        if (org == null || org.equals("")) {
            DebugLog.debugLog(TAG, "formatParams ret:" + outputString);
            return outputString;
        }

        // The pattern is checked on the raw input, before commas are removed. A comma is a
        // one-byte character and so passes HALF, but under HALF_NUMERIC it fails the digit check
        // and empties the field.
        if (pattern == StringPattern.HALF) {
            if (!isHalfWidthAlphanumeric(org)) {
                DebugLog.debugLog(TAG, "formatParams HALF pattern err ret:" + outputString);
                return outputString;
            }
        } else if (pattern == StringPattern.HALF_NUMERIC){
            if (!isHalfNumeric(org)) {
                DebugLog.debugLog(TAG, "formatParams HALF_NUMERIC pattern err ret:"
                        + outputString);
                return outputString;
            }
        } else {
            DebugLog.debugLog(TAG, "pattern is HALF_ALL");
        }

        // Commas are deleted so the value cannot split its CSV column; the length below is
        // measured after the deletion.
        String convertedStr = replaceForbiddenCharacter(org, ",", "");
        DebugLog.debugLog(TAG, "formatParams convertedStr:" + convertedStr);
        int byteLength = getByte(convertedStr);
        DebugLog.debugLog(TAG, "formatParams byteLength:" + byteLength);

        // A value that already fits within maxLength UTF-8 bytes is returned unchanged.
        if (maxLength >= byteLength) {
            outputString = convertedStr;
            DebugLog.debugLog(TAG, "formatParams ret:" + outputString);
            return outputString;
        }

        // too long: NONE drops the value, FOREWARD keeps the head, BACKWARD keeps the tail
        if (priority == StringPriority.NONE) {
            DebugLog.debugLog(TAG, "formatParams priority NONE");
        } else if (priority == StringPriority.FOREWARD) {
            DebugLog.debugLog(TAG, "formatParams priority FOREWARD");
            // FOREWARD keeps the first maxLength characters, so a 25-character model name keeps
            // characters 0 to 19.
            outputString = convertedStr.substring(0, maxLength);
        } else if (priority == StringPriority.BACKWARD) {
            DebugLog.debugLog(TAG, "formatParams priority BACKWARD");
            // The start index byteLength - maxLength is a character index only when each character
            // is one byte; for a 25-character name it is 5, keeping the last 20.
            outputString = convertedStr.substring(byteLength - maxLength);
        } else {
            DebugLog.errorLog(TAG, "formatParams priority error");
        }

        DebugLog.debugLog(TAG, "formatParams ret:" + outputString);
        return outputString;
    }

    /**
     * Inclusive int range check: min and max themselves are printed. String.valueOf gives plain
     * digits with a leading minus for negatives, so an RSRP of -95 prints as -95.
     */
    private static String formatParams(
            int checkSource, int min, int max) {
        DebugLog.debugLog(TAG, "formatParams start:" + checkSource);
        String retString = "";
        if (checkSource < min || checkSource > max) {
            DebugLog.debugLog(TAG, "formatParams range check err ret:" + retString);
            return retString;
        }

        retString = String.valueOf(checkSource);
        DebugLog.debugLog(TAG, "formatParams ret:" + retString);
        return retString;
    }

    /**
     * Long version of the int range check, used for the download size, whose upper bound does not
     * fit in an int.
     */
    private static String formatParams(
            long checkSource, long min, long max) {
        DebugLog.debugLog(TAG, "formatParams start:" + checkSource);

        String retString = "";
        if (checkSource < min || checkSource > max) {
            DebugLog.debugLog(TAG, "formatParams range check err ret:" + retString);
            return retString;
        }

        retString = String.valueOf(checkSource);
        DebugLog.debugLog(TAG, "formatParams ret:" + retString);
        return retString;
    }

    private static String formatParams(
            float checkSource, float range1, float range2, int maxByteLength,
            int maxIntegerLength, int maxDecimalLength) {
        DebugLog.debugLog(TAG, "formatParams start [" + checkSource + "]");
        String retString;
        // Inclusive range check, so range1 and range2 themselves are still formatted.
        if (checkSource > range2 || checkSource < range1) {
            retString = "";
            DebugLog.debugLog(TAG, "formatParams range error ret:" + retString);
            return retString;
        }

        float src = checkSource;
        // Float.toString gives the shortest text that reads back as the same float, and
        // toPlainString expands exponent forms, so 1.0E-4f becomes 0.00010 instead of being split
        // at the E.
        String srcStr = new BigDecimal(Float.valueOf(src).toString()).toPlainString();
        DebugLog.debugLog(TAG, "srcStr:" + srcStr);

        // Split on a literal dot; a whole-number float such as 3.0f still yields two parts, 3 and
        // 0.
        String[] srcArray = srcStr.split("\\.");
        for (int i = 0; i < srcArray.length; i++) {
            DebugLog.debugLog(TAG, "srcArray[" + i + "]:" + srcArray[i]);
        }

        String integerOrg;
        String decimalOrg;

        String decimal;

        // A single part means no dot was found, so only the integer digits are written.
        if (srcArray.length == 1) {
            integerOrg = srcArray[0];
            decimalOrg = "";
            decimal = "";
        } else if (srcArray.length == 2) {
            integerOrg = srcArray[0];
            decimalOrg = srcArray[1];

            // decimal digits left after the integer part and the dot
            int maxLength = maxByteLength - integerOrg.length() - 1;
            // The decimal budget is the smaller of what fits in maxByteLength and
            // maxDecimalLength; for 12.345f with limits 7 and 2 it is min(7-2-1, 2) = 2.
            int decimalMaxLength;
            if (maxLength > maxDecimalLength) {
                decimalMaxLength = maxDecimalLength;
            } else {
                decimalMaxLength = maxLength;
            }

            // Decimals are cut, never rounded, so 0.999f with a budget of 2 gives 0.99.
            if (decimalOrg.length() > decimalMaxLength) {
                decimal = decimalOrg.substring(0, decimalMaxLength);
            } else {
                decimal = decimalOrg;
            }
        } else {
            DebugLog.debugLog(TAG, "input value error");
            return "";
        }

        DebugLog.debugLog(TAG, "integerOrg:" + integerOrg);
        DebugLog.debugLog(TAG, "decimalOrg:" + decimalOrg);
        DebugLog.debugLog(TAG, "integer:" + integerOrg);
        DebugLog.debugLog(TAG, "decimal:" + decimal);

        StringBuilder sb = new StringBuilder("");

        sb.append(integerOrg);

        // The dot is written only when decimals remain, so a value whose decimals were all dropped
        // prints as an integer.
        if (decimal.length() > 0) {
            sb.append(".");
            sb.append(decimal);
        }

        retString = sb.toString();

        DebugLog.debugLog(TAG, "formatParams ret [" + retString + "]");
        return retString;
    }

    /**
     * Double version: unlike the float one, it first passes the value through
     * getIntegerDecimalDigitsForm, which truncates to maxDecimalLength, and then applies the same
     * total-length trimming.
     */
    private static String formatParams(
            double checkSource, double range1, double range2, int maxByteLength,
            int maxIntegerLength, int maxDecimalLength) {
        DebugLog.debugLog(TAG, "formatParams start [" + checkSource + "]");
        String retString;
        if (checkSource > range2 || checkSource < range1) {
            retString = "";
            DebugLog.debugLog(TAG, "formatParams range error ret:" + retString);
            return retString;
        }

        // The pattern has no exponent part, so DecimalFormat never uses scientific notation. Its
        // 0.0 core guarantees a dot and at least one decimal digit, so 35 becomes 35.0.
        String srcStr = getIntegerDecimalDigitsForm(
                checkSource, maxIntegerLength, maxDecimalLength);

        DebugLog.debugLog(TAG, "srcStr:" + srcStr);
        DebugLog.debugLog(TAG, "latStr:" + srcStr);

        String[] srcArray = srcStr.split("\\.");
        for (int i = 0; i < srcArray.length; i++) {
            DebugLog.debugLog(TAG, "srcArray[" + i + "]:" + srcArray[i]);
        }

        String integerOrg;
        String decimalOrg;

        String decimal;

        if (srcArray.length == 1) {
            integerOrg = srcArray[0];
            decimalOrg = "";
            decimal = "";
        } else if (srcArray.length == 2) {

            integerOrg = srcArray[0];
            decimalOrg = srcArray[1];

            // decimal digits left after the integer part and the dot
            int maxLength = maxByteLength - integerOrg.length() - 1;
            DebugLog.debugLog(TAG, "maxLength:" + maxLength);
            DebugLog.debugLog(TAG, "integerOrg.length():" + integerOrg.length());
            
            // decimalMaxLength is min(maxByteLength - integer length - 1, maxDecimalLength). It
            // can be zero or negative once the integer part, including a minus sign, fills the
            // budget.
            int decimalMaxLength;
            if (maxLength > maxDecimalLength) {
                decimalMaxLength = maxDecimalLength;
            } else {
                decimalMaxLength = maxLength;
            }

            DebugLog.debugLog(TAG, "decimalLength:" + maxLength);

            // A budget of zero or less drops the decimals rather than calling substring with a
            // negative end; for speed 123456.7 the budget is -1, and the value prints as 123456.
            if (decimalMaxLength <= 0) {
                decimal = "";
            } else {
                if (decimalOrg.length() > decimalMaxLength) {
                    decimal = decimalOrg.substring(0, decimalMaxLength);
                } else {
                    decimal = decimalOrg;
                }
            }
        } else {
            DebugLog.debugLog(TAG, "input value error");
            return "";
        }

        DebugLog.debugLog(TAG, "integerOrg:" + integerOrg);
        DebugLog.debugLog(TAG, "decimalOrg:" + decimalOrg);
        DebugLog.debugLog(TAG, "integer:" + integerOrg);
        DebugLog.debugLog(TAG, "decimal:" + decimal);

        StringBuilder sb = new StringBuilder("");

        sb.append(integerOrg);

        if (decimal.length() > 0) {
            sb.append(".");
            sb.append(decimal);
        }

        retString = sb.toString();

        DebugLog.debugLog(TAG, "formatParams ret [" + retString + "]");
        return retString;
    }

    /**
     * Formats the value with a DecimalFormat limited to the given integer and decimal digits,
     * truncating extra digits.
     */
    private static String getIntegerDecimalDigitsForm(
            double srcDouble, int maxIntegerLength, int maxDecimalLength) {
        DebugLog.debugLog(TAG, "getIntegerDecimalDigitsForm src [" + srcDouble + "]");
        // For maxIntegerLength 2 and maxDecimalLength 9 the loops build #0.0########: one required
        // integer digit, one required decimal and up to 8 optional decimals. The # positions set
        // no upper bound on integer digits; the callers' range checks keep the integer part short.
        StringBuilder formatSb = new StringBuilder();
        for(int i = 0; i < maxIntegerLength - 1; i++) {
            formatSb.append("#");
        }
        formatSb.append("0");

        formatSb.append(".");

        formatSb.append("0");
        for(int i = 0; i < maxDecimalLength - 1; i++) {
            formatSb.append("#");
        }

        DebugLog.debugLog(TAG, "getIntegerDecimalDigitsForm format [" + formatSb + "]");
        DecimalFormat df = new DecimalFormat(formatSb.toString());
        // DOWN truncates toward zero, so at two places 1.239 becomes 1.23 and -1.239 becomes
        // -1.23, never rounded up in magnitude.
        df.setRoundingMode(RoundingMode.DOWN);
        // Fixed Japanese symbols make the decimal separator a dot whatever the device locale,
        // which the callers' split on a dot relies on; the pattern has no grouping, so no
        // thousands separators appear.
        DecimalFormatSymbols decimalTypeSymbols = DecimalFormatSymbols.getInstance(Locale.JAPAN);
        df.setDecimalFormatSymbols(decimalTypeSymbols);
        String formattedStr = df.format(srcDouble);
        DebugLog.debugLog(TAG, "getIntegerDecimalDigitsForm formattedStr [" + formattedStr + "]");

        return formattedStr;
    }

    /**
     * Validates a yyyyMMddHHmmssSSS date string.
     *
     * @param dateString date string
     * @return the date string if valid, otherwise empty
     */
    private static String formatDateString(String dateString) {
        DebugLog.debugLog(TAG, "formatDateString start:" + dateString);

        String retString = "";
        // Null or empty input gives an empty column.
        if (dateString == null || dateString.equals("")) {
            DebugLog.debugLog(TAG, "formatDateString blank or null ret:" + retString);
            return retString;
        }

        // The digit-only check runs first, so the Integer.valueOf calls below only ever see
        // digits.
        if (!isHalfNumeric(dateString)) {
            DebugLog.debugLog(TAG, "formatDateString numeric check error ret:" + retString);
            return retString;
        }

        int length = getByte(dateString);
        DebugLog.debugLog(TAG, "formatDateString len:" + length);

        // For a string of ASCII digits the UTF-8 byte count equals its length, so this requires
        // exactly 17 digits.
        if (length != MAX_DATE_LENGTH) {
            DebugLog.debugLog(TAG, "formatDateString range error:" + retString);
            return retString;
        }

        // Each part is range-checked on its own, without calendar rules: any day from 01 to 31
        // passes whatever the month, while a month of 13 or an hour of 24 is rejected.
        Integer year = Integer.valueOf(dateString.substring(0, 4));

        // Years before 1970 are rejected.
        if (year < 1970 || year > 9999) {
            DebugLog.debugLog(TAG, "formatDateString year range error:" + retString);
            return retString;
        }

        Integer month = Integer.valueOf(dateString.substring(4, 6));
        if (month < 1 || month > 12) {
            DebugLog.debugLog(TAG, "formatDateString month range error:" + retString);
            return retString;
        }

        Integer day = Integer.valueOf(dateString.substring(6, 8));
        if (day < 1 || day > 31) {
            DebugLog.debugLog(TAG, "formatDateString day range error:" + retString);
            return retString;
        }

        Integer hour = Integer.valueOf(dateString.substring(8, 10));
        if (hour < 0 || hour > 23) {
            DebugLog.debugLog(TAG, "formatDateString hour range error:" + retString);
            return retString;
        }

        Integer minute = Integer.valueOf(dateString.substring(10, 12));
        if (minute < 0 || minute > 59) {
            DebugLog.debugLog(TAG, "formatDateString minute range error:" + retString);
            return retString;
        }

        Integer second = Integer.valueOf(dateString.substring(12, 14));
        if (second < 0 || second > 59) {
            DebugLog.debugLog(TAG, "formatDateString second range error:" + retString);
            return retString;
        }

        Integer minSecond = Integer.valueOf(dateString.substring(14, 17));
        if (minSecond < 0 || minSecond > 999) {
            DebugLog.debugLog(TAG, "formatDateString min second range error:" + retString);
            return retString;
        }

        // The input string is returned as it is; valid timestamps are never reformatted.
        retString = dateString;

        DebugLog.debugLog(TAG, "formatDateString ret:" + retString);
        return retString;
    }

    /**
     * @param src string to check
     * @return true if every character is a single byte in the default charset
     */
    private static boolean isHalfWidthAlphanumeric(String src){
        // Null or empty input is rejected.
        if(src == null || src.length() == 0){
            return false;
        }
        // Compares the character count with the byte count in the platform default charset. Any
        // text whose characters each encode to one byte passes, including spaces, dots and commas;
        // a single multibyte character fails the whole string.
        return src.length()==src.getBytes().length;
    }


    /**
     * @param src string to check
     * @return true if the string consists of digits only
     */
    private static boolean isHalfNumeric(String src){
        // Empty input is rejected here because the pattern alone would match an empty string.
        if(src == null || src.length() == 0){
            return false;
        }

        // The anchors make find a whole-string match, and only ASCII 0-9 are allowed, so
        // full-width digits and signs fail.
        Pattern pattern = Pattern.compile("^[0-9]*$");
        Matcher matcher = pattern.matcher(src);
        return matcher.find();
    }

    /**
     * Truncation choice passed to formatParams: the OS version, model name and APN use FOREWARD,
     * the app name and version use BACKWARD, and the SDK version uses NONE.
     */
    private enum StringPriority {
        NONE,
        FOREWARD,
        BACKWARD
    }

    /**
     * Character rule for formatParams: HALF requires one byte per character, HALF_NUMERIC requires
     * digits only, and HALF_ALL skips the check.
     */
    private enum StringPattern {
        HALF,
        HALF_NUMERIC,
        HALF_ALL
    }
}

/*
 * Reads the active connection kind and cellular radio details from Android system services, using
 * reflection wherever a value is hidden or absent on older platforms. getNetworkInfo and
 * getAccessPointName read only the active NetworkInfo. The cell-level path converts a telephony
 * network type into an interface number with getCellularIFMapping. It then walks getAllCellInfo
 * for the registered cell of that interface and calls its signal-strength or cell-identity getter
 * by name. getCellData combines those lookups with hidden SignalStrength fields and writes
 * everything into a DataCommunication in one call. Integer.MAX_VALUE marks any cell value that
 * could not be read, -1 marks an unreadable network-type constant, and no state is kept between
 * calls.
 */
package com.android.alog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The utility class for communication information.
 */
class UtilCommunication {
    /**
     * The tag.
     */
    private static final String TAG = "UtilCommunication";

    /**
     * The hidden field name.
     */
    private static final String HIDE_FIELD_RSRP = "mLteRsrp";

    /**
     * The hidden field name.
     */
    private static final String HIDE_FIELD_RSRQ = "mLteRsrq";

    /**
     * The hidden field name.
     */
    private static final String HIDE_FIELD_SINR = "mLteRssnr";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_RSRP = "getDbm";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_ANTENNA_PICT = "getLevel";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_LTE_CELL_ID = "getCi";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_LTE_FREQ = "getEarfcn";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_TAC = "getTac";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_CDMA_CELL_ID = "getBasestationId";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_WCDMA_CELL_ID = "getCid";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_WCDMA_FREQ = "getUarfcn";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_GSM_CELL_ID = "getCid";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_GSM_FREQ = "getArfcn";

    /**
     * The reflection method name.
     */
    private static final String REFLECTION_METHOD_PCI = "getPci";

    /**
     * Get the network information.
     *
     * @param context the Context
     * @return the connection type & cellular dara is exist.
     */
    public static int[] getNetworkInfo(final Context context) {
        DebugLog.debugLog(TAG, "start - getNetworkInfo(Context)");
        // Index 0 is the connection kind and index 1 is the telephony network type. The defaults
        // {-1, 0} mean no connected network of a listed kind and no telephony type. Index 0
        // becomes 0 for mobile, 1 for Wi-Fi and 2 for WiMAX.
        int[] connectInfo = new int[] {-1, 0};
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that case returns the
        // defaults unchanged.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            DebugLog.debugLog(TAG, "NetworkInfo null");
            DebugLog.debugLog(TAG, "end1 - getNetworkInfo(Context)");
            return connectInfo;
        }
        DebugLog.debugLog(TAG, "NetworkInfo getType = " + networkInfo.getType());
        // Only a connected network changes the defaults, so a network that is still connecting or
        // has disconnected also yields {-1, 0}.
        if (networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                connectInfo[0] = 0;
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    // For a mobile connection over LTE, the result is {0,
                    // TelephonyManager.NETWORK_TYPE_LTE}. If the telephony service is unavailable,
                    // index 1 stays 0.
                    connectInfo[1] = manager.getNetworkType();
                }
            } else if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                connectInfo[0] = 1;
                // The telephony network type is read for Wi-Fi too, so index 1 can be nonzero
                // while data goes over Wi-Fi. For WiMAX, index 1 stays 0.
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (manager != null) {
                    connectInfo[1] = manager.getNetworkType();
                }
            } else if (ConnectivityManager.TYPE_WIMAX == networkInfo.getType()) {
                connectInfo[0] = 2;
            }
        }
        DebugLog.debugLog(TAG, "end - getNetworkInfo(Context)" + " type=" + connectInfo[0] + " cellular=" + connectInfo[1]);
        return connectInfo;
    }

    /**
     * Get the access point name.
     *
     * @param context the Context
     * @return the access name
     */
    public static String getAccessPointName(final Context context) {
        DebugLog.debugLog(TAG, "start - getAccessPointName(Context)");
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives null, the same result as a connected non-mobile network or a
        // network that is not connected.
        if (networkInfo == null) {
            DebugLog.debugLog(TAG, "end1 - getAccessPointName(Context)");
            return null;
        }
        String accessPopintName = null;
        if (networkInfo.isConnected()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // The mobile network's extra info is returned unchanged, so the result is also
                // null when the platform supplied none.
                accessPopintName = networkInfo.getExtraInfo();
            }
        }
        DebugLog.debugLog(TAG, "end - getAccessPointName(Context)");
        return accessPopintName;
    }

    /**
     * get cell data.
     *
     * @param context the {@code Context}
     * @param signalStrength the {@code SignalStrength}
     * @param subId the sub id
     * @param networkType the network type
     * @param data the communication data
     */
    public static void getCellData(final Context context, final SignalStrength signalStrength, final int subId,
            final int networkType, final DataCommunication data) {
        DebugLog.debugLog(TAG, "start - getCellData(Context, SignalStrength, int, int, DataCommunication)");
        // Every result is written through data and nothing is returned, so a null target ends the
        // call before any service or reflection work.
        if (data == null) {
            return;
        }

        // The mapping decides which CellInfo subclass counts as the serving cell: 0 LTE, 1 CDMA, 2
        // WCDMA, 3 GSM, 4 not cellular. With 4, no cell lookup can match, and every cell value
        // stays MAX_VALUE.
        int mapping = getCellularIFMapping(context, networkType);
        // MAX_VALUE is the "not available" marker. RSRP, RSRQ and SINR are read only for mapping
        // 0, so any other interface reports all three as MAX_VALUE.
        int rsrpVal = Integer.MAX_VALUE;
        int rsrqVal = Integer.MAX_VALUE;
        int sinrVal = Integer.MAX_VALUE;
        // mapping 0: LTE
        if (mapping == 0) {
            // Below Lollipop, RSRP comes from a hidden SignalStrength field. From Lollipop on, it
            // is the getDbm result of the registered LTE cell, found through getAllCellInfo. Only
            // the LTE getter name is passed because mapping 0 accepts only an LTE result.
            if (Build.VERSION_CODES.LOLLIPOP > Build.VERSION.SDK_INT) {
                rsrpVal = getSignalStrengthField(context, signalStrength, HIDE_FIELD_RSRP);
            } else {
                rsrpVal = getCellSignalStrengthMethod(context, mapping, REFLECTION_METHOD_RSRP, "", "", "");
            }
            // RSRQ and SINR are read from hidden SignalStrength fields at every API level, so they
            // depend on signalStrength being non-null.
            rsrqVal = getSignalStrengthField(context, signalStrength, HIDE_FIELD_RSRQ);
            sinrVal = getSignalStrengthField(context, signalStrength, HIDE_FIELD_SINR);
            // The raw SINR field is divided by 10. For example, 135 becomes 13, and -15 becomes -1
            // because integer division truncates toward zero. The marker is skipped so that
            // MAX_VALUE still means unavailable.
            if (sinrVal != Integer.MAX_VALUE) {
                sinrVal = sinrVal / 10;
            }
        }
        // One lookup covers all four interfaces. The mapping picks which getter name applies:
        // getCi for LTE, getBasestationId for CDMA, and getCid for both WCDMA and GSM.
        int cellIdVal = getCellIdentityMethod(context, mapping, REFLECTION_METHOD_LTE_CELL_ID,
                REFLECTION_METHOD_CDMA_CELL_ID, REFLECTION_METHOD_WCDMA_CELL_ID, REFLECTION_METHOD_GSM_CELL_ID);
        int sectorId = Integer.MAX_VALUE;
        // The split happens only when the network type equals NETWORK_TYPE_LTE exactly. Otherwise
        // the cell id is kept whole and the sector id stays MAX_VALUE.
        if (networkType == getNetworkTypeLte(context)) {
            // split the LTE cell id into the sector id and the eNodeB id
            DebugLog.debugLog(TAG, "cellId = " + cellIdVal);
            // The low 8 bits are the sector id and the rest is the eNodeB id. For example, cell id
            // 25601 = 100 × 256 + 1 gives sector 1 and eNodeB 100.
            sectorId = cellIdVal & 0xff;
            // The unsigned shift fills with zero bits, so the eNodeB id is not negative even if
            // bit 31 of the input is set.
            cellIdVal = cellIdVal >>> 8;
            DebugLog.debugLog(TAG, "sectorId(cellId & 0xFF) = " + sectorId);
            DebugLog.debugLog(TAG, "e Node B ID(cellId >>> 8) = " + cellIdVal);
        }

        // Only an LTE getter name is given for the physical cell id, so for mappings 1 to 3 no
        // cell matches and pciVal stays MAX_VALUE.
        int pciVal = getCellIdentityMethod(context, mapping, REFLECTION_METHOD_PCI, "", "", "");
        int freqVal = Integer.MAX_VALUE;
        // Channel numbers are read only when UtilCommon.isAtLeastN() is true; otherwise freqVal
        // stays MAX_VALUE. The CDMA slot is empty, so a CDMA serving cell never yields a channel
        // number.
        if (UtilCommon.isAtLeastN()) {
            freqVal = getCellIdentityMethod(context, mapping, REFLECTION_METHOD_LTE_FREQ, "",
                    REFLECTION_METHOD_WCDMA_FREQ, REFLECTION_METHOD_GSM_FREQ);
            DebugLog.debugLog(TAG, "freq = " + freqVal);
        }

        // All seven values are stored in one call. Any value that could not be read arrives as
        // MAX_VALUE, apart from the sector and eNodeB split done above.
        data.setCommunicationData(rsrpVal, rsrqVal, sinrVal, cellIdVal, sectorId, pciVal, freqVal);
        DebugLog.debugLog(TAG, "end - getCellData(Context, SignalStrength, int, int, DataCommunication)");
    }

    /**
     * Returns the LTE TAC.<br>
     *
     * @param context the {@code Context}
     * @param subId the sub id
     * @param networkType the network type
     * @return the TAC
     */
    public static int getTrackingAreCode(final Context context, final int subId, final int networkType) {
        DebugLog.debugLog(TAG, "start - getTrackingAreCode(Context, int, int)");
        int tacVal = Integer.MAX_VALUE;
        // The tracking area code is looked up only for the exact LTE network type. Any other type
        // returns MAX_VALUE without touching cell info.
        if (networkType == getNetworkTypeLte(context)) {
            int mapping = getCellularIFMapping(context, networkType);
            // Because the network type is LTE here, the mapping is 0, and only the getTac getter
            // of a registered LTE identity is used.
            tacVal = getCellIdentityMethod(context, mapping, REFLECTION_METHOD_TAC, "", "", "");
        }
        DebugLog.debugLog(TAG, "end - getTrackingAreCode(Context, int, int)");
        return tacVal;
    }

    /**
     * get Antenna pictogram level.
     *
     * @param context the {@code Context}
     * @param subId the sub id
     * @param networkType the network type
     * @return getLevel
     */
    public static int getAntennaPict(final Context context, final int subId, final int networkType) {
        DebugLog.debugLog(TAG, "start - getAntennaPict(Context, int, int)");
        // getLevel is passed for every interface, so whichever interface the mapping picks, its
        // registered cell's level is returned. Mapping 4, an API level below the gate, or any
        // reflection failure gives MAX_VALUE.
        int mapping = getCellularIFMapping(context, networkType);
        int level = getCellSignalStrengthMethod(context, mapping, REFLECTION_METHOD_ANTENNA_PICT,
                REFLECTION_METHOD_ANTENNA_PICT, REFLECTION_METHOD_ANTENNA_PICT, REFLECTION_METHOD_ANTENNA_PICT);
        DebugLog.debugLog(TAG, "end - getAntennaPict(Context, int, int)");
        return level;
    }

    /**
     * Get the signal strength.
     *
     * @param context the {@code Context}
     * @param signalStrength the {@code SignalStrength}
     * @param fieldName the reflection field name
     * @return the value of the hidden field.
     */
    @SuppressWarnings("boxing")
    private static int getSignalStrengthField(final Context context, final SignalStrength signalStrength,
            final String fieldName) {
        DebugLog.debugLog(TAG, "start - getSignalStrengthField(Context, SignalStrength, String)");
        // A null SignalStrength gives the same MAX_VALUE as a missing or unreadable field, so
        // callers cannot tell these cases apart.
        if (signalStrength == null) {
            DebugLog.debugLog(TAG, "end1 - getSignalStrengthField(Context, SignalStrength, String)");
            return Integer.MAX_VALUE;
        }
        // getDeclaredField searches only the runtime class itself, not its superclasses. A field
        // declared in a parent class therefore ends in the NoSuchFieldException branch.
        Class<?> c = signalStrength.getClass();
        Object objField;
        Integer field;
        try {
            Field f = c.getDeclaredField(fieldName);
            // This lifts Java's access check so that a field which is not public can still be
            // read.
            f.setAccessible(true);
            objField = f.get(signalStrength);
            // Field.get boxes a primitive int field as an Integer, which is the type this cast
            // expects.
            field = (Integer) objField;
        } catch (NoSuchFieldException nse) {
            DebugLog.errorLog(TAG, "NoSuchFieldException", nse);
            DebugLog.debugLog(TAG, "end2 - getSignalStrengthField(Context, SignalStrength, String)");
            return Integer.MAX_VALUE;
        } catch (IllegalArgumentException iae) {
            DebugLog.errorLog(TAG, "IllegalArgumentException", iae);
            DebugLog.debugLog(TAG, "end3 - getSignalStrengthField(Context, SignalStrength, String)");
            return Integer.MAX_VALUE;
        } catch (IllegalAccessException iae) {
            DebugLog.errorLog(TAG, "IllegalAccessException", iae);
            DebugLog.debugLog(TAG, "end4 - getSignalStrengthField(Context, SignalStrength, String)");
            return Integer.MAX_VALUE;
        }

        int ret = Integer.MAX_VALUE;
        // A boxed value is never null for a primitive field. The check guards a reference field
        // that holds null, which then reads as MAX_VALUE.
        if (field != null) {
            ret = field.intValue();
            DebugLog.debugLog(TAG, fieldName + "=" + ret);
        }
        DebugLog.debugLog(TAG, "end - getSignalStrengthField(Context, SignalStrength, String)");
        return ret;
    }

    /**
     * Get Cellular Signal Strength.
     *
     * @param context the {@code Context}
     * @param mapping the interface mapping (0: LTE, 1: CDMA, 2: WCDMA, 3: GSM)
     * @param paramLte the reflection method name
     * @param paramCdma the reflection method name
     * @param paramWcdma the reflection method name
     * @param paramGsm the reflection method name
     * @return the cellular signal strength.
     */
    private static int getCellSignalStrengthMethod(final Context context, final int mapping, final String paramLte,
            final String paramCdma, final String paramWcdma, final String paramGsm) {
        DebugLog.debugLog(TAG, "start - getCellSignalStrengthMethod"
                + "(Context, int, String, String, String, String)");
        // This gate returns MAX_VALUE on SDK levels below JELLY_BEAN_MR1 for mappings 0, 1, 2 and
        // 4, and below JELLY_BEAN_MR2 for mapping 3. For example, an SDK at JELLY_BEAN_MR1 with
        // mapping 3 stops here, while mapping 0 on the same SDK continues.
        if (((Build.VERSION_CODES.JELLY_BEAN_MR1 > Build.VERSION.SDK_INT)
                && (mapping != 3))
                || ((Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT)
                && (mapping == 3))) {
            DebugLog.debugLog(TAG, "API level is small.");
            DebugLog.debugLog(TAG, "end1 - getCellSignalStrengthMethod"
                    + "(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        Class<?> manager = telephonyManager.getClass();
        if (manager == null) {
            DebugLog.debugLog(TAG, "end2 - getCellSignalStrengthMethod"
                    + "(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }
        Method methodGetAllCellInfo = null;
        try {
            // getMethod looks only at public methods, inherited ones included. A platform whose
            // TelephonyManager lacks getAllCellInfo ends the lookup with MAX_VALUE.
            methodGetAllCellInfo = manager.getMethod("getAllCellInfo");
        } catch (NoSuchMethodException nsme) {
            DebugLog.errorLog(TAG, "NoSuchMethodException1", nsme);
            DebugLog.debugLog(TAG, "end3 - getCellSignalStrengthMethod"
                    + "(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }

        Object objectGetAllCellInfo = null;
        @SuppressWarnings("rawtypes")
        ArrayList list = null;
        try {
            TelephonyManager telephonyManagerA = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Reflection failures raised by the call itself are caught below and give MAX_VALUE.
            // The result is then treated as an ArrayList of CellInfo objects.
            objectGetAllCellInfo = methodGetAllCellInfo.invoke(telephonyManagerA);
            list = (ArrayList<?>) objectGetAllCellInfo;
        } catch (IllegalArgumentException iae) {
            DebugLog.errorLog(TAG, "IllegalArgumentException1", iae);
            DebugLog.debugLog(TAG, "end4 - getCellSignalStrengthMethod"
                    + "(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        } catch (IllegalAccessException iae) {
            DebugLog.errorLog(TAG, "IllegalAccessException1", iae);
            DebugLog.debugLog(TAG, "end5 - getCellSignalStrengthMethod"
                    + "(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        } catch (InvocationTargetException ite) {
            DebugLog.errorLog(TAG, "InvocationTargetException1", ite);
            DebugLog.debugLog(TAG, "end6 - getCellSignalStrengthMethod"
                    + "(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }

        // A null cell info list, which the platform may return when no data is available, gives
        // MAX_VALUE. An empty list skips the loop and gives MAX_VALUE as well.
        if (list == null) {
            DebugLog.debugLog(TAG, "getAllCellInfoの取得失敗");
            DebugLog.debugLog(TAG, "end7 - getCellSignalStrengthMethod"
                    + "(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }
        @SuppressWarnings("boxing")
        int ret = Integer.MAX_VALUE;
        // Cells are scanned in the order reported. The first registered cell whose strength class
        // matches the mapping supplies the value and ends the loop. A reflection failure on any
        // earlier cell, even one that does not match, ends the whole search with MAX_VALUE.
        for (int j = 0; j < list.size(); j++) {
            Object cellinfo = list.get(j);
            Class<?> cellInfoClass = cellinfo.getClass();
            Method isRegistered = null;
            try {
                // Registration is read for every cell before its type is known. The result is used
                // only when the cell's class also matches the requested interface.
                isRegistered = cellInfoClass.getMethod("isRegistered");
            } catch (NoSuchMethodException nsme) {
                DebugLog.errorLog(TAG, "NoSuchMethodException2", nsme);
                DebugLog.debugLog(TAG, "end8 - getCellSignalStrengthMethod"
                        + "(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            }

            Object invokresult = null;
            boolean isRegister = false;
            try {
                invokresult = isRegistered.invoke(cellinfo);
                // The Boolean result unboxes to isRegister. This is the only place where the
                // registered state is set for the current cell.
                isRegister = (Boolean) invokresult;
            } catch (IllegalArgumentException iae) {
                DebugLog.errorLog(TAG, "IllegalArgumentException2", iae);
                DebugLog.debugLog(TAG, "end9 - getCellSignalStrengthMethod"
                        + "(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            } catch (IllegalAccessException iae) {
                DebugLog.errorLog(TAG, "IllegalAccessException2", iae);
                DebugLog.debugLog(TAG, "end10 - getCellSignalStrengthMethod"
                        + "(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            } catch (InvocationTargetException ite) {
                DebugLog.errorLog(TAG, "InvocationTargetException2", ite);
                DebugLog.debugLog(TAG, "end11 - getCellSignalStrengthMethod"
                        + "(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            }

            Method mGetMethod = null;
            try {
                // getCellSignalStrength is looked up on each cell's own runtime class, because
                // each CellInfo subclass returns its own strength type.
                mGetMethod = cellInfoClass.getMethod("getCellSignalStrength");
            } catch (NoSuchMethodException nsme) {
                DebugLog.errorLog(TAG, "NoSuchMethodException3", nsme);
                DebugLog.debugLog(TAG, "end12 - getCellSignalStrengthMethod"
                        + "(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            }
            Object mObj = null;
            try {
                mObj = mGetMethod.invoke(cellinfo);
            } catch (IllegalArgumentException iae) {
                DebugLog.errorLog(TAG, "IllegalArgumentException3", iae);
                DebugLog.debugLog(TAG, "end13 - getCellSignalStrengthMethod"
                        + "(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            } catch (IllegalAccessException iae) {
                DebugLog.errorLog(TAG, "IllegalAccessException3", iae);
                DebugLog.debugLog(TAG, "end14 - getCellSignalStrengthMethod"
                        + "(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            } catch (InvocationTargetException ite) {
                DebugLog.errorLog(TAG, "InvocationTargetException3", ite);
                DebugLog.debugLog(TAG, "end15 - getCellSignalStrengthMethod"
                        + "(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            }
            Class<?> c = mObj.getClass();
            // Classes are matched by exact fully qualified name, so only these four platform
            // classes are recognized. Any other name falls through to the final branch, which only
            // logs.
            String className = c.getName();
            if (className == null) {
                DebugLog.debugLog(TAG, "No Class Name");
            } else if (className.equals("android.telephony.CellSignalStrengthLte")) {
                Method methodObjLvl = null;
                try {
                    // The getter for the cell's own interface is looked up and invoked even when
                    // the cell is unregistered or the mapping asks for another interface. A name
                    // the class lacks, such as an empty one, ends the whole search with MAX_VALUE.
                    methodObjLvl = c.getMethod(paramLte);
                } catch (NoSuchMethodException nsme) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", nsme);
                    DebugLog.debugLog(TAG, "end21 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                Object objLevel = null;
                try {
                    objLevel = methodObjLvl.invoke(mObj);
                } catch (IllegalArgumentException iae) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", iae);
                    DebugLog.debugLog(TAG, "end22 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (IllegalAccessException iae) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", iae);
                    DebugLog.debugLog(TAG, "end23 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (InvocationTargetException ite) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", ite);
                    DebugLog.debugLog(TAG, "end24 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                // Both conditions must hold. For example, with mapping 0 and the list
                // [unregistered LTE, registered LTE], the first cell is skipped and the second
                // cell's value is returned.
                if (isRegister && (mapping == 0)) {
                    // The getter's int result arrives boxed, so the Integer cast and intValue
                    // recover the raw value.
                    ret = ((Integer) objLevel).intValue();
                    DebugLog.debugLog(TAG, paramLte + "=" + ret);
                    break;
                }
            } else if (className.equals("android.telephony.CellSignalStrengthCdma")) {
                Method methodObjLvl = null;
                try {
                    methodObjLvl = c.getMethod(paramCdma);
                } catch (NoSuchMethodException nsme) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", nsme);
                    DebugLog.debugLog(TAG, "end31 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                Object objLevel = null;
                try {
                    objLevel = methodObjLvl.invoke(mObj);
                } catch (IllegalArgumentException iae) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", iae);
                    DebugLog.debugLog(TAG, "end32 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (IllegalAccessException iae) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", iae);
                    DebugLog.debugLog(TAG, "end33 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (InvocationTargetException ite) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", ite);
                    DebugLog.debugLog(TAG, "end34 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                // CDMA cells count only for mapping 1. A registered CDMA cell seen while mapping
                // is 0 is read but not used, and the scan continues.
                if (isRegister && (mapping == 1)) {
                    ret = ((Integer) objLevel).intValue();
                    DebugLog.debugLog(TAG, paramCdma + "=" + ret);
                    break;
                }
            } else if (className.equals("android.telephony.CellSignalStrengthGsm")) {
                Method methodObjLvl = null;
                try {
                    methodObjLvl = c.getMethod(paramGsm);
                } catch (NoSuchMethodException nsme) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", nsme);
                    DebugLog.debugLog(TAG, "end41 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                Object objLevel = null;
                try {
                    objLevel = methodObjLvl.invoke(mObj);
                } catch (IllegalArgumentException iae) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", iae);
                    DebugLog.debugLog(TAG, "end42 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (IllegalAccessException iae) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", iae);
                    DebugLog.debugLog(TAG, "end43 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (InvocationTargetException ite) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", ite);
                    DebugLog.debugLog(TAG, "end44 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                // GSM is mapping 3 here, even though it is checked before WCDMA in this method; a
                // match requires the registered flag as well.
                if (isRegister && (mapping == 3)) {
                    ret = ((Integer) objLevel).intValue();
                    DebugLog.debugLog(TAG, paramGsm + "=" + ret);
                    break;
                }
            } else if (className.equals("android.telephony.CellSignalStrengthWcdma")) {
                Method methodObjLvl = null;
                try {
                    methodObjLvl = c.getMethod(paramWcdma);
                } catch (NoSuchMethodException nsme) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", nsme);
                    DebugLog.debugLog(TAG, "end51 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                Object objLevel = null;
                try {
                    objLevel = methodObjLvl.invoke(mObj);
                } catch (IllegalArgumentException iae) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", iae);
                    DebugLog.debugLog(TAG, "end52 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (IllegalAccessException iae) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", iae);
                    DebugLog.debugLog(TAG, "end53 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (InvocationTargetException ite) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", ite);
                    DebugLog.debugLog(TAG, "end54 - getCellSignalStrengthMethod"
                            + "(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                // WCDMA cells count only for mapping 2, so the order in which classes are checked
                // does not change which value is returned.
                if (isRegister && (mapping == 2)) {
                    ret = ((Integer) objLevel).intValue();
                    DebugLog.debugLog(TAG, paramWcdma + "=" + ret);
                    break;
                }
            } else {
                // Cells of other types are only logged when registered and never become the
                // result. A device serving on such a type therefore gets MAX_VALUE.
                if (isRegister) {
                    DebugLog.debugLog(TAG, "Registered CellIdentityXXX : " + c.toString());
                    DebugLog.debugLog(TAG, "CellIdentityXXX : " + mObj.toString());
                }
            }
        }
        // MAX_VALUE at this point means no registered cell of the requested interface was found in
        // the list.
        DebugLog.debugLog(TAG, "end - getCellSignalStrengthMethod(Context, int, String, String, String, String)");
        return ret;
    }

    /**
     * Get a value of the registered cell identity.
     *
     * @param context the {@code Context}
     * @param mapping the interface mapping (0: LTE, 1: CDMA, 2: WCDMA, 3: GSM)
     * @param paramLte the reflection method name
     * @param paramCdma the reflection method name
     * @param paramWcdma the reflection method name
     * @param paramGsm the reflection method name
     * @return the cell identity value.
     */
    private static int getCellIdentityMethod(final Context context, final int mapping, final String paramLte,
            final String paramCdma, final String paramWcdma, final String paramGsm) {
        // Walks the cell list in the same way as getCellSignalStrengthMethod. The difference is
        // that each cell's getCellIdentity object is read and CellIdentity class names are
        // matched, so cell ids, codes and channel numbers come back instead of signal values.
        DebugLog.debugLog(TAG, "start - getCellIdentityMethod(Context, int, String, String, String, String)");

        // This uses the same API gate as the strength lookup: below JELLY_BEAN_MR1 for mappings
        // other than 3, or below JELLY_BEAN_MR2 for mapping 3, the result is MAX_VALUE without any
        // reflection.
        if (((Build.VERSION_CODES.JELLY_BEAN_MR1 > Build.VERSION.SDK_INT)
                && (mapping != 3))
                || ((Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT)
                && (mapping == 3))) {
            DebugLog.debugLog(TAG, "API level is small.");
            DebugLog.debugLog(TAG, "end1 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        Class<?> manager = telephonyManager.getClass();
        if (manager == null) {
            DebugLog.debugLog(TAG, "end2 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }
        Method methodGetAllCellInfo = null;
        try {
            methodGetAllCellInfo = manager.getMethod("getAllCellInfo");
        } catch (NoSuchMethodException nsme) {
            DebugLog.errorLog(TAG, "NoSuchMethodException1", nsme);
            DebugLog.debugLog(TAG, "end3 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }

        Object objectGetAllCellInfo = null;
        @SuppressWarnings("rawtypes")
        ArrayList list = null;
        try {
            // The call goes through a freshly fetched TelephonyManager. A null list, an empty list
            // or any reflection failure all give MAX_VALUE.
            TelephonyManager telephonyManagerA = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            objectGetAllCellInfo = methodGetAllCellInfo.invoke(telephonyManagerA);
            list = (ArrayList<?>) objectGetAllCellInfo;
        } catch (IllegalArgumentException iae) {
            DebugLog.errorLog(TAG, "IllegalArgumentException1", iae);
            DebugLog.debugLog(TAG, "end4 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        } catch (IllegalAccessException iae) {
            DebugLog.errorLog(TAG, "IllegalAccessException1", iae);
            DebugLog.debugLog(TAG, "end5 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        } catch (InvocationTargetException ite) {
            DebugLog.errorLog(TAG, "InvocationTargetException1", ite);
            DebugLog.debugLog(TAG, "end6 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }

        if (list == null) {
            DebugLog.debugLog(TAG, "getAllCellInfoの取得失敗");
            DebugLog.debugLog(TAG, "end7 - getCellIdentityMethod(Context, int, String, String, String, String)");
            return Integer.MAX_VALUE;
        }
        @SuppressWarnings("boxing")
        int ret = Integer.MAX_VALUE;
        // The first registered cell matching the mapping wins, and the loop breaks there. A
        // failure while reading any cell, matched or not, abandons the search with MAX_VALUE.
        for (int j = 0; j < list.size(); j++) {
            Object cellinfo = list.get(j);
            Class<?> cellInfoClass = cellinfo.getClass();
            Method isRegistered = null;
            try {
                isRegistered = cellInfoClass.getMethod("isRegistered");
            } catch (NoSuchMethodException nsme) {
                DebugLog.errorLog(TAG, "NoSuchMethodException2", nsme);
                DebugLog.debugLog(TAG, "end8 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            }

            Object invokresult = null;
            boolean isRegister = false;
            try {
                invokresult = isRegistered.invoke(cellinfo);
                isRegister = (Boolean) invokresult;
            } catch (IllegalArgumentException iae) {
                DebugLog.errorLog(TAG, "IllegalArgumentException2", iae);
                DebugLog.debugLog(TAG, "end9 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            } catch (IllegalAccessException iae) {
                DebugLog.errorLog(TAG, "IllegalAccessException2", iae);
                DebugLog.debugLog(TAG, "end10 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            } catch (InvocationTargetException ite) {
                DebugLog.errorLog(TAG, "InvocationTargetException2", ite);
                DebugLog.debugLog(TAG, "end11 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            }

            Method mGetMethod = null;
            try {
                // The identity getter is resolved on each cell's runtime class, because every
                // CellInfo subclass returns its own CellIdentity type.
                mGetMethod = cellInfoClass.getMethod("getCellIdentity");
            } catch (NoSuchMethodException nsme) {
                DebugLog.errorLog(TAG, "NoSuchMethodException3", nsme);
                DebugLog.debugLog(TAG, "end12 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            }
            Object mObj = null;
            try {
                mObj = mGetMethod.invoke(cellinfo);
            } catch (IllegalArgumentException iae) {
                DebugLog.errorLog(TAG, "IllegalArgumentException3", iae);
                DebugLog.debugLog(TAG, "end13 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            } catch (IllegalAccessException iae) {
                DebugLog.errorLog(TAG, "IllegalAccessException3", iae);
                DebugLog.debugLog(TAG, "end14 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            } catch (InvocationTargetException ite) {
                DebugLog.errorLog(TAG, "InvocationTargetException3", ite);
                DebugLog.debugLog(TAG, "end15 - getCellIdentityMethod(Context, int, String, String, String, String)");
                return Integer.MAX_VALUE;
            }
            Class<?> c = mObj.getClass();
            String className = c.getName();
            if (className == null) {
                DebugLog.debugLog(TAG, "No Class Name");
            } else if (className.equals("android.telephony.CellIdentityLte")) {
                Method methodObjLvl = null;
                try {
                    // When a caller leaves the LTE slot empty, such as the frequency lookup that
                    // passes no CDMA getter, reaching a cell of that type ends the search here
                    // with MAX_VALUE.
                    methodObjLvl = c.getMethod(paramLte);
                } catch (NoSuchMethodException nsme) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", nsme);
                    DebugLog.debugLog(TAG, "end21 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                Object objLevel = null;
                try {
                    objLevel = methodObjLvl.invoke(mObj);
                } catch (IllegalArgumentException iae) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", iae);
                    DebugLog.debugLog(TAG, "end22 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (IllegalAccessException iae) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", iae);
                    DebugLog.debugLog(TAG, "end23 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (InvocationTargetException ite) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", ite);
                    DebugLog.debugLog(TAG, "end24 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                // Only mapping 0 accepts an LTE identity. For example, getTac on a registered LTE
                // cell returns the tracking area code that getTrackingAreCode passes on.
                if (isRegister && (mapping == 0)) {
                    ret = ((Integer) objLevel).intValue();
                    DebugLog.debugLog(TAG, paramLte + "=" + ret);
                    break;
                }
            } else if (className.equals("android.telephony.CellIdentityCdma")) {
                Method methodObjLvl = null;
                try {
                    methodObjLvl = c.getMethod(paramCdma);
                } catch (NoSuchMethodException nsme) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", nsme);
                    DebugLog.debugLog(TAG, "end31 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                Object objLevel = null;
                try {
                    objLevel = methodObjLvl.invoke(mObj);
                } catch (IllegalArgumentException iae) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", iae);
                    DebugLog.debugLog(TAG, "end32 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (IllegalAccessException iae) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", iae);
                    DebugLog.debugLog(TAG, "end33 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (InvocationTargetException ite) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", ite);
                    DebugLog.debugLog(TAG, "end34 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                // A registered CDMA identity counts only for mapping 1. getCellData passes
                // getBasestationId as this getter for the cell id.
                if (isRegister && (mapping == 1)) {
                    ret = ((Integer) objLevel).intValue();
                    DebugLog.debugLog(TAG, paramCdma + "=" + ret);
                    break;
                }
            } else if (className.equals("android.telephony.CellIdentityWcdma")) {
                Method methodObjLvl = null;
                try {
                    methodObjLvl = c.getMethod(paramWcdma);
                } catch (NoSuchMethodException nsme) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", nsme);
                    DebugLog.debugLog(TAG, "end41 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                Object objLevel = null;
                try {
                    objLevel = methodObjLvl.invoke(mObj);
                } catch (IllegalArgumentException iae) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", iae);
                    DebugLog.debugLog(TAG, "end42 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (IllegalAccessException iae) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", iae);
                    DebugLog.debugLog(TAG, "end43 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (InvocationTargetException ite) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", ite);
                    DebugLog.debugLog(TAG, "end44 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                // A registered WCDMA identity counts only for mapping 2, and its getter is getCid
                // or getUarfcn depending on the caller.
                if (isRegister && (mapping == 2)) {
                    ret = ((Integer) objLevel).intValue();
                    DebugLog.debugLog(TAG, paramWcdma + "=" + ret);
                    break;
                }
            } else if (className.equals("android.telephony.CellIdentityGsm")) {
                Method methodObjLvl = null;
                try {
                    methodObjLvl = c.getMethod(paramGsm);
                } catch (NoSuchMethodException nsme) {
                    DebugLog.errorLog(TAG, "NoSuchMethodException4", nsme);
                    DebugLog.debugLog(TAG, "end51 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                Object objLevel = null;
                try {
                    objLevel = methodObjLvl.invoke(mObj);
                } catch (IllegalArgumentException iae) {
                    DebugLog.errorLog(TAG, "IllegalArgumentException4", iae);
                    DebugLog.debugLog(TAG, "end52 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (IllegalAccessException iae) {
                    DebugLog.errorLog(TAG, "IllegalAccessException4", iae);
                    DebugLog.debugLog(TAG, "end53 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                } catch (InvocationTargetException ite) {
                    DebugLog.errorLog(TAG, "InvocationTargetException4", ite);
                    DebugLog.debugLog(TAG, "end54 - getCellIdentityMethod(Context, int, String, String, String, String)");
                    return Integer.MAX_VALUE;
                }
                // A registered GSM identity counts only for mapping 3, and its getter is getCid or
                // getArfcn depending on the caller.
                if (isRegister && (mapping == 3)) {
                    ret = ((Integer) objLevel).intValue();
                    DebugLog.debugLog(TAG, paramGsm + "=" + ret);
                    break;
                }
            } else {
                // Identities of any other class are only logged, so a serving cell of that kind
                // leaves the result at MAX_VALUE.
                if (isRegister) {
                    DebugLog.debugLog(TAG, "Registered CellIdentityXXX : " + c.toString());
                    DebugLog.debugLog(TAG, "CellIdentityXXX : " + mObj.toString());
                }
            }
        }
        DebugLog.debugLog(TAG, "end - getCellIdentityMethod(Context, int, String, String, String, String)");
        return ret;
    }

    /**
     * Returns the handdown mapping.
     * @param context the context
     * @param networkType the network type
     * @return the handdown mapping
     */
    public static int getCellularHanddownMapping(final Context context, final int networkType) {
        DebugLog.debugLog(TAG, "start - getCellularHanddownMapping(int)");
        int handdownMapping;
        // This groups network types into a separate scale from the interface mapping. LTE and
        // LTE_CA give 0. UMTS, HSxPA, EVDO_0/A, EVDO_B, EHRPD, HSPAP, IWLAN and TD_SCDMA give 1.
        // GPRS, EDGE, CDMA, 1xRTT, IDEN and GSM give 2. UNKNOWN gives 3. Any other type gives -1.
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            handdownMapping = 3;
            break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            handdownMapping = 2;
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
            handdownMapping = 1;
            break;
        default:
            // newer network types are resolved through reflection
            int TELEPHONY_FIELD_LTE = getNetworkTypeLte(context);
            int TELEPHONY_FIELD_EVDO_B = getNetworkTypeEvdoB(context);
            int TELEPHONY_FIELD_EHRPD = getNetworkTypeEhrpd(context);
            int TELEPHONY_FIELD_HSPAP = getNetworkTypeHspap(context);
            int TELEPHONY_FIELD_LTE_CA = getNetworkTypeLteca(context);
            int TELEPHONY_FIELD_GSM = getNetworkTypeGsm(context);
            int TELEPHONY_FIELD_IWLAN = getNetworkTypeIwlan(context);
            int TELEPHONY_FIELD_TDSCDMA = getNetworkTypeTdscdma(context);
            // Carrier-aggregated LTE shares value 0 with plain LTE, so callers cannot tell them
            // apart from this result.
            if (networkType == TELEPHONY_FIELD_LTE || networkType == TELEPHONY_FIELD_LTE_CA) {
                handdownMapping = 0;
            } else if (networkType == TELEPHONY_FIELD_EVDO_B
                    || networkType == TELEPHONY_FIELD_EHRPD
                    || networkType == TELEPHONY_FIELD_HSPAP
                    || networkType == TELEPHONY_FIELD_IWLAN
                    || networkType == TELEPHONY_FIELD_TDSCDMA) {
                handdownMapping = 1;
            } else if (networkType == TELEPHONY_FIELD_GSM) {
                handdownMapping = 2;
            } else {
                // An unrecognized type gives -1 here. getCellularIFMapping returns 4 for the same
                // type instead.
                handdownMapping = -1;
            }
            break;
        }
        DebugLog.debugLog(TAG, "end - getCellularHanddownMapping(int)");
        return handdownMapping;
    }

    /**
     * Returns the Interface(IF) mapping.
     * @param context the context
     * @param networkType the network type
     * @return the Interface(IF) mapping (0: LTE, 1: CDMA, 2: WCDMA, 3: GSM, 4: not cellular)
     */
    public static int getCellularIFMapping(final Context context, final int networkType) {
        DebugLog.debugLog(TAG, "start - getCellularIFMapping(int)");
        int mapping;
        // This is the interface scale used by the cell lookups: 0 LTE, 1 CDMA family, 2 WCDMA
        // family, 3 GSM family, 4 not cellular or unknown. For example, EVDO_A gives 1 here but 1
        // on the handdown scale as well, while CDMA gives 1 here but 2 on the handdown scale.
        switch (networkType) {
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            mapping = 4;
            break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            mapping = 3;
            break;
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
            mapping = 2;
            break;
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            mapping = 1;
            break;
        default:
            // newer network types are resolved through reflection
            int TELEPHONY_FIELD_LTE = getNetworkTypeLte(context);
            int TELEPHONY_FIELD_EVDO_B = getNetworkTypeEvdoB(context);
            int TELEPHONY_FIELD_EHRPD = getNetworkTypeEhrpd(context);
            int TELEPHONY_FIELD_HSPAP = getNetworkTypeHspap(context);
            int TELEPHONY_FIELD_LTE_CA = getNetworkTypeLteca(context);
            int TELEPHONY_FIELD_GSM = getNetworkTypeGsm(context);
            int TELEPHONY_FIELD_IWLAN = getNetworkTypeIwlan(context);
            int TELEPHONY_FIELD_TDSCDMA = getNetworkTypeTdscdma(context);
            if (networkType == TELEPHONY_FIELD_LTE || networkType == TELEPHONY_FIELD_LTE_CA) {
                mapping = 0;
            } else if (networkType == TELEPHONY_FIELD_HSPAP) {
                mapping = 2;
            } else if (networkType == TELEPHONY_FIELD_EVDO_B
                    || networkType == TELEPHONY_FIELD_EHRPD) {
                mapping = 1;
            } else if (networkType == TELEPHONY_FIELD_IWLAN
                    || networkType == TELEPHONY_FIELD_TDSCDMA) {
                mapping = 2;
            } else if (networkType == TELEPHONY_FIELD_GSM) {
                mapping = 3;
            } else {
                // Types that no branch recognizes give 4. The cell lookups then find no matching
                // CellInfo class and return MAX_VALUE.
                mapping = 4;
            }
            break;
        }
        DebugLog.debugLog(TAG, "end - getCellularIFMapping(int)");
        return mapping;
    }

    /**
     * get network type(NETWORK_TYPE_LTE).
     * @param context the context
     * @return network type(NETWORK_TYPE_LTE)
     */
    public static int getNetworkTypeLte(final Context context) {
        // This is public because getCellData and getTrackingAreCode compare network types against
        // it. On a platform where the constant cannot be read, the value is -1, so those equality
        // checks fail for any real network type.
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_LTE");
    }

    /**
     * get network type(NETWORK_TYPE_EVDO_B).
     * @param context the context
     * @return network type(NETWORK_TYPE_EVDO_B)
     */
    private static int getNetworkTypeEvdoB(final Context context) {
        // Each wrapper in this group reads one named TelephonyManager constant through
        // getTelephonyManagerFieldValue and returns -1 when that constant cannot be read.
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_EVDO_B");
    }

    /**
     * get network type(NETWORK_TYPE_EHRPD).
     * @param context the context
     * @return network type(NETWORK_TYPE_EHRPD)
     */
    private static int getNetworkTypeEhrpd(final Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_EHRPD");
    }

    /**
     * get network type(NETWORK_TYPE_HSPAP).
     * @param context the context
     * @return network type(NETWORK_TYPE_HSPAP)
     */
    private static int getNetworkTypeHspap(final Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_HSPAP");
    }

    /**
     * get network type(NETWORK_TYPE_GSM).
     * @param context the context
     * @return network type(NETWORK_TYPE_GSM)
     */
    public static int getNetworkTypeGsm(final Context context) {
        // GSM is the only wrapper besides LTE that is public. Inside this code it is used by both
        // mapping methods.
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_GSM");
    }

    /**
     * get network type(NETWORK_TYPE_IWLAN).
     * @param context the context
     * @return network type(NETWORK_TYPE_IWLAN)
     */
    private static int getNetworkTypeIwlan(final Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_IWLAN");
    }

    /**
     * get network type(NETWORK_TYPE_TD_SCDMA).
     * @param context the context
     * @return network type(NETWORK_TYPE_TD_SCDMA)
     */
    private static int getNetworkTypeTdscdma(final Context context) {
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_TD_SCDMA");
    }

    /**
     * get network type(NETWORK_TYPE_LTE_CA).
     * @param context the context
     * @return network type(NETWORK_TYPE_LTE_CA)
     */
    private static int getNetworkTypeLteca(final Context context) {
        // The LTE_CA result is checked alongside LTE in both mappings, so carrier aggregation is
        // treated as LTE.
        return getTelephonyManagerFieldValue(context, "NETWORK_TYPE_LTE_CA");
    }

    /**
     * get network type some status.
     * @param context the context
     * @param fieldName the field name of TelephonyManager class
     * @return network type some status
     */
    private static int getTelephonyManagerFieldValue(final Context context, final String fieldName) {
        DebugLog.debugLog(TAG, "start - getTelephonyManagerFieldValue(Context, String)");
        // A bad argument throws instead of returning -1. Every caller here passes a fixed
        // non-empty name, so in practice only a null context throws, and it propagates through
        // both mapping methods and getCellData.
        if (context == null || fieldName == null || fieldName.equals("")) {
            throw new IllegalArgumentException("bad argument");
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            DebugLog.debugLog(TAG, "end1 - getTelephonyManagerFieldValue(Context, String)");
            return -1; // reflection failed
        }
        Class<?> manager = telephonyManager.getClass();
        Field field = null;
        try {
            // getField finds only public fields, inherited ones included. A constant the platform
            // does not define gives -1, which means "not available" to every caller.
            field = manager.getField(fieldName);
        } catch (NoSuchFieldException nsme) {
            DebugLog.errorLog(TAG, "NoSuchFieldException1", nsme);
            DebugLog.debugLog(TAG, "end2 - getTelephonyManagerFieldValue(Context, String)");
            return -1; // reflection failed
        }
        // The NETWORK_TYPE_ constants are static, so getInt ignores the instance it is given. Only
        // an access or argument failure leaves ret at -1.
        int ret = -1;
        try {
            ret = field.getInt(telephonyManager);
        } catch (IllegalArgumentException iae) {
            DebugLog.errorLog(TAG, "IllegalArgumentException2", iae);
        } catch (IllegalAccessException iae) {
            DebugLog.errorLog(TAG, "IllegalAccessException3", iae);
        }
        DebugLog.debugLog(TAG, "end - getTelephonyManagerFieldValue(Context, String)");
        return ret;
    }
}

/*
 * Static helpers for three kinds of check. The first asks whether the runtime permissions in
 * sRequiredPermissions, which holds only ACCESS_FINE_LOCATION, are granted. The second asks
 * whether the running Android API level lies in given ranges, and the third whether a
 * latitude/longitude pair falls into a fixed set of four-digit mesh IDs. checkPermission() calls
 * getMissingPermissions(), which calls hasPermission() for each entry; each repeats the API 23
 * test, so each reports everything as granted on older devices even when called alone.
 * checkMeshID() builds its ID from the whole degrees of the coordinates and scans a hard-coded
 * table.
 */
package com.android.alog;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * 共通 ユーティリティ.
 */
class UtilCommon {
    private static final String TAG = "UtilCommon";

    /** 必要パーミッション. */
    private static String[] sRequiredPermissions = {
        Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * 必要パーミッション.
     *
     * @return String[] アクセス権限
     */
    static String[] getPermissionList() {
        // Returns the static array itself, so a caller writing into it changes what
        // checkPermission() tests.
        return sRequiredPermissions;
    }

    /**
     * APIレベルチェック.
     * @return API17以上API25以下
     */
    static boolean checkApiLevel() {
        // True for API 17 through 25 inclusive, false below or above.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1));
    }

    /**
     * APIレベルチェック.
     * @return API23以上
     */
    static boolean isAtLeastM() {
        return (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT);
    }

    /**
     * APIレベルチェック.
     * @return API24以上
     */
    static boolean isAtLeastN() {
        return (Build.VERSION_CODES.N <= Build.VERSION.SDK_INT);
    }

    /**
     * 各Permissionの状態をチェックする共通メソッド.
     *
     * @param context　コンテキスト
     * @return true：全許可 / false：不許可のもの有り
     */
    static boolean checkPermission(Context context) {
        DebugLog.debugLog(TAG, "start - checkPermission(context)");

        // APIレベルにより挙動を変更
        if (isAtLeastM() == false) {
            // 呼び出し時点ではグラント済み
            DebugLog.debugLog(TAG, "end - api level small - checkPermission(context)");
            // Below API 23, permissions are granted at install time, so no runtime check is made.
            return true;
        }

        // すべてのパーミッションを取得しているかどうか
        String[] permissions = UtilCommon.getMissingPermissions(context, sRequiredPermissions);

        // Zero missing permissions gives true; one or more missing gives false.
        if (permissions.length == 0) {
            // 全権限有効の場合
            DebugLog.debugLog(TAG, "end - all permission granted - checkPermission(context)");
            return true;
        }

        DebugLog.debugLog(TAG, "end - permission denied - checkPermission(context)");
        // 半分有効の場合/全権限無効の場合
        return false;
    }

    /**
     * 許可を与えていないパーミッションの一覧を取得するユーティリティメソッド.
     *
     * @param context　コンテキスト
     * @param requiredPermissions Permissions
     * @return String[] 結果
     */
    static String[] getMissingPermissions(Context context,
            String[] requiredPermissions) {
        DebugLog.debugLog(TAG, "start - getMissingPermissions(Context, String[])");

        // APIレベルにより挙動を変更
        if (isAtLeastM() == false) {
            // 呼び出し時点ではグラント済み
            DebugLog.debugLog(TAG, "end - api level small - getMissingPermissions(Context, String[])");
            // An empty array rather than null, so callers can test its length directly.
            return new String[] {};
        }

        List<String> missingPermissions = new ArrayList<>();
        // Keeps the input order; a permission listed twice and not granted appears twice in the
        // result.
        for (String eachPermission : requiredPermissions) {
            if (hasPermission(context, eachPermission) == false) {
                missingPermissions.add(eachPermission);
            }
        }

        String[] result = new String[missingPermissions.size()];
        missingPermissions.toArray(result);
        DebugLog.debugLog(TAG, "end - getMissingPermissions(Context, String[])");
        return result;
    }

    /**
     * 汎用的なパーミッションのチェックメソッド.
     * 特定の一つの対象パーミッションに対しチェックする.
     * パーミッションを保持しているかどうかチェックするユーティリティメソッド.
     *
     * @param context　コンテキスト
     * @param targetPerm 対象アクセス権限
     * @return true：権限あり /false：権限なし
     */
    private static boolean hasPermission(Context context, String targetPerm) {
        DebugLog.debugLog(TAG, "start - judgePermission(Context, String)");

        // APIレベルにより挙動を変更
        if (isAtLeastM() == false) {
            // 呼び出し時点ではグラント済み
            DebugLog.debugLog(TAG, "end api level small - hasPermission(Context, String)");
            return true;
        }

        // Context.checkSelfPermission exists from API 23, which the guard above ensures.
        boolean checkRet = (context.checkSelfPermission(targetPerm)
                == PackageManager.PERMISSION_GRANTED);
        DebugLog.debugLog(TAG, "end - judgePermission(Context, String)"
                + " permission = " + targetPerm + " checkRet = " + checkRet);
        return checkRet;
    }

    /**
     * メッシュIDチェック.
     *
     * @param latitude 緯度
     * @param longitude 経度
     * @return true：対象のメッシュID / false：対象外のメッシュID
     */
    public static boolean checkMeshID(double latitude, double longitude) {
        DebugLog.debugLog(TAG, "start - checkMeshID(double,double)"
                + " latitude = " + latitude + ", longitude = " + longitude);
        boolean checkRet = false;

        // Negative latitudes or longitudes are rejected before any arithmetic.
        if ((latitude < 0) || (longitude < 0)) {
            DebugLog.debugLog(TAG, "end - negative value - checkMeshID(double,double)");
            return false;
        }

        // The cast applies to longitude before the division, so 139.77 becomes 139, and 139 / 100
        // is 1; only longitudes from 100 up to just below 200 pass.
        if (((int) longitude / 100) != 1) {
            DebugLog.debugLog(TAG, "end - out of range - checkMeshID(double,double)");
            return false;
        }

        // 緯度取得
        int calcLatitude = ((int) (latitude * 15d / 10d));
        // calcLatitude is the latitude times 1.5, truncated: 35.68 gives 53.52, then 53.
        DebugLog.debugLog(TAG, "calcLatitude = " + calcLatitude);
        // 経度取得
        int calcLongitude = ((int) longitude % 100);
        // The int cast applies before %, so only the last two digits of the whole degrees remain:
        // 139.77 gives 139, then 39. Longitudes outside 100 to 199 were refused above.
        DebugLog.debugLog(TAG, "calcLongitude = " + calcLongitude);
        // メッシュID
        int meshID = (calcLatitude * 100) + calcLongitude;
        // With 53 and 39 the ID is 53 * 100 + 39 = 5339, which the table contains, so the result
        // is true.
        DebugLog.debugLog(TAG, "meshID = " + meshID);

        // 対象抽出
        int idArray[] = {
                3036,
                3622, 3623, 3624, 3631, 3641, 3653,
                3724, 3725, 3741,
                3823, 3824, 3831, 3841,
                3926, 3927, 3928, 3942,
                4027, 4028, 4040, 4042,
                4128, 4129, 4142,
                4229, 4230,
                4328, 4329,
                4429,
                4440,
                4529, 4530, 4531, 4540,
                4629, 4630, 4631,
                4728, 4729,
                4730, 4731, 4739, 4740,
                4828, 4829,
                4830, 4831, 4839,
                4928, 4929, 4930, 4931, 4932, 4933, 4934,
                4939,
                5029, 5030, 5031,
                5032, 5033, 5034, 5035, 5036,
                5038, 5039,
                5129, 5130, 5131, 5132, 5133, 5134, 5135,
                5136, 5137, 5138, 5139,
                5229, 5231, 5232, 5233, 5234, 5235, 5236, 5237,
                5238, 5239, 5240,
                5332, 5333, 5334,
                5335, 5336, 5337,
                5338, 5339, 5340,
                5432,
                5433,
                5435, 5436, 5437, 5438, 5439, 5440,
                5531, 5536,
                5537, 5538, 5539, 5540, 5541,
                5636, 5637, 5638, 5639, 5640, 5641,
                5738, 5739, 5740, 5741,
                5839, 5840, 5841,
                5939, 5940, 5941, 5942,
                6039, 6040, 6041,
                6139, 6140, 6141,
                6239, 6240, 6241, 6243,
                6339, 6340, 6341, 6342, 6343,
                6439, 6440, 6441, 6442, 6443, 6444, 6445,
                6540, 6541, 6542, 6543, 6544, 6545, 6546,
                6641, 6642, 6643, 6644, 6645, 6646, 6647,
                6740, 6741, 6742, 6747, 6748,
                6840, 6841, 6842, 6847, 6848};

        // 判定
        for (int id : idArray) {
            // A linear scan that stops at the first match; no match leaves the result false.
            if (meshID == id) {
                checkRet = true;
                break;
            }
        }

        DebugLog.debugLog(TAG, "end - checkMeshID(double,double) checkRet = " + checkRet);
        return checkRet;
    }
}

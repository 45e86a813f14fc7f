/*
 * Holds static helpers shared by the visit trackers: they read the two session files in the
 * session directory, find rows by text match, and turn JSON rows into session models. Each row is
 * one JSON object per line, and beacon IDs made of three underscore-separated parts are treated as
 * UUID, major and minor.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.List;

import jp.evvetro.android.beacon.BeaconSession;
import jp.evvetro.android.beacon.BeaconTagSession;
import jp.evvetro.android.util.FileRecovery;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionFiles {

    /** 与えられたテキスト内容から、指定した識別子を含む最初の行を返す。 */
    public static String findSession(List<String> lines, String needle) {
        // Matches by substring anywhere in the line, not by field. The first matching line wins,
        // and null is returned when none matches.
        for (String line : lines) {
            if (line.contains(needle)) {
                return line;
            }
        }
        return null;
    }

    /** 端末上のビーコンセッションファイルを読み込む。 */
    public static List<String> readSessions(Context context) {
        final String fileName = "pp_session.txt";
        // Returns whatever FileRecovery reads. Callers here check for both null and empty.
        return FileRecovery.readLines(fileName, FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"));
    }

    /** セッションのJSON表現をモデルに変換する。 */
    public static BeaconSession parseSession(String raw) {
        // Only null input returns null. Any other string, even one that is not JSON, yields a
        // model.
        if (raw == null) {
            return null;
        }
        BeaconSession advert = new BeaconSession();
        try {
            // Fields are set in order. If a key is missing or the JSON is invalid, the fields
            // before it stay set and the rest stay at their defaults.
            JSONObject json = new JSONObject(raw);
            advert.setBeaconSessionId(json.getString("beacon_session_id"));
            advert.setLastUpdateTime(json.getString("beacon_last_update_time"));
            advert.setBeaconId(json.getString("beacon_id"));
            advert.setStartTime(json.getString("beacon_start_time"));
        } catch (JSONException ignored) {
        }
        return advert;
    }

    /** タグセッションファイルから対象IDを含む行を抽出する。 */
    public static String findTagSession(List<String> lines, String tagId) {
        for (String line : lines) {
            // Matches the exact fragment "beacon_tag_id":"<id>", so a row written with a space
            // after the colon would not be found.
            if (line.contains("beacon_tag_id\":\"" + tagId + "\"")) {
                return line;
            }
        }
        return null;
    }

    /** タグセッションファイルを読み込む。 */
    public static List<String> readTagSessions(Context context) {
        final String fileName = "pp_t_session.txt";
        return FileRecovery.readLines(fileName, FileRecovery.getDirectoryPath(context, "/files/ppsdk2/session/"));
    }

    /** タグセッションのJSON表現をモデルに変換する。 */
    public static BeaconTagSession parseTagSession(String raw) {
        if (raw == null) {
            return null;
        }
        BeaconTagSession item = new BeaconTagSession();
        try {
            JSONObject json = new JSONObject(raw);
            item.setBeaconTagId(json.getString("beacon_tag_id"));
            item.setBeaconTagSessionId(json.getString("beacon_tag_session_id"));
            item.setBeaconTagLastUpdateTime(json.getString("beacon_tag_last_update_time"));
            item.setSessionBeaconIds(json.getString("session_beacon_ids"));
            item.setBeaconTagStartTime(json.getString("beacon_tag_start_time"));
        } catch (JSONException ignored) {
        }
        return item;
    }

    /** セッションID文字列を UUID_major_minor に分解する。 */
    public static String[] splitSessionId(String id) {
        // id must not be null. String.split drops trailing empty strings, so "u_1_2" gives three
        // parts, but "u_1_" gives two and returns null.
        String[] parts = id.split("_");
        if (null != parts && 3 == parts.length) {
            return parts;
        }
        return null;
    }
}

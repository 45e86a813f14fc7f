package net.lanvevik.trainad_lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 収集ログのデータベース
 * schedule テーブル: アラームごとに収集した 1 行の CSV を送信まで保存する
 */
class SQLiteCommand extends SQLiteOpenHelper {

    private static final String DB_NAME = "taptrack.db";
    private static final int DB_VERSION = 1;
    static final String TABLE_SCHEDULE = "schedule";

    SQLiteCommand(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createScheduleTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void createScheduleTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULE
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, datetime TEXT NOT NULL, line TEXT NOT NULL)");
    }

    /**
     * 1 行追加して、保存件数を返す
     */
    long addLog(SQLiteDatabase db, String datetime, String line) {
        ContentValues values = new ContentValues();
        values.put("datetime", datetime);
        values.put("line", line);
        db.insert(TABLE_SCHEDULE, null, values);
        return DatabaseUtils.queryNumEntries(db, TABLE_SCHEDULE);
    }

    /**
     * 保存順の CSV 行。lastId[0] に最後の行の _id を返す
     */
    List<String> readLogs(SQLiteDatabase db, long[] lastId) {
        List<String> lines = new ArrayList<>();
        try (Cursor c = db.query(TABLE_SCHEDULE, new String[]{"_id", "line"}, null, null, null, null, "_id")) {
            while (c.moveToNext()) {
                lastId[0] = c.getLong(0);
                lines.add(c.getString(1));
            }
        }
        return lines;
    }

    /**
     * 送信済みの行 (_id が lastId 以下) を削除する
     */
    void deleteLogs(SQLiteDatabase db, long lastId) {
        db.delete(TABLE_SCHEDULE, "_id <= ?", new String[]{String.valueOf(lastId)});
    }

    /**
     * 新しい limit 件を残して古い行を削除する
     */
    void trimLogs(SQLiteDatabase db, long limit) {
        db.delete(TABLE_SCHEDULE, "_id NOT IN (SELECT _id FROM " + TABLE_SCHEDULE + " ORDER BY _id DESC LIMIT ?)",
                new String[]{String.valueOf(limit)});
    }

    void release() {
        close();
    }
}

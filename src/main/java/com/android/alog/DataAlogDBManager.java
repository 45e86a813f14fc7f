/*
 * Stores byte blobs keyed by text IDs in an SQLite database file. It uses a main table and, when
 * UtilConstants.LOG_SEND_FUNCTION is set, a second table of the same shape. Each public static
 * method opens the database through one lazily created helper, acts on the table the caller names,
 * and closes it again; getAlogCursor alone works on a database the caller must already have
 * opened. The helper keeps the open SQLiteDatabase in a field that openDataBase sets and
 * closeDataBase clears, and its other methods return false or null when that field is not an open
 * database. Several SQL failures delete the whole database file.
 */
package com.android.alog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

class DataAlogDBManager {
    private static final String TAG = "DataAlogDBManager";

    /**
     * Schema for the main table: a text ID as primary key and a required blob, so there is one row
     * per ID. It names TABLE_NAME before that constant is declared, which compiles because the
     * reference is qualified by the class name.
     */
    private static final String CREATE_TABLE = 
        "create table "
      + DataAlogDBManager.TABLE_NAME + " ( "
      + DataAlogDBManager.COLUMN_NAME_ALOGID + " text primary key,"
      + DataAlogDBManager.COLUMN_NAME_ALOG + " blob not null );";

    public static final String TABLE_NAME = "alogtable";
    
    private static final String COLUMN_NAME_ALOGID = "alogid";
    
    private static final String COLUMN_NAME_ALOG = "alogdata";

    /**
     * Same two columns as the main table, so every helper method can act on either table by its
     * name alone.
     */
    private static final String CREATE_TABLE_SEND =
    		"create table "
    			+ DataAlogDBManager.TABLE_NAME_SEND + " ( "
    			+ COLUMN_NAME_ALOGID + " text primary key,"
    			+ COLUMN_NAME_ALOG + " blob not null );";

    public static final String  TABLE_NAME_SEND = "alogsendtable";
    
    private static final String DATABASE_NAME = "alog.db";
    
    /**
     * Only version in use; onUpgrade and onDowngrade are reached only if the file carries another
     * version.
     */
    private static final int DB_VERSION = 1;

    /**
     * One helper for the whole process, created on the first openAlogDataBase and kept. All static
     * methods share it, so open and close calls from different places act on the same database
     * handle.
     */
    private static AlogSQLiteOpenHelper mAlogIDSQLiteHelper = null;

    /**
     * Each query counts the rows in sqlite_master that name the table, giving 1 when it exists and
     * 0 when not; isTableExist compares that count as text.
     */
    private static final String CHECK_TABLE_EXIST = "SELECT COUNT(*) FROM sqlite_master"
            +" WHERE type='table' AND name='" + TABLE_NAME + "';";
	private static final String CHECK_TABLE_SEND_EXIST = "SELECT COUNT(*) FROM sqlite_master"
			+" WHERE type='table' AND name='" + TABLE_NAME_SEND + "';";
    
    /**
     * These positions follow the column order in the schema, which is also the order of the
     * projection getAlogCursor uses for a null list and of SELECT *.
     */
    public static final int COLUMN_INDEX_ALOGID = 0;

    public static final int COLUMN_INDEX_ALOG = 1;
    
    /**
     * Wraps SQLiteOpenHelper with row operations on a table named per call; the database handle it
     * works on comes only from openDataBase.
     */
    private static class AlogSQLiteOpenHelper extends SQLiteOpenHelper {

        private static final String TAG = "AlogIDSQLiteOpenHelper";
        
        /**
         * Set by openDataBase and cleared by closeDataBase; every other method checks it before
         * use.
         */
        private SQLiteDatabase mSQLiteDatabase = null;

        /**
         * Kept so the database file can be deleted after a failed statement.
         */
        private Context mContext;
        
        public AlogSQLiteOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DB_VERSION);
            mContext = context;
        }

        /**
         * Runs when the file is first created. An SQLException is logged rather than thrown, so
         * the file can be left without tables; openAlogDataBase covers that case by checking for
         * each table afterward.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            DebugLog.debugLog(TAG, "onCreate");
            try {
                db.execSQL(CREATE_TABLE);
                // The second table is created only when the send function is on; if the flag is
                // turned on later, openAlogDataBase creates the missing table.
                if(UtilConstants.LOG_SEND_FUNCTION){
                	db.execSQL(CREATE_TABLE_SEND);
                }
            } catch (SQLException e) {
                DebugLog.errorLog(TAG, "SQLException",e);
            }
            DebugLog.debugLog(TAG, "end - onCreate");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.debugLog(TAG, "onUpgrade");
        }

        /**
         * Overridden so that a file with a higher version is only logged, instead of raising the
         * exception the base class uses for downgrades.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            DebugLog.debugLog(TAG, "onDowngrade");
        }
        
        /**
         * Opens read-only or writable as asked and stores the handle. Any SQLiteException from
         * opening yields false, which openAlogDataBase answers by deleting the file.
         */
        public boolean openDataBase(boolean isRead) {
            DebugLog.debugLog(TAG, "start - openDataBase");
            
            try{
                if(isRead){
                    mSQLiteDatabase = super.getReadableDatabase();
                    DebugLog.debugLog(TAG, "openDataBase getReadableDatabase = " + mSQLiteDatabase);
                }else{
                    mSQLiteDatabase = super.getWritableDatabase();
                    DebugLog.debugLog(TAG, "openDataBase getWritableDatabase = " + mSQLiteDatabase);
                }
            }catch(SQLiteException e){
                DebugLog.errorLog(TAG, "SQLiteException",e);
                DebugLog.debugLog(TAG, "end1 - openDataBase(boolean)");
                return false;
            }
            
            if(mSQLiteDatabase == null){
                DebugLog.debugLog(TAG, "mSQLiteDatabase get err");
                DebugLog.debugLog(TAG, "end1 - openDataBase");
                return false;
            }
            DebugLog.debugLog(TAG, "end - openDataBase");
            return true;
        }
        
        /**
         * Closing also nulls the field, so later helper calls see no database and return early
         * instead of using a closed handle.
         */
        public void closeDataBase() {
            DebugLog.debugLog(TAG, "start - closeDataBase");
            if(mSQLiteDatabase != null){
                mSQLiteDatabase.close();
                mSQLiteDatabase = null;
            }
            DebugLog.debugLog(TAG, "end - closeDataBase");
        }
        
        /**
         * Writes one blob by ID, as an update when a row with that ID exists and otherwise as an
         * insert of both columns.
         */
        public boolean setAlog(String alogId, byte[] alog, String tableName) {
            DebugLog.debugLog(TAG, "start - setAlog");
            // A read-only handle is refused, so callers must have opened with isRead false.
            if((mSQLiteDatabase == null) || !mSQLiteDatabase.isOpen() || mSQLiteDatabase.isReadOnly()){
                DebugLog.debugLog(TAG, "setAlogID mSQLiteDatabase err");
                return false;
            }
            
            ContentValues values = new ContentValues();
            if(isExist(alogId, tableName)){
                DebugLog.debugLog(TAG, "setAlog update db");
                values.put(COLUMN_NAME_ALOG, alog);
                mSQLiteDatabase.update(tableName, values, COLUMN_NAME_ALOGID+" = ?", new String[]{alogId});
            } else {
                DebugLog.debugLog(TAG, "setAlog insert db");
                values.put(COLUMN_NAME_ALOGID, alogId);
                values.put(COLUMN_NAME_ALOG, alog);
                // insert reports failure as a negative row ID; the update branch returns true once
                // it is reached.
                long insertRet = mSQLiteDatabase.insert(tableName, null, values);
                if(insertRet < 0){
                    DebugLog.debugLog(TAG, "setAlog insert db error");
                    return false;
                }
            }
            
            DebugLog.debugLog(TAG, "end - setAlog");
            return true;
        }
        
        /**
         * Returns an open cursor over ID and blob, for the whole table when the list is null or
         * for the rows whose IDs are in the list. The caller owns the cursor and must close it.
         */
        public Cursor getAlogCursor(List<String> alogIDList, String tableName) {
            DebugLog.debugLog(TAG, "start - getAlogCursor");
            if((mSQLiteDatabase == null) || !mSQLiteDatabase.isOpen()){
                DebugLog.debugLog(TAG, "getAlogCursor mSQLiteDatabase == null");
                return null;
            }
            
            Cursor cursor;
            if(alogIDList == null){
                String columns[] = {COLUMN_NAME_ALOGID, COLUMN_NAME_ALOG};
                cursor = mSQLiteDatabase.query(tableName, columns, null, null, null, null, null);
            }else{
                int i;
                StringBuilder in = new StringBuilder();
                // Builds a quoted, comma-separated list; for IDs a and b'c the result is
                // 'a','b''c'. A null element becomes the text null between quotes, so it matches
                // only an ID spelled that way.
                for(i = 0; i < alogIDList.size(); i++){
                    String alogID = alogIDList.get(i);
                    in.append("'");
                    // quotes doubled so the ID stays inside the SQL literal
                    in.append(alogID == null ? null : alogID.replace("'", "''"));
                    in.append("'");
                    if(i < (alogIDList.size() - 1)){
                        in.append(",");
                    }
                }
                String selectSQL = "SELECT * FROM " + tableName + " WHERE " + COLUMN_NAME_ALOGID + " IN (" + in.toString() + ")";
                cursor = mSQLiteDatabase.rawQuery(selectSQL, null);
            }
            
            DebugLog.debugLog(TAG, "end - getAlogCursor");
            return cursor;
        }
        
        /**
         * Wraps a single ID in quotes, with inner quotes doubled, and passes it to the shared
         * delete path; a null ID becomes 'null'.
         */
        public boolean deleteAlog(String alogID, String tableName) {
            DebugLog.debugLog(TAG, "start - deleteAlogID");
            if((mSQLiteDatabase == null) || !mSQLiteDatabase.isOpen()){
                DebugLog.debugLog(TAG, "deleteAlogID mSQLiteDatabase == null");
                return false;
            }
            StringBuilder in = new StringBuilder();
            in.append("'");
            in.append(alogID == null ? null : alogID.replace("'", "''"));
            in.append("'");
            DebugLog.debugLog(TAG, "deleteAlog in:" + in);
            
            boolean deleteRet = deleteExecute(in.toString(), tableName);
            
            DebugLog.debugLog(TAG, "end - deleteAlogID");
            return deleteRet;
        }
        
        /**
         * Does the same as the single-ID version for many IDs. An empty list gives an empty IN
         * text, which deleteExecute rejects with false, so deleting nothing counts as a failure.
         */
        public boolean deleteAlog(List<String> alogIDList, String tableName) {
            DebugLog.debugLog(TAG, "start - deleteAlog");
            if((mSQLiteDatabase == null) || !mSQLiteDatabase.isOpen()){
                DebugLog.debugLog(TAG, "deleteAlog mSQLiteDatabase == null");
                return false;
            }
            
            if((alogIDList == null) || (tableName == null) || tableName.equals("")){
                DebugLog.debugLog(TAG, "deleteAlog mSQLiteDatabase == null");
                return false;
            }
            
            int i;
            StringBuilder in = new StringBuilder();
            for(i = 0; i < alogIDList.size(); i++){
                String alogID = alogIDList.get(i);
                in.append("'");
                in.append(alogID == null ? null : alogID.replace("'", "''"));
                in.append("'");
                if(i < (alogIDList.size() - 1)){
                    in.append(",");
                }
            }
            DebugLog.debugLog(TAG, "deleteAlog in:" + in);
            
            boolean deleteRet = deleteExecute(in.toString(), tableName);
            
            DebugLog.debugLog(TAG, "end - deleteAlog");
            return deleteRet;
        }
        
        /**
         * Takes an already quoted IN list such as 'a','b' and runs DELETE ... WHERE alogid IN
         * ('a','b'). A delete that matches no rows still returns true.
         */
        private boolean deleteExecute(String in, String tableName){
            DebugLog.debugLog(TAG, "start - deleteExecute in:" + in);
            
            if((in == null) || in.equals("") || (tableName == null) || tableName.equals("")){
                return false;
            }
            
            String delete = "DELETE FROM " + tableName + " WHERE " + COLUMN_NAME_ALOGID +
                            " IN (" + in + ")";
            DebugLog.debugLog(TAG, "deleteAlogID statement:" + delete);
            
            try{
                SQLiteStatement statement = mSQLiteDatabase.compileStatement(delete);
                statement.execute();
            }catch(SQLException e){
                DebugLog.errorLog(TAG, "SQLException",e);
                // A failed delete removes the whole database file, so the rows in both tables go
                // with it, and then returns false.
                deleteDataBase(mContext);
                return false;
            }
            
            DebugLog.debugLog(TAG, "end - deleteExecute");
            return true;
        }
        
        /**
         * Counts the rows with the bound ID. It is true only when at least one matches, which,
         * with the primary key, means exactly one.
         */
        public boolean isExist(String alogID, String tableName){
            DebugLog.debugLog(TAG, "start - isExist");
            if((mSQLiteDatabase == null) || !mSQLiteDatabase.isOpen()){
                DebugLog.debugLog(TAG, "isExist mSQLiteDatabase == null");
                return false;
            }
            
            boolean isExistRet = false;
            
            String columns[] = {COLUMN_NAME_ALOGID};
            Cursor cursor = mSQLiteDatabase.query(tableName, columns, COLUMN_NAME_ALOGID+" = ?", new String[]{alogID}, null, null, null);
            if(cursor == null){
                DebugLog.debugLog(TAG, "isExist query Cursor == null");
                return false;
            }
            
            int count = cursor.getCount();
            DebugLog.debugLog(TAG, "isExist count:" + count);
            cursor.close();
            if(count > 0){
                isExistRet = true;
            }
            
            DebugLog.debugLog(TAG, "end - isExist ret:" + isExistRet);
            return isExistRet;
        }
        
        /**
         * Finds the smallest ID in SQLite's text ordering and deletes that row through deleteAlog.
         */
        public boolean deleteMostOldAlog(String tableName){
            DebugLog.debugLog(TAG, "start - deleteMostOldAlog table = " + tableName);
            if((mSQLiteDatabase == null) || !mSQLiteDatabase.isOpen()){
                DebugLog.debugLog(TAG, "deleteMostOldAlog mSQLiteDatabase == null");
                return false;
            }
            
            boolean delRet = false;
            // MIN on a text column compares as text: between a10 and a9 it picks a10, because '1'
            // sorts before '9'.
            String select = "SELECT MIN(" + COLUMN_NAME_ALOGID + ")" + " FROM " + tableName;
            DebugLog.debugLog(TAG, "deleteMostOldAlog statement:" + select);
            Cursor cursor = mSQLiteDatabase.rawQuery(select, null);
            // An aggregate query yields one row even for an empty table, with MIN as NULL; the
            // null check below then leaves delRet false.
            if((cursor != null) && (cursor.getCount() > 0)){
                cursor.moveToFirst();
                String alogID = cursor.getString(0);
                if(alogID != null){
                    delRet = deleteAlog(alogID, tableName);
                }
            }
            
            if(cursor != null){
                cursor.close();
            }
            DebugLog.debugLog(TAG, "end - deleteMostOldAlog");
            return delRet;
        }
        
        /**
         * Runs one of the CHECK_TABLE queries and reads the count as a string; a count of 1 means
         * the table is there.
         */
        public boolean isTableExist(String query){
            DebugLog.debugLog(TAG, "start - isTableExist query = " + query);
            if((mSQLiteDatabase == null) || !mSQLiteDatabase.isOpen()){
                DebugLog.debugLog(TAG, "isTableExist mSQLiteDatabase == null");
                return false;
            }
            
            boolean isExist = false;
            Cursor cursor = mSQLiteDatabase.rawQuery(query, null);
            if(cursor != null){
                cursor.moveToFirst();
                String check = cursor.getString(0);
                if(check.equals("1")){
                    isExist = true;
                }
                cursor.close();
            }
            
            DebugLog.debugLog(TAG, "end - isTableExist ret = " + isExist);
            return isExist;
        }
        
        /**
         * Runs a statement such as CREATE TABLE. On SQLException it deletes the whole file and
         * returns false.
         */
        public boolean execSQL(String sql){
            DebugLog.debugLog(TAG, "start - execSQL(String) query = " + sql);
            if((mSQLiteDatabase == null) || !mSQLiteDatabase.isOpen()){
                DebugLog.debugLog(TAG, "execSQL mSQLiteDatabase == null");
                return false;
            }
            boolean execRet = true;
            
            try{
                mSQLiteDatabase.execSQL(sql);
            } catch (SQLException e){
                DebugLog.errorLog(TAG, "SQLException",e);
                deleteDataBase(mContext);
                execRet = false;
            }
            
            DebugLog.debugLog(TAG, "end - execSQL(String)");
            return execRet;
        }
    }
    
    /**
     * Creates the shared helper on first use, opens the database, and creates either table if it
     * is missing. Returns true only when the database is open and every needed table either exists
     * or was just created.
     */
    public static boolean openAlogDataBase(Context context, boolean isRead) {
        DebugLog.debugLog(TAG, "start - openAlogDataBase");
        boolean openRet = true;
        
        if(mAlogIDSQLiteHelper == null){
            mAlogIDSQLiteHelper = new AlogSQLiteOpenHelper(context);
            if(mAlogIDSQLiteHelper == null){
                DebugLog.debugLog(TAG, "end1 - openAlogDataBase");
                deleteDataBase(context);
                return false;
            }
        }
        
        // The file is created here if absent, which runs onCreate.
        openRet = mAlogIDSQLiteHelper.openDataBase(isRead);
        if(openRet){
            if(!mAlogIDSQLiteHelper.isTableExist(CHECK_TABLE_EXIST)){
                DebugLog.debugLog(TAG, TABLE_NAME + " not exist");
                openRet = mAlogIDSQLiteHelper.execSQL(CREATE_TABLE);
            }
            // The send table is only checked once the main table is available, so the returned
            // value reflects a failure of either.
            if(openRet && UtilConstants.LOG_SEND_FUNCTION){
            	if(!mAlogIDSQLiteHelper.isTableExist(CHECK_TABLE_SEND_EXIST)){
            		DebugLog.debugLog(TAG, TABLE_NAME_SEND + " not exist");
            		openRet = mAlogIDSQLiteHelper.execSQL(CREATE_TABLE_SEND);
            	}
            }
            // When a table creation fails, the handle is closed here, so callers that get false
            // have nothing to close.
            if(!openRet){
                mAlogIDSQLiteHelper.closeDataBase();
            }
        }else{
            // If the file cannot be opened at all it is deleted, so the next open starts with a
            // new file and runs onCreate.
            deleteDataBase(context);
        }
        
        DebugLog.debugLog(TAG, "end - openAlogDataBase");
        return openRet;
    }
    
    /**
     * Closes the handle but keeps the helper object for reuse by the next open.
     */
    public static void closeAlogDataBase(){
        DebugLog.debugLog(TAG, "start - closeAlogDataBase");
        if(mAlogIDSQLiteHelper != null){
            mAlogIDSQLiteHelper.closeDataBase();
        }
        DebugLog.debugLog(TAG, "end - closeAlogDataBase");
    }
    
    /**
     * Opens read-only, reads every ID of the table in the cursor's row order, then closes. Returns
     * null on bad arguments or a failed open, and an empty list for an empty table.
     */
    public static List<String> getAlogIDList(Context context, String tableName){
        DebugLog.debugLog(TAG, "start - getAlogIDList");
        
        if(context == null || tableName == null || tableName.equals("")){
        	DebugLog.debugLog(TAG, "getAlogIDList param error");
        	return null;
        }
        
        List<String> alogIDList = null;
        boolean openRet = openAlogDataBase(context, true);
        if(!openRet){
            DebugLog.debugLog(TAG, "getAlogIDList openAlogIDDataBase error");
            return alogIDList;
        }
        
        Cursor cursor = mAlogIDSQLiteHelper.getAlogCursor(null, tableName);
        if(cursor == null){
            DebugLog.debugLog(TAG, "getAlogIDList Cursor null");
            return alogIDList;
        }
        
        alogIDList = new ArrayList<String>();
        int count = cursor.getCount();
        DebugLog.debugLog(TAG, "getAlogIDList count:" + count);
        // On an empty cursor moveToFirst has no row to move to, and the loop below then runs zero
        // times.
        cursor.moveToFirst();
        for (int i = 0; i < count; i++){
            String alog = cursor.getString(COLUMN_INDEX_ALOGID);
            DebugLog.debugLog(TAG, "getAlogIDList alogID:" + alog);
            alogIDList.add(alog);
            cursor.moveToNext();
        }
        cursor.close();
        closeAlogDataBase();
        DebugLog.debugLog(TAG, "end - getAlogIDList");
        
        return alogIDList;
    }
    
    
    /**
     * Returns null for bad arguments, and otherwise the helper's cursor, which is null when no
     * database is open. The cursor is read through the shared handle, so it should be used before
     * closeAlogDataBase.
     */
    public static Cursor getAlogCursor(Context context, List<String> alogIDList, String tableName){
        DebugLog.debugLog(TAG, "start - getAlogCursor");
        
        if(context == null || tableName == null || tableName.equals("")){
        	DebugLog.debugLog(TAG, "getAlogCursor param error");
        	return null;
        }

        // uses the database already opened by the caller, which also closes it
        Cursor cursor = mAlogIDSQLiteHelper.getAlogCursor(alogIDList, tableName);
            
        DebugLog.debugLog(TAG, "end - getAlogCursor");
        
        return cursor;
    }


    /**
     * Counts rows by fetching the whole table, ID and blob, and taking the cursor's count. Returns
     * 0 both for an empty table and for any failure.
     */
    public static int getAlogIDListNum(Context context, String tableName){
        DebugLog.debugLog(TAG, "start - getAlogIDListNum");
        
        if(context == null || tableName == null || tableName.equals("")){
        	DebugLog.debugLog(TAG, "getAlogIDListNum param err");
        	return 0;
        }
        
        int alogIDListNum = 0;
        boolean openRet = openAlogDataBase(context, true);
        if(!openRet){
            DebugLog.debugLog(TAG, "getAlogIDListNum openAlogIDDataBase error");
            return alogIDListNum;
        }
        
        Cursor cursor = mAlogIDSQLiteHelper.getAlogCursor(null, tableName);
        if(cursor == null){
            DebugLog.debugLog(TAG, "getAlogIDListNum Cursor null");
            return alogIDListNum;
        }
        
        alogIDListNum = cursor.getCount();
        cursor.close();
        closeAlogDataBase();
        DebugLog.debugLog(TAG, "end - getAlogIDListNum alogIDListNum:" + alogIDListNum);
        
        return alogIDListNum;
    }
    
    /**
     * Writes one blob under its ID, replacing any earlier blob for the same ID. Empty IDs and
     * empty table names are rejected before the database is touched.
     */
    public static boolean setAlog(Context context, String alogID, byte[] alog, String tableName) {
        DebugLog.debugLog(TAG, "start - setAlog setAlog:" + alogID);
        boolean setRet = false;
        
        if(context == null || alogID == null || alogID.equals("") || alog == null || tableName == null || tableName.equals("")){
        	DebugLog.debugLog(TAG, "setAlog param error ret:" + setRet);
        	return setRet;
        }

        // Opened writable because the helper refuses read-only handles for writing.
        boolean openRet = openAlogDataBase(context, false);
        if(!openRet){
            DebugLog.debugLog(TAG, "setAlog openAlogIDDataBase error");
            return setRet;
        }
        
        setRet = mAlogIDSQLiteHelper.setAlog(alogID, alog, tableName);
        
        closeAlogDataBase();
        DebugLog.debugLog(TAG, "end - setAlog ret:" + setRet);
        
        return setRet;
    }
    
    /**
     * Deletes one ID. Returns true even when no row had that ID, and false on bad arguments, a
     * failed open or a failed delete.
     */
    public static boolean delete(Context context, String alogID, String tableName) {
        DebugLog.debugLog(TAG, "start - delete");
        boolean delRet = false;
        
        if(context == null || alogID == null || alogID.equals("") || tableName == null || tableName.equals("")){
        	DebugLog.debugLog(TAG, "delete param error ret:" + delRet);
        	return delRet;
        }
        
        boolean openRet = openAlogDataBase(context, false);
        if(!openRet){
            DebugLog.debugLog(TAG, "delete openAlogIDDataBase error");
            return delRet;
        }
        
        delRet = mAlogIDSQLiteHelper.deleteAlog(alogID, tableName);
        
        closeAlogDataBase();
        DebugLog.debugLog(TAG, "end - delete ret:" + delRet);
        
        return delRet;
    }

    
    /**
     * An empty list gets past the argument check but then fails in deleteExecute, so this returns
     * false.
     */
    public static boolean delete(Context context, List<String> alogIDList, String tableName) {
        DebugLog.debugLog(TAG, "start - delete");
        boolean delRet = false;
        
        if(context == null || alogIDList == null || tableName == null || tableName.equals("")){
        	DebugLog.debugLog(TAG, "delete param error ret:" + delRet);
        	return delRet;
        }
        
        boolean openRet = openAlogDataBase(context, false);
        if(!openRet){
            DebugLog.debugLog(TAG, "delete openAlogIDDataBase error");
            return delRet;
        }
        
        delRet = mAlogIDSQLiteHelper.deleteAlog(alogIDList, tableName);
        
        closeAlogDataBase();
        DebugLog.debugLog(TAG, "end - delete ret:" + delRet);
        
        return delRet;
    }
    
    /**
     * Deletes the row with the lowest ID in text order; it returns false for an empty table.
     */
    public static boolean deleteMostOldAlog(Context context, String tableName){
        DebugLog.debugLog(TAG, "start - deleteMostOldAlog");
        boolean delRet = false;
        
        if(context == null || tableName == null || tableName.equals("")){
        	DebugLog.debugLog(TAG, "deleteMostOldAlog param error ret:" + delRet);
        	return delRet;
        }
       
        boolean openRet = openAlogDataBase(context, false);
        if(!openRet){
            DebugLog.debugLog(TAG, "deleteMostOldAlog openAlogIDDataBase error");
            return delRet;
        }

        delRet = mAlogIDSQLiteHelper.deleteMostOldAlog(tableName);
        
        closeAlogDataBase();
        DebugLog.debugLog(TAG, "end - deleteMostOldAlog ret:" + delRet);
        return delRet;
    }
    
    /**
     * Removes the database file through Context, and the result says whether it was deleted. The
     * shared helper is kept, so the next open creates a new file.
     */
    public static boolean deleteDataBase(Context context){
        DebugLog.debugLog(TAG, "start - deleteDataBase(Context)");
        boolean ret = context.deleteDatabase(DATABASE_NAME);
        DebugLog.debugLog(TAG, "end - deleteDataBase(Context) ret = " + ret);
        return ret;
    }

}

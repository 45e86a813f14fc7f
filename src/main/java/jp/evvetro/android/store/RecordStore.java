/*
 * Static helpers for the record table behind RecordDbHelper. Each runs one RecordDao call inside
 * an anonymous DbTask and casts the run() result back. Writes use the writable database; counts
 * and loadAll use the readable one. Invalid input is rejected before any database work, and a
 * missing helper or null result maps to a fixed fallback: -1 from countByKey, 0 from count, false
 * from the delete and clear methods, null from loadAll. None of the writes uses a transaction, and
 * save reports no outcome.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.data.DbTask;
import jp.evvetro.android.data.dao.RecordDao;
import jp.evvetro.android.data.entity.RecordEntry;
import jp.evvetro.android.data.db.RecordDbHelper;
import jp.evvetro.android.db.entity.LogEntity;

public final class RecordStore
{
    /**
     * -1 marks a null context, an empty key, a missing helper or a null result, so it stays
     * distinct from a real count of 0.
     */
    public static int countByKey(final Context context, final String key)
    {
        if (context == null || TextUtils.isEmpty(key))
        {
            return -1;
        }

        Integer result = (Integer)new DbTask()
        {
            @Override
            public Object execute() throws Exception
            {
                try
                {
                    RecordDbHelper s = RecordDbHelper.getInstance(context);

                    if (s == null)
                    {
                        return null;
                    }

                    SQLiteDatabase db = s.getReadableDatabase();
                    return new RecordDao(db).countByKey(key);
                } catch (Exception e1)
                {
                    throw e1;
                }
            }
        }.run();

        if (result == null)
        {
            return -1;
        }
        else
        {
            return result;
        }
    }

    /**
     * Null for a null context or a missing helper; otherwise the list from findAll is returned
     * without further checks.
     */
    public static List<LogEntity> loadAll(final Context context)
    {
        if (context == null)
        {
            return null;
        }

        List<LogEntity> logEntities = (List<LogEntity>)new DbTask()
        {
            @Override
            public Object execute() throws Exception
            {
                try
                {
                    RecordDbHelper dbc = RecordDbHelper.getInstance(context);

                    if (dbc == null)
                    {
                        return null;
                    }

                    SQLiteDatabase db = dbc.getReadableDatabase();
                    List<LogEntity> entities = new RecordDao(db).findAll();
                    return entities;
                } catch (Exception ex)
                {
                    throw ex;
                }
            }
        }.run();
        return logEntities;
    }

    /**
     * Inserts one entry; a null context or entry is ignored, and the caller gets no signal whether
     * the helper existed or the insert ran.
     */
    public static void save(final Context context, final RecordEntry entry)
    {
        if (context == null || entry == null) return;

        new DbTask()
        {
            @Override
            public Object execute() throws Exception
            {
                try
                {
                    RecordDbHelper s = RecordDbHelper.getInstance(context);

                    if (s == null)
                    {
                        return null;
                    }

                    SQLiteDatabase db = s.getWritableDatabase();
                    new RecordDao(db).insert(entry);

                } catch (Exception ex)
                {
                    throw ex;
                }

                return null;
            }
        }.run();
    }

    /**
     * True means deleteById returned without throwing, not that a row with that id was found.
     */
    public static boolean deleteById(final Context context, final int id)
    {
        if (context == null)
        {
            return false;
        }

        Boolean result = (Boolean)new DbTask()
        {
            @Override
            public Object execute() throws Exception
            {
                try
                {
                    RecordDbHelper dbc = RecordDbHelper.getInstance(context);

                    if (dbc == null)
                    {
                        return false;
                    }

                    SQLiteDatabase db = dbc.getWritableDatabase();
                    new RecordDao(db).deleteById(id);
                    return true;
                } catch (Exception ex)
                {
                    throw ex;
                }
            }
        }.run();
        return result != null && result;
    }

    /**
     * Works like deleteById but is keyed by the long SQLite row ID instead of the int id.
     */
    public static boolean deleteByRowId(final Context context, final long rowId)
    {
        if (context == null)
        {
            return false;
        }

        Boolean result = (Boolean)new DbTask()
        {
            @Override
            public Object execute() throws Exception
            {
                try
                {
                    RecordDbHelper dbc = RecordDbHelper.getInstance(context);

                    if (dbc == null)
                    {
                        return false;
                    }

                    SQLiteDatabase db = dbc.getWritableDatabase();
                    new RecordDao(db).deleteByRowId(rowId);
                    return true;
                } catch (Exception ex)
                {
                    throw ex;
                }
            }
        }.run();
        return result != null && result;
    }

    /**
     * A null context, a missing helper or a null result all give 0, so these cases look the same
     * as an empty table.
     */
    public static int count(final Context context) throws Exception
    {
        if (context == null)
        {
            return 0;
        }

        Integer result = (Integer)new DbTask()
        {
            @Override
            public Object execute() throws Exception
            {
                try
                {
                    RecordDbHelper s = RecordDbHelper.getInstance(context);

                    if (s == null)
                    {
                        return 0;
                    }

                    SQLiteDatabase db = s.getReadableDatabase();
                    return new RecordDao(db).count();
                } catch (Exception ex)
                {
                    throw ex;
                }
            }
        }.run();

        if (result == null)
        {
            return 0;
        }
        else
        {
            return result;
        }
    }

    /**
     * A null or empty key returns false before the database is opened.
     */
    public static boolean deleteByKey(final Context context, final String key)
    {
        if (context == null || TextUtils.isEmpty(key))
        {
            return false;
        }

        Boolean result = (Boolean) new DbTask()
        {
            @Override
            public Object execute() throws Exception
            {
                try
                {
                    RecordDbHelper s = RecordDbHelper.getInstance(context);

                    if (s == null)
                        return false;

                    SQLiteDatabase db = s.getWritableDatabase();
                    // True is returned once deleteByKey completes, whatever number of rows it
                    // removed.
                    new RecordDao(db).deleteByKey(key);
                    return true;
                } catch (Exception ex)
                {
                    throw ex;
                }
            }
        }.run();

        return result != null && result;
    }

    /**
     * Empties the record table with deleteAll. A missing helper gives false, and the true return
     * follows the try block, so it is reached only when deleteAll completed.
     */
    public static boolean clear(final Context context) throws Exception {
        if (context == null)
        {
            return false;
        }

        Boolean result = (Boolean)new DbTask(){

            @Override
            public Object execute() throws Exception {
                try
                {
                    RecordDbHelper dbc = RecordDbHelper.getInstance(context);

                    if (dbc == null)
                    {
                        return false;
                    }

                    SQLiteDatabase db = dbc.getWritableDatabase();
                    new RecordDao(db).deleteAll();

                } catch (Exception ex)
                {
                    throw ex;
                }
                return true;
            }
        }.run();

        return result != null && result;
    }
}

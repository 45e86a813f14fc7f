/*
 * Static helpers that read and write beacon records and their tags in the SQLite database from
 * BeaconDbHelper. Each method wraps its work in an anonymous DbTask and casts the Object from
 * run() back to the caller's type. Every method fetches the helper afresh and returns null or
 * false when it is missing. buildBeacon ties the pieces together: it parses the identifiers,
 * creates a bare beacon to get its ID, then uses loadBeaconData for the stored name and tags.
 * saveBeacons is the only method that groups its writes in a transaction.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.beaconsession.SessionBase;
import jp.evvetro.android.data.DbTask;
import jp.evvetro.android.data.dao.BeaconDao;
import jp.evvetro.android.data.dao.BeaconTagDao;
import jp.evvetro.android.data.db.BeaconDbHelper;
import jp.evvetro.android.data.model.BeaconData;
import jp.evvetro.android.data.model.BeaconTag;

public final class BeaconStore
{
    /**
     * Returns the tags whose _beacon_tag_id column equals beaconId, or null when the helper is
     * missing; a null from run() is passed straight through, so callers must check for null.
     */
    public static List<BeaconTag> loadTags(final Context context, final String beaconId)
    {
        List<BeaconTag> result = (List<BeaconTag>)new DbTask()
        {
            @Override
            public Object execute()
            {
                try
                {
                    BeaconDbHelper beaconDbHelper = BeaconDbHelper.getInstance(context);

                    if (beaconDbHelper == null)
                    {
                        return null;
                    }

                    SQLiteDatabase beaconReadableDb = beaconDbHelper.getReadableDatabase();
                    return new BeaconTagDao(beaconReadableDb).selectByColumn("_beacon_tag_id", beaconId);
                } catch (Exception ex)
                {
                    throw ex;
                }
            }
        }.run();
        return result;
    }

    /**
     * Returns null when either number fails to parse (null, empty or non-numeric text such as
     * "abc", which Integer.valueOf rejects) or when uuid is null or empty; the numbers are parsed
     * before the uuid is checked.
     */
    public static PPiBeacon buildBeacon(Context context, String uuid, String majorStr, String minorStr)
    {
        int major;
        int minor;
        try
        {
            major = Integer.valueOf(majorStr);
            minor = Integer.valueOf(minorStr);
        } catch (Exception e)
        {
            return null;
        }
        if (TextUtils.isEmpty(uuid))
        {
            return null;
        }

        // A beacon with no name or tags is built first only to compute its ID, which
        // loadBeaconData needs to find the tags.
        PPiBeacon beacon = new PPAppleiBeacon(uuid, major, minor, null, null);

        BeaconData beaconData = loadBeaconData(context, uuid, majorStr, minorStr, beacon.getBeaconID());
        // With stored data the beacon is rebuilt, since name and tags are set only through the
        // constructor; with no row, a uuid with "1" and "2" yields the bare beacon with a null
        // name and null tags.
        if (beaconData != null)
        {
            List<PPiBeaconTag> ppiBeaconTags = SessionBase.toBeaconTags(beaconData.tags);
            beacon = new PPAppleiBeacon(uuid, major, minor, beaconData.beaconName, ppiBeaconTags);
        }
        return beacon;
    }

    /**
     * The record is found by the uuid, major and minor strings, but its tags come from the
     * separate beaconId, so the caller must pass the ID of that same beacon. Tags are loaded only
     * when a record exists; null is returned for no record or no helper.
     */
    public static BeaconData loadBeaconData(final Context context, final String uuid, final String majorStr, final String minorStr, final String beaconId)
    {
        BeaconData data = (BeaconData) new DbTask()
        {
            @Override
            public Object execute()
            {
                try
                {
                    BeaconDbHelper beaconDbHelper = BeaconDbHelper.getInstance(context);

                    if (beaconDbHelper == null)
                    {
                        return null;
                    }

                    SQLiteDatabase beaconReadableDb = beaconDbHelper.getReadableDatabase();
                    BeaconDao beaconDao = new BeaconDao(beaconReadableDb);
                    BeaconData beaconData = beaconDao.find(uuid, majorStr, minorStr);
                    if (beaconData != null)
                    {
                        beaconData.tags = new BeaconTagDao(beaconReadableDb).selectByColumn("_beacon_data_id", beaconId);
                    }

                    return beaconData;
                } catch (Exception ex)
                {
                    throw ex;
                }
            }
        }.run();

        return data;

    }

    /**
     * A missing helper gives false, and the null check on the result keeps the unboxing from
     * failing when run() yields null.
     */
    public static boolean hasBeacons(final Context context)
    {

        Boolean result = (Boolean) new DbTask()
        {
            @Override
            public Object execute()
            {
                try
                {
                    BeaconDbHelper beaconDbHelper = BeaconDbHelper.getInstance(context);

                    if (beaconDbHelper == null)
                    {
                        return false;
                    }

                    SQLiteDatabase beaconReadableDb = beaconDbHelper.getReadableDatabase();

                    BeaconDao beaconDao = new BeaconDao(beaconReadableDb);
                    return beaconDao.hasRecords();

                } catch (Exception ex)
                {
                    throw ex;
                }
            }
        }.run();

        return result != null && result;
    }

    /**
     * A null context or list returns false without opening the database; an empty list still runs
     * the transaction and returns true.
     */
    public static boolean saveBeacons(final Context context, final List<BeaconData> beacons)
    {
        if (context == null || beacons == null)
        {
            return false;
        }

        Boolean result = (Boolean) new DbTask()
        {
            @Override
            public Object execute()
            {
                SQLiteDatabase beaconWritableDb = null;

                try
                {
                    BeaconDbHelper beaconDbHelper = BeaconDbHelper.getInstance(context);

                    if (beaconDbHelper == null)
                    {
                        return false;
                    }

                    beaconWritableDb = beaconDbHelper.getWritableDatabase();
                    // Beacons and their tags are written in one transaction, so a failure on any
                    // insert leaves none of them stored.
                    beaconWritableDb.beginTransaction();

                    new BeaconDao(beaconWritableDb).insertAll(beacons);

                    for (BeaconData beaconData : beacons)
                    {
                        // Beacons whose tags are null are skipped; each beacon gets a new tag DAO
                        // on the same transaction-bound database.
                        if(beaconData.tags != null) new BeaconTagDao(beaconWritableDb).insertTags(beaconData.tags);
                    }

                    // Reached only when every insert succeeded; endTransaction in the finally
                    // block commits only if this flag was set and rolls back otherwise.
                    beaconWritableDb.setTransactionSuccessful();
                    return true;
                } catch (Exception e)
                {
                    throw e;
                } finally
                {
                    // The handle is null when the helper was missing or opening the database
                    // failed, and in those cases no transaction was begun.
                    if (beaconWritableDb != null)
                    {
                        beaconWritableDb.endTransaction();
                    }
                }
            }
        }.run();

        if (result == null)
        {
            return false;
        }

        return result;
    }

    /**
     * Deletes every beacon row through BeaconDao.deleteAll; both catch branches rethrow unchanged,
     * so SQL errors and other failures are handled the same way.
     */
    public static boolean clearBeacons(final Context context)
    {
        Boolean result = (Boolean) new DbTask()
        {
            @Override
            public Object execute()
            {
                try
                {
                    BeaconDbHelper beaconDbHelper = BeaconDbHelper.getInstance(context);

                    if (beaconDbHelper == null)
                    {
                        return false;
                    }

                    SQLiteDatabase beaconWritableDb = beaconDbHelper.getWritableDatabase();
                    new BeaconDao(beaconWritableDb).deleteAll();
                    return true;
                } catch (SQLException e1)
                {
                    throw e1;
                } catch (Exception e2)
                {
                    throw e2;
                }
            }
        }.run();
        return result != null && result;
    }

    /**
     * True means the tag delete returned without throwing, not that a row with that tagID existed.
     */
    public static boolean deleteTag(final Context context, final String tagID)
    {
        Boolean result = (Boolean) new DbTask(){
            @Override
            public Object execute() {
                try
                {
                    BeaconDbHelper beaconDbHelper = BeaconDbHelper.getInstance(context);

                    if (beaconDbHelper == null)
                    {
                        return false;
                    }

                    SQLiteDatabase beaconWritableDb = beaconDbHelper.getWritableDatabase();

                    new BeaconTagDao(beaconWritableDb).delete(tagID);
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
     * Returns every beacon record from findAll, read through the writable database; null when the
     * helper is missing or run() yields null.
     */
    public static List<BeaconData> getAllBeacons(final Context context)
    {
        List<BeaconData> result = (List<BeaconData>)new DbTask()
        {
            @Override
            public Object execute()
            {
                try
                {
                    BeaconDbHelper beaconDbHelper = BeaconDbHelper.getInstance(context);

                    if (beaconDbHelper == null)
                    {
                        return null;
                    }

                    SQLiteDatabase beaconWritableDb = beaconDbHelper.getWritableDatabase();
                    return new BeaconDao(beaconWritableDb).findAll();
                } catch (Exception ex)
                {
                    throw ex;
                }
            }
        }.run();
        return result;
    }

}

/*
 * Static helpers that read and write the local place and value tables through DatabaseHelper,
 * PlaceDao and ValueDao. Each method wraps its work in an anonymous DbTask, calls execute(), and
 * casts the returned Object back to its own result type, turning a null result into false or 0
 * where the return type is primitive. Inside run(), a null DatabaseHelper yields false, 0 or null
 * before any database is opened, and caught exceptions are rethrown unchanged. Writes use
 * getWritableDatabase and reads getReadableDatabase; only insertPlaces groups its statements in a
 * transaction.
 */
package jp.evvetro.android.store;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.data.dao.PlaceDao;
import jp.evvetro.android.data.dao.ValueDao;
import jp.evvetro.android.data.db.DatabaseHelper;
import jp.evvetro.android.data.model.PlaceRecord;
import jp.evvetro.android.db.DbTask;

public final class GeoQueries {
    /**
     * Returns false with no database work when context or records is null. In one transaction it
     * inserts all records through PlaceDao, then calls ValueDao.deleteByKey with each record's id;
     * an empty list still commits and returns true.
     */
    public static boolean insertPlaces(final Context context, final List<PlaceRecord> records) {
        if (context == null || records == null) return false;
        DbTask task = new DbTask() {
            @Override
            public final Object run() {
                SQLiteDatabase db = null;
                try {
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if (helper == null) return false;
                    db = helper.getWritableDatabase();
                    // setTransactionSuccessful is reached only if every insert and delete
                    // completed, so endTransaction in finally commits them together or rolls all
                    // of them back.
                    db.beginTransaction();
                    new PlaceDao(db).insertAll(records);
                    for (PlaceRecord record : records){
                        new ValueDao(db).deleteByKey(record.id);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    // The rethrow still passes through finally, so the transaction is rolled back
                    // before the exception leaves run().
                    throw e;
                } finally {
                    // db stays null if getWritableDatabase threw, in which case no transaction was
                    // begun.
                    if (db != null) db.endTransaction();
                }
                return true;
            }
        };
        final Boolean result = (Boolean) task.execute();
        return result != null && result;
    }

    /**
     * Empties the place table through PlaceDao.clear without a transaction; value rows are left
     * alone.
     */
    public static boolean clearPlaces(final Context context) {
        DbTask task = new DbTask() {
            @Override
            public final Object run() {
                try {
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if (helper == null) return false;
                    final SQLiteDatabase db = helper.getWritableDatabase();
                    new PlaceDao(db).clear();
                } catch (SQLException e) {
                    throw e;
                } catch (Exception e) {
                    throw e;
                }
                return true;
            }
        };
        final Boolean result = (Boolean) task.execute();
        return result != null && result;
    }

    /**
     * Null ids or context give null, and an empty list gives a new empty map without opening the
     * database. Otherwise the map comes from PlaceDao.findByIds, or is null when no helper exists.
     */
    public static HashMap<String, PlaceRecord> findPlacesByIds(final Context context, final List<String> ids) {
        if (ids == null || context == null) {
            return null;
        } else if(ids.size() == 0){
            return new HashMap<String, PlaceRecord>();
        }
        DbTask task = new DbTask() {
            @Override
            public final Object run() {
                HashMap<String, PlaceRecord> map = new HashMap<String, PlaceRecord>();
                try {
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if (helper == null) return null;
                    final SQLiteDatabase db = helper.getReadableDatabase();
                    return new PlaceDao(db).findByIds(ids);
                } catch (Exception e) {
                    throw e;
                }
            }
        };
        return (HashMap<String, PlaceRecord>) task.execute();
    }

    /**
     * Same argument and result handling as findPlacesByIds, but the lookup goes through
     * PlaceDao.findByKeys.
     */
    public static HashMap<String, PlaceRecord> findPlacesByKeys(final Context context, final List<String> keys) {
        if (keys == null || context == null) {
            return null;
        } else if(keys.size() == 0){
            return new HashMap<String, PlaceRecord>();
        }
        DbTask task = new DbTask() {
            @Override
            public final Object run() {
                final HashMap<String, PlaceRecord> map = new HashMap<String, PlaceRecord>();
                try {
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if (helper == null) return null;
                    final SQLiteDatabase db = helper.getReadableDatabase();
                    return new PlaceDao(db).findByKeys(keys);
                } catch (Exception e) {
                    throw e;
                }
            }
        };
        return (HashMap<String, PlaceRecord>) task.execute();
    }

    /**
     * Empties the ValueDao table; place rows are untouched.
     */
    public static boolean clearRecords(final Context context) {
        DbTask task = new DbTask() {
            @Override
            public final Object run() {
                try {
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if (helper == null) return false;
                    final SQLiteDatabase db = helper.getWritableDatabase();
                    new ValueDao(db).clear();
                } catch (Exception e) {
                    throw e;
                }
                return true;
            }
        };
        final Boolean result = (Boolean) task.execute();
        return result != null && result;
    }

    /**
     * Builds latitude ranges from h and longitude ranges from v, each made of a part below and a
     * part above the centre, and passes both lists to PlaceDao.countInRanges. Each list holds two
     * to four pairs, since each part adds one pair, or two when it crosses a bound.
     */
    public static long countPlacesInArea(final Context context, double lat, double lng, double h, double v) {
        // ranges that cross the coordinate bounds are split into two parts
        final List<Pair<Double, Double>> latRanges = new ArrayList<Pair<Double, Double>>();
        {
            // lat
            if (lat - h < -90.0) {
                // The overflow past -90 is folded back up: with lat -80 and h 15, lat - h is -95,
                // giving (-90, -85) for the folded part and (-90, -80) below the centre.
                latRanges.add(new Pair<Double, Double>(-90.0, -180.0 - (lat - h)));
                latRanges.add(new Pair<Double, Double>(-90.0, lat));
            } else {
                latRanges.add(new Pair<Double, Double>(lat - h, lat));
            }

            if (lat + h > 90.0) {
                // The overflow past 90 is folded back down: with lat 80 and h 15, lat + h is 95,
                // giving (80, 90) and (85, 90).
                latRanges.add(new Pair<Double, Double>(lat, 90.0));
                latRanges.add(new Pair<Double, Double>(180.0 - (lat + h), 90.0));
            } else {
                latRanges.add(new Pair<Double, Double>(lat, lat + h));
            }
        }

        final List<Pair<Double, Double>> lngRanges = new ArrayList<Pair<Double, Double>>();
        {
            // lng
            if (lng - v < -180.0) {
                // The overflow past -180 wraps to the eastern edge: with lng -175 and v 10, lng -
                // v is -185, giving (175, 180) and (-180, -175).
                lngRanges.add(new Pair<Double, Double>((lng - v) + 360.0, 180.0));
                lngRanges.add(new Pair<Double, Double>(-180.0, lng));
            } else {
                lngRanges.add(new Pair<Double, Double>(lng - v, lng));
            }

            if (lng + v > 180.0) {
                // The overflow past 180 wraps to the western edge: with lng 175 and v 10, lng + v
                // is 185, giving (-180, -175) and (175, 180).
                lngRanges.add(new Pair<Double, Double>(-180.0, (lng + v) - 360.0));
                lngRanges.add(new Pair<Double, Double>(lng, 180.0));
            } else {
                lngRanges.add(new Pair<Double, Double>(lng, lng + v));
            }
        }

        DbTask task = new DbTask() {
            @Override
            public final Object run() {
                try {
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    // Must be 0L, not 0, so the boxed value is a Long and the caller's (Long) cast
                    // succeeds.
                    if (helper == null) return 0L;
                    final SQLiteDatabase db = helper.getReadableDatabase();
                    return new PlaceDao(db).countInRanges(latRanges, lngRanges);
                } catch (Exception e) {
                    throw e;
                }
            }
        };
        final Long value = (Long) task.execute();
        return value != null ? value : 0L;
    }

    /**
     * Reports whether PlaceDao.hasRows finds any place row; a missing helper or null result reads
     * as false.
     */
    public static boolean hasEntries(final Context context) {
        DbTask task = new DbTask() {
            @Override
            public final Object run() {
                try {
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if (helper == null) return false;
                    final SQLiteDatabase db = helper.getReadableDatabase();
                    return new PlaceDao(db).hasRows();
                } catch (Exception e) {
                    throw e;
                }
            }
        };
        final Boolean isExists = (Boolean) task.execute();
        return isExists != null && isExists;
    }

    /**
     * Null key or context returns null without opening the database; otherwise it returns
     * ValueDao.getValue's result for key, or null when no helper exists.
     */
    public static String loadValue(final Context context, final String key) {
        if (key == null || context == null) return null;
        DbTask task = new DbTask() {
            @Override
            public final Object run() {
                try {
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if (helper == null) return null;
                    final SQLiteDatabase db = helper.getReadableDatabase();
                    return new ValueDao(db).getValue(key);
                } catch (Exception e) {
                    throw e;
                }
            }
        };
        return (String) task.execute();
    }

    /**
     * Total place rows from PlaceDao.count; 0 when no helper exists or execute returns null.
     */
    public static long countPlaces(final Context context) {
        DbTask task = new DbTask() {
            @Override
            public final Object run() {
                try {
                    final DatabaseHelper helper = DatabaseHelper.getInstance(context);
                    if (helper == null) return 0L;
                    final SQLiteDatabase db = helper.getReadableDatabase();
                    return new PlaceDao(db).count();
                } catch (Exception e) {
                    throw e;
                }
            }
        };
        final Long value = (Long) task.execute();
        return value != null ? value : 0L;
    }

}

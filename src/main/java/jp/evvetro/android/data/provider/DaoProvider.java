/*
 * Each getter builds a fresh store over the writable database of the helper that
 * GeofenceDbHelper.getInstance returns, so all three stores write through that helper's database.
 * A null helper yields a null store, which callers must check for.
 */
package jp.evvetro.android.data.provider;

import android.content.Context;

import jp.evvetro.android.data.dao.GeoAreaPointStore;
import jp.evvetro.android.data.dao.GeoAreaRecordStore;
import jp.evvetro.android.data.dao.GeoAreaTagStore;
import jp.evvetro.android.data.db.GeofenceDbHelper;

/**
 * Opens the geo area stores on the geofence database; null when there is no database.
 */
public final class DaoProvider
{
    public static GeoAreaPointStore getGeoAreaPointStore(Context context)
    {
        // getWritableDatabase may create or open the database on the calling thread, and it throws
        // if the database cannot be opened for writing.
        GeofenceDbHelper helper = GeofenceDbHelper.getInstance(context);
        return helper == null ? null : new GeoAreaPointStore(helper.getWritableDatabase());
    }

    public static GeoAreaRecordStore getGeoAreaRecordStore(Context context)
    {
        GeofenceDbHelper helper = GeofenceDbHelper.getInstance(context);
        return helper == null ? null : new GeoAreaRecordStore(helper.getWritableDatabase());
    }

    public static GeoAreaTagStore getGeoAreaTagStore(Context context)
    {
        GeofenceDbHelper helper = GeofenceDbHelper.getInstance(context);
        return helper == null ? null : new GeoAreaTagStore(helper.getWritableDatabase());
    }
}

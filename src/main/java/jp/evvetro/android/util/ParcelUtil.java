/*
 * Helpers that write a Parcelable into a fresh Parcel and that deep-copy a Serializable through
 * Java serialization.
 */
package jp.evvetro.android.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ParcelUtil {

    public static Parcel toParcel (Parcelable parcelable) {

        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        // Rewinding lets the caller read from the start; the caller owns the pooled Parcel and
        // must recycle it.
        parcel.setDataPosition(0);

        return parcel;
    }

    public static Object deepCopy(Serializable original) throws IOException, ClassNotFoundException {
        if (original == null) {
            return null;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        // Every object reachable from original must be Serializable, or writeObject throws
        // NotSerializableException.
        oos.writeObject(original);
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        return new ObjectInputStream(bis).readObject();
    }
}

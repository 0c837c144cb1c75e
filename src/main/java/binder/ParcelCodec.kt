/*
 * Writes binders and parcelables into a parcel for remote calls.
 */
package binder

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

/** Writes binders and parcelables. */
object ParcelCodec {
    @JvmStatic
    fun writeBinder(parcel: Parcel, binder: IBinder?) = parcel.writeStrongBinder(binder)

    @JvmStatic
    fun writeParcelable(parcel: Parcel, parcelable: Parcelable?) {
        // A reader checks this flag first: 0 means null and no body follows.
        parcel.writeInt(if (parcelable == null) 0 else 1)
        parcelable?.writeToParcel(parcel, 0)
    }
}

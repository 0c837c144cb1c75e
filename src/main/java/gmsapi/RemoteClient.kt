package gmsapi

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import tasks.TaskSource

/** The API that a remote call belongs to. */
class ApiHost

/** A remote call's arguments. */
class ApiRequest(@JvmField val args: Bundle) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(args)
}

/** A client connected to a remote service. */
class RemoteClient(@JvmField val service: RemoteService) {
    fun q(): RemoteService = service
}

/** A remote service: its [binder] and interface [descriptor]. */
class RemoteService(@JvmField val binder: IBinder, @JvmField val descriptor: String) {
    fun transact(parcel: Parcel, code: Int) {
        try {
            binder.transact(code, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }
    }
}

/** Completes [source] with the status the service calls back with. */
class CallbackStub(@JvmField val source: TaskSource, @JvmField val kind: Int) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        val status = data.readInt()
        if (status == 0) source.set(null) else source.setException(IllegalStateException("Status code $status"))
        return true
    }
}

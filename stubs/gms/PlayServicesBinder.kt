// Stand-in for the Google Play services binder, in this process.
package gms

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel

/** Reads a call and answers its callback with [status]. */
class PlayServicesBinder(@JvmField val descriptor: String, @JvmField val status: Int) : Binder() {
    @JvmField var request: Bundle? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(descriptor)
        val callback = data.readStrongBinder()
        if (data.readInt() != 0) request = data.readBundle(javaClass.classLoader)
        val answer = Parcel.obtain()
        try {
            answer.writeInt(status)
            callback.transact(1, answer, null, IBinder.FLAG_ONEWAY)
        } finally {
            answer.recycle()
        }
        return true
    }
}

package datasource

import android.net.Uri
import java.io.IOException
import java.io.InputStream
import java.net.URL

/** Opens file: and http: URIs, remembering the last. */
class UriDataSource {
    @JvmField @Volatile var lastUri: Uri? = null

    fun open(spec: DataSpec): InputStream {
        lastUri = spec.uri
        return URL(spec.uri.toString()).openStream()
    }
}

/** Where a load reads from. */
class DataSpec(@JvmField val uri: Uri)

/** Cleartext traffic to the host is not permitted. */
class CleartextBlockedException : IOException()

/** A data source failed for [reason]. */
class DataSourceError(@JvmField val reason: Int) : IOException() {
    companion object {
        const val CODE = 2008
    }
}

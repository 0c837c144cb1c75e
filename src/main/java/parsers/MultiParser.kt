package parsers

import mediautil.Platform
import java.io.InputStream

/** Parses a response; [kind] 7 reads an xs:dateTime. */
class MultiParser(@JvmField val kind: Int) : (InputStream) -> Any? {
    override fun invoke(stream: InputStream): Any? = Platform.parseXsDateTime(stream.bufferedReader().readLine() ?: "")
}

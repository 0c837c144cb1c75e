package rtsp

import androidx.camera.core.impl.p_2
import app.adapter.DelegatingAdapter

/** The RTSP headers that a builder gathered, by standard name. */
class RtspHeaderSet(builder: DelegatingAdapter) {
    @JvmField
    val headers: Map<String, List<Any?>> = (builder.delegate as p_2).T.mapValues { it.value.toList() }

    companion object {
        private val NAMES = listOf(
            "Accept", "Authorization", "Content-Length", "Content-Type", "CSeq", "Public", "Range", "RTP-Info",
            "Session", "Transport", "User-Agent"
        )

        @JvmStatic
        fun standardName(name: String): String = NAMES.firstOrNull { it.equals(name, ignoreCase = true) } ?: name
    }
}

/** A period played over RTSP. */
class RtspPeriod(@JvmField val session: String?) {
    @JvmField var prepared = false
}

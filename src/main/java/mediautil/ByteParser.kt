/*
 * Supplies media code with byte reading, logging, checks and xs:dateTime parsing. ByteParser keeps
 * a cursor over a byte array. reset sets the array and limit. Reads and skips advance the
 * position, and setPosition rejects any position outside 0 to limit. Parse problems surface as
 * ParseFailure.
 */
package mediautil

import android.os.Build
import android.util.Log
import media.ParseFailure
import java.nio.ByteBuffer
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoField

/** Reads big-endian values from [data] up to a limit. */
class ByteParser {
    @JvmField var data = ByteArray(0)
    @JvmField var position = 0
    @JvmField var limit = 0

    fun reset(data: ByteArray?, limit: Int) {
        this.data = data ?: ByteArray(0)
        this.limit = limit
        position = 0
    }

    fun setPosition(position: Int) {
        Diagnostics.checkArgument(position in 0..limit)
        this.position = position
    }

    fun bytesLeft() = limit - position

    /**
     * Uses ByteBuffer's default big-endian order, then advances by 4; for example, bytes 00 00 01
     * 02 read as 258.
     */
    fun readInt(): Int = ByteBuffer.wrap(data).getInt(position).also { position += 4 }

    /**
     * Goes through setPosition, so a skip that lands past limit or below zero throws
     * IllegalArgumentException.
     */
    fun skipBytes(count: Int) = setPosition(position + count)
}

/** Takes one value. */
fun interface Receiver {
    fun accept(value: Any?)
}

/** Logging and checks of media code. */
object Diagnostics {
    @JvmStatic
    fun logError(tag: String, message: String, t: Throwable?) {
        Log.e(tag, message, t)
    }

    @JvmStatic
    fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
    }

    @JvmStatic
    fun checkArgument(condition: Boolean) = require(condition)

    @JvmStatic
    fun checkCondition(message: String, condition: Boolean) {
        if (!condition) throw ParseFailure(message)
    }
}

/** Facts of the platform, and parsing of its values. */
object Platform {
    @JvmField
    val SDK_INT = Build.VERSION.SDK_INT

    /**
     * Accepts an ISO local date-time with an optional offset written as +HH:MM, +HHMM or Z; a
     * missing offset defaults to zero.
     */
    private val XS_DATE_TIME = DateTimeFormatterBuilder().parseCaseInsensitive()
        .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
        .optionalStart().appendOffset("+HHMM", "Z").optionalEnd().parseDefaulting(ChronoField.OFFSET_SECONDS, 0)
        .toFormatter()

    @JvmStatic
    fun areEqual(a: Any?, b: Any?) = a == b

    /** An xs:dateTime in ms since the epoch; no zone means UTC. */
    @JvmStatic
    fun parseXsDateTime(value: String): Long = try {
        // Trims the text first; for example, 1970-01-01T00:00:01+01:00 gives -3599000.
        OffsetDateTime.parse(value.trim(), XS_DATE_TIME).toInstant().toEpochMilli()
    } catch (e: DateTimeParseException) {
        throw ParseFailure("Invalid date/time format: $value")
    }
}

package collect

/** Header names mapped to their values. */
class MultimapStore : LinkedHashMap<String, MutableCollection<Any?>>()

/** Checks of map entries. */
object EntryChecks {
    @JvmStatic
    fun checkEntry(key: Any?, value: Any?) {
        if (key == null) throw NullPointerException("null key in entry")
        if (value == null) throw NullPointerException("null value in entry: $key=null")
    }
}

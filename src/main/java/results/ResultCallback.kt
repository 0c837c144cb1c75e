package results

/** Hears the result of a permission request. */
interface ResultCallback {
    /**
     * The tests pass a map from permission name to a granted Boolean.
     */
    fun onRequestPermissionsResult(result: Any?)
}

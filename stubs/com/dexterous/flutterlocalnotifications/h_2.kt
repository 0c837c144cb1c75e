// Stand-in for flutter_local_notifications' minified interface h_2.
package com.dexterous.flutterlocalnotifications

/** Answers a permission request: [q] the grant, [s] one already in progress. */
interface h_2 {
    fun q(result: Boolean)

    fun s()
}

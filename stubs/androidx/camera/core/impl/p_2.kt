// Stand-in for minified classes p_2 (gathers headers) and t_2 (a result value).
package androidx.camera.core.impl

import collect.MultimapStore

/** Gathers headers in [T]. */
class p_2(@JvmField val kind: Int) {
    @JvmField val T = MultimapStore()
}

/** A result value. */
class t_2

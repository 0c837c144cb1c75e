// Stand-in for a minified FragmentManager (Q_2), its permission requests (L_2) and fragments.
package androidx.fragment.app

/** A fragment manager: [E] pending permission requests, [c] its fragments. */
class Q_2 {
    @JvmField val E = java.util.ArrayDeque<L_2>()
    @JvmField val c = FragmentStore()
}

/** A permission request: [S] the fragment's who, [T] its request code. */
class L_2(@JvmField val S: String, @JvmField val T: Int)

/** The fragments of a manager, by who. */
class FragmentStore {
    @JvmField val active = HashMap<String, Fragment>()

    fun E(who: String): Fragment? = active[who]
}

/** A fragment; [z] hears its permission result. */
open class Fragment {
    open fun z(requestCode: Int, permissions: Array<String>, grantResults: IntArray) = Unit
}

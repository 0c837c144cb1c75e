package recycler

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

/** Gives the bounds of a list's children. */
interface BoundsCallback {
    fun getScrollRange(): Int

    fun getChildLeft(view: View?): Int

    fun getChildRight(view: View?): Int

    fun getChildAt(index: Int): View?

    fun getChildCount(): Int
}

/** Lays out the children of its list [parent]. */
class ListLayoutManager(@JvmField val parent: ViewGroup) {
    val width: Int get() = parent.width

    fun getPaddingLeft() = parent.paddingLeft

    fun getPaddingRight() = parent.paddingRight

    fun getChildAt(index: Int): View? = parent.getChildAt(index)
}

/** A list child's margins and the insets its decorations add. */
class ItemLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField val decorInsets = Rect()
}

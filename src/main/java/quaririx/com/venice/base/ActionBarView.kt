/*
 * Gives screens one object to show, hide and fill the three parts of the activity's bar. The slots
 * are looked up once in the constructor, so bar must already contain flLeft, tvCenterText and
 * flRight.
 */
package quaririx.com.venice.base

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import quaririx.com.venice.R

/**
 * The activity's own bar (R.id.appbar): a left slot, a centre text and a right slot.
 */
class ActionBarView(private val bar: View) {

    private val left: ViewGroup = bar.findViewById(R.id.flLeft)
    private val center: TextView = bar.findViewById(R.id.tvCenterText)
    private val right: ViewGroup = bar.findViewById(R.id.flRight)

    fun showActionBar(show: Boolean) = bar.setVisible(show)

    fun showLeftButton(show: Boolean) = left.setVisible(show)

    fun showCenterText(show: Boolean) = center.setVisible(show)

    fun showRightButton(show: Boolean) = right.setVisible(show)

    fun setupLeftButton(view: View) = left.setOnly(view)

    fun setupRightButton(view: View) = right.setOnly(view)

    fun setupCenterText(text: String) {
        center.text = text
    }

    private fun View.setVisible(show: Boolean) {
        // GONE rather than INVISIBLE, so a hidden part gives up its space.
        visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun ViewGroup.setOnly(view: View) {
        // Emptied first, so each setup call swaps the slot's button instead of stacking another
        // one.
        removeAllViews()
        addView(view)
    }
}

package us.dralemex.caregiver.reference

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import us.dralemex.caregiver.AppRun
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.DayActivity

/** Taps for the reference screens: Dashboard tiles and texts on screen. */
abstract class ScreenRun : AppRun() {
    /** Signs in and lets the Dashboard's first sync finish, so its download cannot land later. */
    protected fun settledDashboard(): DayActivity =
        signIn<DayActivity>().also { day -> waitFor("the Dashboard's sync") { !day.syncing } }

    /** Taps the Dashboard tile [label] and opens the screen it starts. */
    protected fun <T : Activity> tile(day: DayActivity, label: String): T {
        val grid = day.findViewById<GridLayout>(R.id.dayActionGrid)
        (0 until grid.childCount).map(grid::getChildAt).single { it.contentDescription == label }.performClick()
        return follow<T>(day).also { idle() }
    }

    /** Taps the view showing exactly [text] (or its nearest tappable parent); [index] picks among equals. */
    protected fun tap(activity: Activity, text: String, index: Int = 0) = tap(activity.window.decorView, text, index)

    protected fun tap(root: View, text: String, index: Int = 0) {
        var v: View? = views(root).filter { it is TextView && it.isShown && it.text.toString() == text }
            .getOrNull(index) ?: error("no \"$text\" on screen: ${texts(root)}")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        checkNotNull(v) { "\"$text\" is not tappable" }.performClick()
        idle()
    }

    protected fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}

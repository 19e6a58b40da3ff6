/*
 * Opens Settings the way a caregiver would: the header's overflow menu first, then its Settings
 * item, then follow() to take the started activity. text() and tap() read and click views by id.
 */
package us.dralemex.caregiver.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import us.dralemex.caregiver.AppRun
import us.dralemex.caregiver.R
import us.dralemex.caregiver.ui.DayActivity
import us.dralemex.caregiver.ui.SettingsActivity

/** Reaching Settings from the Dashboard. */
abstract class SettingsRun : AppRun() {
    /** Taps ⋮ → Settings on the Dashboard (signing in first unless given one). */
    protected fun settings(day: DayActivity = signIn()): SettingsActivity {
        day.findViewById<View>(R.id.headerMenu).performClick()
        idle()
        // The popup's content is either the ListView itself or a container whose first child is
        // the list, and both shapes are handled.
        val list = shadowOf(app).latestPopupWindow.contentView.let { it as? ListView ?: (it as ViewGroup).getChildAt(0) as ListView }
        val at = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Settings" }
        // performItemClick needs the row view, its position and its id; getView builds the row, so
        // the listener receives the same arguments a real tap would give it.
        list.performItemClick(list.adapter.getView(at, null, list), at, list.adapter.getItemId(at))
        // follow's type parameter is inferred from the SettingsActivity return type.
        return follow(day)
    }

    protected fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    protected fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
}

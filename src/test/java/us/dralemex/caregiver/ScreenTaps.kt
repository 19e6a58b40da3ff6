package us.dralemex.caregiver

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import us.dralemex.caregiver.stubs.OfficeServer

/** Taps a person makes beyond the plain views of AppRun: dialogs, popup menus, a restarted office. */
abstract class ScreenTaps : AppRun() {
    protected fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    protected fun tap(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    /** The dialog shown last, which must still be up. */
    protected fun dialog(): AlertDialog = (ShadowDialog.getLatestDialog() as AlertDialog).also { assertTrue(it.isShowing) }

    protected fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    protected fun tapDialog(button: Int = DialogInterface.BUTTON_POSITIVE) { dialog().getButton(button).performClick(); idle() }

    protected fun waitForStart(from: Activity) =
        waitFor("${from.javaClass.simpleName} to open a screen") { shadowOf(from).peekNextStartedActivity() != null }

    /** Picks [title] in the popup menu on screen, as a finger on its row would. */
    protected fun tapPopupItem(title: String) {
        val roots = ReflectionHelpers.getField<List<View>>(WindowManagerGlobal.getInstance(), "mViews")
        val list = roots.asReversed().firstNotNullOf { views(it).filterIsInstance<ListView>().firstOrNull() }
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        list.performItemClick(list.getChildAt(i), i, list.adapter.getItemId(i))
        idle()
    }

    protected fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /** Stops the office and returns a way to start it again at the same address, trusted as before. */
    protected fun officeDown(): () -> Unit {
        val office = server
        val port = office.port
        office.stop()
        return { server = OfficeServer(port, certificate = office.certificate).start() }
    }
}

/*
 * Robolectric tests of the task checklist reached from a visit. The first checks that ticks and
 * unticks reach the fake office and move the banner's count. It then adds a SQLite trigger so the
 * next outbox insert fails and the box must revert. The second holds CaptureIdentity.lock on a
 * background thread, as a sync pass would, to check that a tick is not stuck behind that pass's
 * database read.
 */
package us.dralemex.caregiver.visit

import android.app.Activity
import android.os.CancellationSignal
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.CareConnectDb
import us.dralemex.caregiver.location.CaptureIdentity
import us.dralemex.caregiver.ui.TasksActivity

class TasksTest : VisitRun() {
    private fun box(screen: Activity, name: String): CheckBox {
        fun all(v: View): List<View> = if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } + v else listOf(v)
        // Matches by prefix because a label can carry a suffix such as "required".
        return all(screen.findViewById(R.id.tList)).filterIsInstance<CheckBox>().single { it.text.startsWith(name) }
    }

    private fun banner(screen: Activity) = screen.findViewById<TextView>(R.id.tBanner).text.toString()

    private fun sent(name: String) = server.events.filter { it.optString("action") == "task_update" && it.optString("task_name") == name }

    /** Job 5: ticks and unticks are saved and sent, the banner counts required tasks, a failed save reverts the box. */
    @Test fun tickingSavesTaskUpdatesAndAFailedSaveRevertsTheBox() {
        val visit = openVisit()
        tap(visit, R.id.vTasks)
        val tasks = keep<TasksActivity>(visit)
        waitFor("the task list") { banner(tasks).startsWith("0 of 4 done.") }
        assertTrue(banner(tasks), "2 required task(s) still to do." in banner(tasks))
        assertTrue(box(tasks, "Medication reminder").text.endsWith("required"))

        box(tasks, "Medication reminder").performClick()
        waitFor("the tick at the office") { sent("Medication reminder").isNotEmpty() }
        assertTrue(sent("Medication reminder").single().getBoolean("is_completed"))
        assertEquals(11, sent("Medication reminder").single().getInt("task_id"))
        waitFor("the count") { banner(tasks).startsWith("1 of 4 done.  1 required task(s) still to do.") }

        box(tasks, "Take out recycling").performClick()
        waitFor("the second tick") { sent("Take out recycling").isNotEmpty() }
        box(tasks, "Take out recycling").performClick()
        waitFor("the untick at the office") { sent("Take out recycling").size == 2 }
        assertFalse(sent("Take out recycling")[1].getBoolean("is_completed"))
        // Tick and untick are two separate events, and the untick is the second of them.
        assertTrue(sent("Take out recycling")[1].isNull("task_id"))
        waitFor("the count back") { banner(tasks).startsWith("1 of 4 done.") }

        // The phone's storage refuses the next write.
        CareConnectDb.get(app).writableDatabase.execSQL("CREATE TRIGGER full BEFORE INSERT ON outbox BEGIN SELECT RAISE(FAIL, 'disk full'); END")
        val breakfast = box(tasks, "Prepare breakfast")
        breakfast.performClick()
        // Waits until the box is unchecked and enabled again, which shows the failed save was
        // undone.
        waitFor("the box to revert") { !breakfast.isChecked && breakfast.isEnabled }
        assertTrue(toasts().toString(), toasts().any { "could not save that" in it })
        assertTrue(banner(tasks).startsWith("1 of 4 done."))
        // Nothing was sent for the failed save.
        assertTrue(sent("Prepare breakfast").isEmpty())
    }

    /** A tick saved while a sync pass holds the capture lock and reads the database is saved and sent, not frozen. */
    @Test fun aTickWhileASyncPassHoldsTheCaptureLockIsSavedAndSent() {
        val visit = openVisit()
        tap(visit, R.id.vTasks)
        val tasks = keep<TasksActivity>(visit)
        waitFor("the task list") { banner(tasks).startsWith("0 of 4 done.") }
        // As the sync pass's GpsRepository.activeVisits: it holds the lock and, once the tick's save
        // waits for the lock, reads meta.
        val held = CountDownLatch(1)
        // Lets the main thread abort the pass's read if that read blocks.
        val giveUp = CancellationSignal()
        // A daemon thread, so a stuck pass cannot keep the JVM alive.
        val pass = thread(isDaemon = true) {
            synchronized(CaptureIdentity.lock) {
                // Releases the main thread only once the lock is held, so the tick below happens
                // under it.
                held.countDown()
                val until = System.currentTimeMillis() + 5_000
                // Polls every 10 ms, for up to 5 s, for a thread blocked in enqueueTaskUpdate,
                // meaning the tick's save is waiting on the lock; after 5 s it reads anyway.
                while (System.currentTimeMillis() < until && Thread.getAllStackTraces().none { (t, frames) -> t.state == Thread.State.BLOCKED && frames.any { it.methodName == "enqueueTaskUpdate" } }) Thread.sleep(10)
                // runCatching swallows the exception a cancelled read throws.
                runCatching { CareConnectDb.get(app).readableDatabase.rawQuery("SELECT v FROM meta", null, giveUp).close() }
            }
        }
        held.await()
        box(tasks, "Medication reminder").performClick()
        // If the thread is still alive after 10 s, its read is waiting on the tick's transaction
        // while the tick waits for the lock.
        pass.join(10_000)
        // Recorded before cancelling, so the assertion reflects the state at the deadline.
        val frozen = pass.isAlive
        // A read still waiting gives up, so the lock is released and the run goes on.
        giveUp.cancel()
        pass.join()
        assertFalse("the pass's read waited for the tick's transaction", frozen)
        waitFor("the tick at the office") { sent("Medication reminder").isNotEmpty() }
        waitFor("the count") { banner(tasks).startsWith("1 of 4 done.") }
    }
}

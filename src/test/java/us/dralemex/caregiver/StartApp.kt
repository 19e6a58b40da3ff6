package us.dralemex.caregiver

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): opens the app from the manifest's launcher as a phone does, with
 * the office stand-in answering on office.example, prints the texts on screen and saves a PNG of
 * it. With -Dstart.user and -Dstart.password it signs in and shows the Dashboard instead.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppRun() {
    override val officePort = Integer.getInteger("start.port", 443)

    @Test fun start() {
        val login = launch()
        val user = System.getProperty("start.user")
        val shown: Activity = if (user == null) login else {
            typeSignIn(login, user, System.getProperty("start.password", ""))
            runCatching { waitFor("the Dashboard", 30) { org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null } }
            if (org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() == null) login
            else follow<Activity>(login).also { waitFor("the schedule", 10) { true }; Thread.sleep(1500); idle() }
        }
        println("== ${shown.javaClass.simpleName} (office stand-in at ${server.baseUrl}; users: maria / Care2026!)")
        texts(shown).forEach { println("  $it") }
        val root = shown.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/start.png")
    }
}

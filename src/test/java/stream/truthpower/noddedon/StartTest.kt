/*
 * Checks that a first launch with no account shows the welcome screen, and writes a screenshot of
 * it to target/screenshot.png. Also checks that a test-phase label appears when the nav host is
 * built with no start destination.
 */
package stream.truthpower.noddedon

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.compose.setContent
import java.io.File
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun newUserStartsOnWelcome() {
        launch()
        see("Members only social club")
        // The README's run command: a screenshot of the first screen.
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size. createBitmap throws if either side
            // is zero.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun noBackendShowsWelcomeWithTheTestPhaseBanner() {
        launch()
        // The content is swapped for a nav host with a null start destination and a phase label,
        // and the welcome screen still appears.
        scenario.onActivity { it.setContent { NoddedOnNavHost(startDestination = null, testPhase = "Beta 2") } }
        see("Beta 2")
        see("Members only social club")
    }
}

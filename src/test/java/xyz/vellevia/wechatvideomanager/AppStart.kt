package xyz.vellevia.wechatvideomanager

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, left out of the normal test run:
 * `mvn test -Dtest=AppStart -Dfolder=<folder> [-Dscreenshot=<png>]` runs the app on <folder> as the
 * phone's shared storage, prints the rows of the list and saves a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val folder = File(requireNotNull(System.getProperty("folder")) { "name the storage folder: -Dfolder=<folder>" })
        AppDriver.useStorage(folder.absoluteFile)
        val activity = AppDriver.startMain().get()
        if (AppDriver.listShown(activity)) {
            AppDriver.rows(AppDriver.list(activity)).forEach { println(it) }
        } else {
            println(AppDriver.tipText(activity))
        }
        val out = File(System.getProperty("screenshot") ?: "target/screenshot.png").absoluteFile
        AppDriver.screenshot(activity.window.decorView, out)
        println("screenshot: $out")
    }
}

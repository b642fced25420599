package xyz.vellevia.wechatvideomanager

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.vellevia.wechatvideomanager.AppDriver.androidDataVideoDir
import xyz.vellevia.wechatvideomanager.AppDriver.tencentVideoDir
import xyz.vellevia.wechatvideomanager.AppDriver.video

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val storage: File get() = folder.root

    @Test
    fun startListsTheVideosOfBothRootsNewestFirst() {
        video(tencentVideoDir(storage), "a.mp4", 1000, 1_000_000_000_000)
        video(tencentVideoDir(storage), "b.mp4", 2000, 1_300_000_000_000)
        video(androidDataVideoDir(storage), "c.mp4", 3000, 1_200_000_000_000)
        AppDriver.useStorage(storage)

        val activity = AppDriver.startMain().get()

        val names = AppDriver.rows(AppDriver.list(activity)).map { it.substringBefore("  ") }
        assertEquals(listOf("b.mp4", "c.mp4", "a.mp4"), names)
    }
}

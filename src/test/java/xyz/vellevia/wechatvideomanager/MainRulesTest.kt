/*
 * Checks MainRepo directly, without a screen. Each test writes files under a temporary folder and
 * points the app's storage at it with AppDriver.useStorage. It then calls the suspend
 * getVideoFileList and compares the returned names, in order. The stored key_file_list_order is
 * read again on each call, so changing it between calls changes the result.
 */
package xyz.vellevia.wechatvideomanager

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.vellevia.wechatvideomanager.AppDriver.tencentVideoDir
import xyz.vellevia.wechatvideomanager.AppDriver.video
import xyz.vellevia.wechatvideomanager.repos.MainRepo
import xyz.vellevia.wechatvideomanager.utils.SharePreferenceUtils

/**
 * The rules the list rests on: which files MainRepo finds, and the orders it sorts them in.
 */
@RunWith(RobolectricTestRunner::class)
class MainRulesTest {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * runBlocking waits for the suspend load on the test thread; mapping to names keeps the repo's
     * order, so the asserts check the sort as well as the contents.
     */
    private fun names() = runBlocking { MainRepo().getVideoFileList() }.map { it.name }

    @Test
    fun onlyMp4FilesInTheVideoFolderOfLongNamedFoldersAreFound() {
        val storage = folder.root
        video(tencentVideoDir(storage), "a.mp4", 10, 1000)
        video(tencentVideoDir(storage), "b.MP4", 10, 1000)
        video(tencentVideoDir(storage), "c.b.mp4", 10, 1000)
        video(tencentVideoDir(storage), "d.jpg", 10, 1000)
        video(tencentVideoDir(storage, "x".repeat(30)), "short.mp4", 10, 1000)
        video(File(storage, "Tencent/MicroMsg/" + "y".repeat(31) + "/videos"), "other.mp4", 10, 1000)
        AppDriver.useStorage(storage)

        // Each other file differs from a.mp4 in one way: an upper-case extension, a second dot, a
        // .jpg extension, a 30-character folder given to tencentVideoDir, or a folder named
        // videos. None of them is expected.
        assertEquals(listOf("a.mp4"), names())
    }

    @Test
    fun theStoredOrderSortsTheListAndAnUnknownOneEmptiesIt() {
        val storage = folder.root
        video(tencentVideoDir(storage), "old.mp4", 200, 1_000_000)
        video(tencentVideoDir(storage), "new.mp4", 100, 3_000_000)
        video(tencentVideoDir(storage), "mid.mp4", 300, 2_000_000)
        AppDriver.useStorage(storage)

        // With old (200 bytes, oldest), new (100 bytes, newest) and mid (300 bytes): 0 sorts by
        // time ascending, 1 by time descending, 2 by size ascending (100, 200, 300) and 3 by size
        // descending. An unknown order, 7 here, gives an empty list rather than an error.
        val expected = mapOf(
            0 to listOf("old.mp4", "mid.mp4", "new.mp4"),
            1 to listOf("new.mp4", "mid.mp4", "old.mp4"),
            2 to listOf("new.mp4", "old.mp4", "mid.mp4"),
            3 to listOf("mid.mp4", "old.mp4", "new.mp4"),
            7 to emptyList())
        expected.forEach { (order, names) ->
            SharePreferenceUtils.put("key_file_list_order", order)
            // The message names the order that failed, since every case runs in the same test.
            assertEquals("order $order", names, names())
        }
    }
}

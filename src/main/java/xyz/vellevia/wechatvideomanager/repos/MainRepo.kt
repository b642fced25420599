/*
 * Scans two fixed roots under external storage for .mp4 files and returns them in a saved order.
 * getVideos keeps subfolders of each root whose names exceed 30 characters, and getVideoDirs
 * gathers the .mp4 files in their folder named video. getVideoFileList runs this scan on the IO
 * dispatcher, sorts with one of four comparators, then removes duplicates.
 */
package xyz.vellevia.wechatvideomanager.repos

import android.os.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.vellevia.wechatvideomanager.utils.SharePreferenceUtils
import java.io.File
import java.util.Comparator

/**
 * Collects video files under the roots in paths and returns them sorted by the saved order.
 */
class MainRepo {

    private val paths = mutableListOf<String>()

    init {
        // Each root ends with a separator, which getVideoDirs relies on when it appends child
        // names to basePath.
        paths.add(Environment.getExternalStorageDirectory().path + File.separator + "Android" +
                File.separator + "data" + File.separator + "com.tencent.mm" + File.separator + "MicroMsg" +
                File.separator)
        paths.add(Environment.getExternalStorageDirectory().path + File.separator + "Tencent" +
                File.separator + "MicroMsg" + File.separator)
    }


    suspend fun getVideoFileList(): MutableList<File> {
        return withContext(Dispatchers.IO) {
            var files: MutableList<File>? = getVideos()
            // A scan that finds nothing returns an empty list without reading the saved order.
            return@withContext if (files.isNullOrEmpty()) {
                mutableListOf()
            } else {
                // Values 0 to 3 pick oldest first, newest first, smallest first and largest first,
                // with 1 used when nothing is saved; any other value yields an empty list.
                val order: Int? = SharePreferenceUtils.get("key_file_list_order", 1)
                val resultList: List<File>
                when (order) {
                    0 -> {
                        resultList = files.sortedWith(ModifiedAscComparator())
                    }
                    1 -> {
                        resultList = files.sortedWith(ModifiedDescComparator())
                    }
                    2 -> {
                        resultList = files.sortedWith(SizeAscComparator())
                    }
                    3 -> {
                        resultList = files.sortedWith(SizeDescComparator())
                    }
                    else -> {
                        resultList = mutableListOf()
                    }
                }
                // distinct keeps each file's first occurrence, so the sorted order stays intact
                // when the same path appears twice.
                resultList.distinct().toMutableList()
            }
        }
    }

    private fun getVideos(): MutableList<File> {
        val videos = mutableListOf<File>()
        paths.forEach {
            val file = File(it)
            // A missing root is skipped, and so is one whose list call returns null on an I/O
            // error.
            if (file.exists() && file.isDirectory) {
                val firstDirs: Array<String>? = file.list(LongNameFilter)
                if (firstDirs != null) {
                    val filteredDirs: MutableList<File> = getVideoDirs(it, firstDirs)
                    if (!filteredDirs.isEmpty()) {
                        videos.addAll(filteredDirs)
                    }
                }
            }
        }
        return videos
    }

    private fun getVideoDirs(basePath: String, firstDirs: Array<String>): MutableList<File> {
        val videoFiles = mutableListOf<File>()
        firstDirs.forEach {
            // list gives null for a plain file, which holds no videos
            val videoDirPathList = File(basePath + it).list(VideoDirFilter) ?: return@forEach
            // Only the first entry named video is used, and its .mp4 names are sorted
            // lexicographically before the File objects are built.
            if (!videoDirPathList.isEmpty()) {
                val videoNameList = File(basePath + it + File.separator + videoDirPathList[0]).list(
                        Mp4FileFilter) ?: return@forEach
                videoNameList.sort()
                videoNameList.forEach { videoName ->
                    videoFiles.add(File(basePath + it + File.separator + videoDirPathList[0] +
                            File.separator + videoName))
                }
            }
        }
        return videoFiles
    }

    object LongNameFilter : java.io.FilenameFilter {
        override fun accept(dir: File?, name: String?): Boolean {
            // A 31-character name passes and a 30-character one does not.
            return name!!.length > 30
        }
    }

    object VideoDirFilter : java.io.FilenameFilter {
        override fun accept(dir: File?, name: String?): Boolean {
            return name == "video"
        }
    }

    object Mp4FileFilter : java.io.FilenameFilter {
        override fun accept(dir: File?, name: String?): Boolean {
            // Everything after the first dot must equal mp4 exactly: clip.mp4 passes, but
            // clip.v2.mp4 and clip.MP4 fail. With no dot, index is -1 and the whole name is
            // compared.
            val index = name!!.indexOf(".")
            val realName = name.substring(index + 1, name.length)
            return realName.equals("mp4")
        }
    }

    class ModifiedAscComparator : Comparator<File?> {
        override fun compare(p1: File?, p2: File?): Int {
            // compareValues orders the Long timestamps ascending; the Desc comparators swap p1 and
            // p2 to reverse it.
            return compareValues(p1!!.lastModified(), p2!!.lastModified())
        }
    }

    class SizeAscComparator : Comparator<File?> {
        override fun compare(p1: File?, p2: File?): Int {
            return compareValues(p1!!.length(), p2!!.length())
        }
    }

    class ModifiedDescComparator : Comparator<File?> {
        override fun compare(p1: File?, p2: File?): Int {
            return compareValues(p2!!.lastModified(), p1!!.lastModified())
        }
    }

    class SizeDescComparator : Comparator<File?> {
        override fun compare(p1: File?, p2: File?): Int {
            // Swapping the arguments puts the largest file first.
            return compareValues(p2!!.length(), p1!!.length())
        }
    }

}

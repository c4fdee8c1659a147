/*
 * Resolves the call screens' picture folders under StorageUtils' image and cache directories and
 * creates each folder on first use. It also turns a path into a file url.
 */
package app.call.common.util

import app.download.StorageUtils
import java.io.File

/**
 * Where the call screens keep their pictures: the cropped call backgrounds and each user's
 * compressed setting images.
 */
object FileManager {

    fun isFileExists(path: String?): Boolean = !path.isNullOrEmpty() && File(path).exists()

    /** The path as a file:// url Glide and the call screens load. */
    fun getFileUrl(path: String?): String = StorageUtils.toFileUri(path)

    /**
     * One folder per user: user 42 gets setting/42 under the image directory.
     */
    fun getSettingImageFolder(userId: Int): File = folder(File(StorageUtils.getImageDir(), "setting"), userId.toString())

    fun callBackgroundDir(): File = folder(StorageUtils.getCacheDir(), "call_background")

    /**
     * Returns the folder whether it already existed or has just been made.
     */
    private fun folder(parent: File, name: String): File {
        val dir = File(parent, name)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }
}

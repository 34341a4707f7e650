/*
 * Stateless helpers for a picked image: content md5, name extension, existence, side ratio and
 * byte size.
 */
package g.optional.mediaupload

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.security.MessageDigest

/** File helpers. */
object n {

    /** The md5 of the content, in hex. */
    fun a(context: Context, uri: Uri): String? = context.contentResolver.openInputStream(uri)?.use { input ->
        MessageDigest.getInstance("MD5").digest(input.readBytes()).joinToString("") { "%02x".format(it) }
    }

    /** The extension of the file's name, "" if it has none. */
    fun a(path: String) = File(path).name.substringAfterLast('.', "")

    /**
     * False for directories and for missing paths alike.
     */
    fun c(path: String) = File(path).isFile

    /** The image's long side over its short side. */
    fun d(path: String): Double {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // The bounds-only decode reads the header and no pixels. For example, 40×30 and 30×40 both
        // give 40/30 ≈ 1.33.
        BitmapFactory.decodeFile(path, options)
        return maxOf(options.outWidth, options.outHeight).toDouble() / minOf(options.outWidth, options.outHeight)
    }

    /**
     * File.length gives 0 for a missing file.
     */
    fun a(file: File) = file.length()
}

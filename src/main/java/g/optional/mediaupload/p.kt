/*
 * Every failure reported here goes under one fixed monitor key, whatever its code.
 */
package g.optional.mediaupload

import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import timber.log.Timber

/** Reports a failed call: its code to the core's monitor, its message to the log. */
object p {
    fun a(code: Int, message: String) {
        Timber.tag(MediaUploadService.TAG).w(message)
        // InitTest expects code 7 to show up under this key.
        o.a("gsdk_mediaupload_status_all", code)
    }
}

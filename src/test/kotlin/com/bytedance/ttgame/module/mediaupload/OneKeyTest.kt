/*
 * Covers oneKeyUploadGameImage, which picks an image as accessLocalImage does and then uploads the
 * picked file under image_token. Crop is always off here. Its permission proxy asks with request
 * code 601 rather than 600.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OneKeyTest : MediaTest() {

    private fun oneKey(sourceType: Int, vararg entries: Pair<String, String>) =
            service.oneKeyUploadGameImage(activity, sourceType, false, mutableMapOf(*entries), callback)

    @Test
    fun picksThenUploads() {
        deny(READ_EXTERNAL_STORAGE)
        // Storage is denied first, so the call stops at the proxy until that is answered.
        oneKey(MediaUploadService.PHOTO_ALBUM, "image_token" to "T-one-key")
        grant(READ_EXTERNAL_STORAGE)
        answerPermissions(601, PERMISSION_GRANTED)

        // A file uri works as a pick, just as a content uri does.
        val picked = Uri.fromFile(File(png()))
        answer(openMedia(), Activity.RESULT_OK, Intent().setData(picked))

        val result = awaitResult<UploadImageResult>()
        // Expects code 0, an empty message, a passed review, and an empty url and image id. The
        // path is whatever file the page copied to.
        assertEquals(UploadImageResult(0, "", true, result.path, "", ""), result)
        // The store holds exactly the picked bytes, under the key the token maps to.
        assertEquals(File(picked.path!!).readBytes().toList(), server.store[server.tokens["T-one-key"]]!!.toList())
        // One start event per upload.
        assertEquals(1, events("upload_pic_start").size)
    }

    @Test
    fun refusalsAndBadCallsFail() {
        deny(CAMERA)
        oneKey(MediaUploadService.CAMERA, "image_token" to "T")
        // Denying the second asked permission yields the camera message.
        answerPermissions(601, PERMISSION_GRANTED, PERMISSION_DENIED)
        assertError(13, R.string.gsdk_mediaupload_camera_permission_deny_error)

        callback.result = null
        oneKey(MediaUploadService.PHOTO_ALBUM, "image_token" to "T")
        answer(openMedia(), Activity.RESULT_CANCELED)
        assertError(14, R.string.gsdk_mediaupload_media_access_cancel)
        // Drops intents left over from earlier calls, so the null check below sees only new ones.
        shadowOf(activity).clearNextStartedActivities()

        for ((code, call) in listOf<Pair<Int, () -> Unit>>(
                7 to { oneKey(MediaUploadService.PHOTO_ALBUM) },
                7 to { oneKey(3, "image_token" to "T") },
                8 to { GameSdkConfig.signIn(null); oneKey(MediaUploadService.PHOTO_ALBUM, "image_token" to "T") })) {
            // The cases: no image_token gives 7, an unknown source gives 7, and no signed-in user
            // gives 8. The null sign-in lasts only until the next test's setup signs in again.
            callback.result = null
            call()
            assertEquals(code, awaitResult<ErrorResponse>().code)
            // None of these cases may start the proxy or the media page.
            assertNull(shadowOf(activity).nextStartedActivity)
        }
    }
}

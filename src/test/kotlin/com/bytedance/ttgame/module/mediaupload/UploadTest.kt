/*
 * Drives the media upload service's uploadGameImage against a local server and checks what reaches
 * the callback: an UploadImageResult on success, or an ErrorResponse whose code marks the failed
 * check. Params go in as a mutable string map, where image_token asks for a review and need_review
 * "false" skips it. The tests also read the server's stored bytes, its token bindings and the
 * logged events.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadTest : MediaTest() {

    @Test
    fun uploadsWithReview() {
        val path = png()
        service.uploadGameImage(activity, mutableMapOf("file_path" to path, "image_token" to "T-review", "extra" to "e"), callback)
        // A reviewed upload passes but leaves the last two fields, the url and the imageId, empty;
        // the no-review test below expects them filled.
        assertEquals(UploadImageResult(0, "", true, path, "", ""), awaitResult())
        assertEquals("e", callback.extra)
        assertTrue(callback.progress.isNotEmpty())
        // The review bound the token to the uri the bytes were stored under, so that uri must hold
        // the file's exact bytes.
        val uri = server.tokens["T-review"]!!
        assertArrayEquals(File(path).readBytes(), server.store[uri])
        assertEquals(1, events("upload_pic_start").size)
        assertEquals(1, events("upload_pic_upload_pic").single().getInt("status"))
        assertEquals(1, events("upload_pic_security_check").single().getInt("status"))
    }

    @Test
    fun uploadsWithoutReview() {
        val path = png()
        service.uploadGameImage(activity, mutableMapOf("file_path" to path, "need_review" to "false"), callback)
        val result = awaitResult<UploadImageResult>()
        val uri = result.imageId!!
        assertEquals(UploadImageResult(0, "", true, path, "https://${server.url.removePrefix("http://")}$uri~origin.image", uri), result)
        assertArrayEquals(File(path).readBytes(), server.store[uri])
        assertEquals(callback.progress.last(), File(path).length())
    }

    private fun upload(vararg entries: Pair<String, String>): Any? {
        // Cleared so that the result of an earlier upload in the same test is not read back.
        callback.result = null
        service.uploadGameImage(activity, mutableMapOf(*entries), callback)
        return awaitResult()
    }

    private fun code(vararg entries: Pair<String, String>) = (upload(*entries) as ErrorResponse).code

    @Test
    fun checksTheImageInOrder() {
        val token = "image_token" to "T-checks"
        assertEquals(9, code("file_path" to "/missing/picture", token))
        assertEquals(10, code("file_path" to png(400, 100, "wide"), token))
        server.sizeLimit = 10
        server.ratioLimit = "1.5"
        // 80/50 = 1.6 is above the 1.5 ratio set here; with no ratio set, the 2:1 image below
        // still gives 11.
        assertEquals(11, code("file_path" to png(80, 50), token))
        server.ratioLimit = null
        assertEquals(11, code("file_path" to png(100, 50), token))
        // A square image gets past those checks and fails with 2, with or without review, while
        // the 10-byte size limit is still set.
        assertEquals(2, code("file_path" to png(50, 50), token))
        assertEquals(2, code("file_path" to png(100, 50), "need_review" to "false"))
    }

    @Test
    fun checksTheCallBeforeAnyRequest() {
        assertEquals(7, code("image_token" to "T"))
        // Without need_review the call reviews by default, so a missing image_token is refused as
        // well.
        assertEquals(7, code("file_path" to png()))
        GameSdkConfig.signIn(null)
        assertEquals(8, code("file_path" to png(), "image_token" to "T"))
    }

    @Test
    fun reviewDoesNotPassATokenBoundToAnotherImage() {
        upload("file_path" to png(name = "first.png"), "image_token" to "T-taken")
        val path = png(30, 30, "second.png")
        // T-taken is already bound to the first image's uri, so the review fails and the result
        // carries pass false with empty fields.
        assertEquals(UploadImageResult(0, "", false, "", "", ""), upload("file_path" to path, "image_token" to "T-taken"))
        assertEquals(0, events("upload_pic_security_check").last().getInt("status"))
    }

    @Test
    fun refusedParamsFailTheUpload() {
        server.open = false
        assertEquals(3, code("file_path" to png(), "image_token" to "T"))
        // The same refusal gives 3 on the review path and 15 without review.
        assertEquals(15, code("file_path" to png(), "need_review" to "false"))
    }

    @Test
    fun asksForTheStoragePermissionFirst() {
        deny(READ_EXTERNAL_STORAGE)
        val map = mutableMapOf("file_path" to png(), "image_token" to "T-permission")
        service.uploadGameImage(activity, map, callback)
        answerPermissions(600, PERMISSION_DENIED)
        assertError(13, R.string.gsdk_mediaupload_permission_deny_error)

        callback.result = null
        service.uploadGameImage(activity, map, callback)
        grant(READ_EXTERNAL_STORAGE)
        answerPermissions(600, PERMISSION_GRANTED)
        assertEquals(true, awaitResult<UploadImageResult>().pass)
    }
}

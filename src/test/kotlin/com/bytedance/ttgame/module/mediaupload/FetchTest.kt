/*
 * Uploads real images to the stub server, then checks single and batch url lookups by the upload
 * tokens, along with the lookups' failures. Every answer must hand extra back unchanged.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class FetchTest : MediaTest() {

    private fun uploadUnder(token: String, name: String): String {
        service.uploadGameImage(activity, mutableMapOf("file_path" to png(name = name), "image_token" to token), callback)
        awaitResult<Any>()
        // Cleared so that the next awaitResult waits for a fresh answer.
        callback.result = null
        // The expected url is built from the stub's host over https, then the key the stub stored
        // under this token, then ~origin.image.
        return "https://${server.url.removePrefix("http://")}${server.tokens[token]}~origin.image"
    }

    @Test
    fun fetchesTheUrlOfAnImage() {
        val url = uploadUnder("T1", "one.png")
        service.fetchGameImage(activity, "T1", "x", callback)
        assertEquals(DownLoadImageResult(url), awaitResult())
        assertEquals("x", callback.extra)
    }

    @Test
    fun fetchesTheUrlsOfKnownImages() {
        val urls = mapOf("T1" to uploadUnder("T1", "one.png"), "T2" to uploadUnder("T2", "two.png"))
        // The unknown uuid is left out of the answer map rather than failing the whole batch.
        service.fetchGameImages(activity, arrayOf("T1", "T2", "unknown"), "x", callback)
        assertEquals(urls, awaitResult())
        assertEquals("x", callback.extra)
    }

    @Test
    fun failsOnBlankAndUnknownUuids() {
        // A blank uuid, like the null or empty arrays below, fails with code 7 and the uuid-empty
        // message.
        service.fetchGameImage(activity, " ", "x", callback)
        assertError(7, R.string.gsdk_mediaupload_download_uuid_empty, "x")
        for (uuids in listOf(null, emptyArray<String>())) {
            callback.result = null
            service.fetchGameImages(activity, uuids, "x", callback)
            assertError(7, R.string.gsdk_mediaupload_download_uuid_empty, "x")
        }
        callback.result = null
        service.fetchGameImage(activity, "unknown", null, callback)
        // An unknown uuid fails with code 6 instead.
        assertEquals(6, awaitResult<ErrorResponse>().code)
    }
}

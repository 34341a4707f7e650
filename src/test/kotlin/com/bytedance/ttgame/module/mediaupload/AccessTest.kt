/*
 * Drives accessLocalImage through its pages by hand. The host activity starts either the
 * permission proxy or the media page, and each is built from the intent the host recorded. The
 * tests play the gallery, camera and crop apps by answering those pages' pending requests. They
 * then check what the service hands to the recorder.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.provider.MediaStore
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccessTest : MediaTest() {

    private fun access(sourceType: Int, needCrop: Boolean = false, vararg entries: Pair<String, String>) {
        // Cleared first, so awaitResult waits for this call's answer and not a previous one.
        callback.result = null
        service.accessLocalImage(activity, sourceType, needCrop, mutableMapOf(*entries), callback)
    }

    /** Writes a picture where the camera or crop app is asked to, and answers it. */
    private fun answerWithPicture(media: Activity, width: Int, height: Int): Intent {
        // Peeked rather than taken, because answer below takes the same intent.
        val started = shadowOf(media).peekNextStartedActivityForResult().intent
        // The picture must exist at the app's output path before the answer, because the page
        // reports that file.
        File(started.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!).writeBytes(pngBytes(width, height))
        return answer(media, Activity.RESULT_OK)
    }

    @Test
    fun picksFromTheAlbumAfterThePermissionIsGranted() {
        // Denied so that the service must ask through the proxy, with request code 600. With
        // permissions granted, as in the camera test, the service goes straight to the media page.
        deny(READ_EXTERNAL_STORAGE)
        access(MediaUploadService.PHOTO_ALBUM)
        // Granted before answering, so the system state matches the answer the proxy relays.
        grant(READ_EXTERNAL_STORAGE)
        answerPermissions(600, PERMISSION_GRANTED)

        val bytes = pngBytes(40, 30)
        // The MIME type image/png makes the page name its cache copy .png, which the format check
        // relies on.
        val picked = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                ContentValues().apply { put(MediaStore.MediaColumns.MIME_TYPE, "image/png") })!!
        activity.contentResolver.openOutputStream(picked)!!.use { it.write(bytes) }
        val media = openMedia()
        // The media page opened the album picker, and it finishes once its result is sent.
        assertEquals(Intent.ACTION_PICK, answer(media, Activity.RESULT_OK, Intent().setData(picked)).action)
        assertTrue(media.isFinishing)

        val result = awaitResult<AccessImageResult>()
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        assertTrue(result.path.endsWith(".png"))
        // A picked 40×30 PNG gives code 0, an empty message, the md5 of the exact bytes, format
        // png, and a size equal to the byte count.
        assertEquals(AccessImageResult(0, "", result.path, 40, 30, md5, "png", bytes.size.toLong()), result)
        // The cache copy matches the picked content byte for byte.
        assertEquals(bytes.toList(), File(result.path).readBytes().toList())
    }

    @Test
    fun takesFromTheCameraAndCropsWithTheAspect() {
        access(MediaUploadService.CAMERA)
        // With no crop asked, the camera's 20×10 shot is returned as it is.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answerWithPicture(openMedia(), 20, 10).action)
        assertEquals(20, awaitResult<AccessImageResult>().width)

        // aspect_x arrives as a string and reaches the crop as an int. aspect_y is absent, so it
        // defaults to 1.
        access(MediaUploadService.CAMERA, true, "aspect_x" to "16")
        val media = openMedia()
        answerWithPicture(media, 20, 10)
        // This second answer goes to the crop that the page chained after the 20×10 photo. The
        // crop writes a 16×9 image.
        val crop = answerWithPicture(media, 16, 9)
        assertEquals(16, crop.getIntExtra("aspectX", 0))
        assertEquals(1, crop.getIntExtra("aspectY", 0))
        val result = awaitResult<AccessImageResult>()
        // The reported file is the crop's output, not the camera's.
        assertEquals(crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path, result.path)
        // Camera and crop files are .jpg temp files, so the format is jpg even though the bytes
        // are PNG.
        assertEquals(listOf(16, 9, "jpg"), listOf(result.width, result.height, result.format))
    }

    @Test
    fun deniedPermissionsFail() {
        deny(READ_EXTERNAL_STORAGE)
        access(MediaUploadService.CAMERA)
        // Grants follow the order in which the proxy asked. Denying the first permission gives the
        // general message, and denying the second gives the camera message; both fail with code
        // 13.
        answerPermissions(600, PERMISSION_DENIED, PERMISSION_GRANTED)
        assertError(13, R.string.gsdk_mediaupload_permission_deny_error)

        access(MediaUploadService.CAMERA)
        answerPermissions(600, PERMISSION_GRANTED, PERMISSION_DENIED)
        assertError(13, R.string.gsdk_mediaupload_camera_permission_deny_error)
    }

    @Test
    fun cancelledPicksAndBadParamsFail() {
        access(MediaUploadService.PHOTO_ALBUM)
        // Cancelling the album pick ends with code 14.
        answer(openMedia(), Activity.RESULT_CANCELED)
        assertError(14, R.string.gsdk_mediaupload_media_access_cancel)

        // An unknown source type fails with code 7.
        access(3)
        assertError(7, R.string.gsdk_mediaupload_param_error)
        // A non-numeric aspect such as 16:9 also fails with code 7.
        access(MediaUploadService.PHOTO_ALBUM, true, "aspect_x" to "16:9")
        assertError(7, R.string.gsdk_mediaupload_param_error)
    }
}

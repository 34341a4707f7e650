/*
 * Runs as an invisible page between the service and the system's gallery, camera and crop apps. It
 * reports back through the ResultReceiver passed in its start intent. onCreate starts the first
 * step. Every answer lands in onActivityResult, which either chains a crop and waits again, or
 * sends the result and finishes. The camera and the crop each write to a fresh cache file kept in
 * output, so the reported path is the last step's own file. An album pick is copied into the cache
 * first.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.provider.MediaStore
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_ASPECT_X
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_ASPECT_Y
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_FILE_PATH
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_NEED_CROP
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_RESULT_RECEIVER
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_SOURCE_TYPE
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_CROP
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_SELECT
import java.io.File

/**
 * Picks an image from the album or the camera, crops it when asked, with no UI of its own. Sends the
 * request code of the last step as the result code, with the image's file path unless cancelled.
 */
class MediaAccessActivity : Activity() {

    /** The file that the camera or the crop writes. */
    private var output: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any source type other than CAMERA opens the album, including a missing extra, which
        // reads as 0.
        if (intent.getIntExtra(KEY_SOURCE_TYPE, 0) == CAMERA) {
            startForFile(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA)
        } else {
            startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE_SELECT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val path = when {
            // A cancel or failure at any step yields no path. The receiver still hears the step's
            // request code, with an empty bundle.
            resultCode != RESULT_OK -> null
            // Album picks arrive as a content uri. They are copied into the cache so that a plain
            // file path can be reported.
            requestCode == REQUEST_CODE_SELECT -> data?.data?.let { copyToCache(it) }
            else -> output?.path
        }
        // A crop runs at most once, because its own answer comes back with REQUEST_CODE_CROP and
        // skips this branch. Example: camera OK with crop asked, so the crop starts here; crop OK,
        // so the path is the crop's file, sent with REQUEST_CODE_CROP.
        if (path != null && requestCode != REQUEST_CODE_CROP && intent.getBooleanExtra(KEY_NEED_CROP, false)) {
            val crop = Intent("com.android.camera.action.CROP")
                    .setDataAndType(Uri.fromFile(File(path)), "image/*")
                    .putExtra("crop", "true")
                    .putExtra("aspectX", intent.getIntExtra(KEY_ASPECT_X, 1))
                    .putExtra("aspectY", intent.getIntExtra(KEY_ASPECT_Y, 1))
                    .putExtra("outputFormat", "JPEG")
            // This replaces output with the crop's file, so the crop's answer reports that file
            // rather than the source photo. It returns without finishing, so this page stays alive
            // to receive the crop's result.
            startForFile(crop, REQUEST_CODE_CROP)
            return
        }
        val result = Bundle()
        if (path != null) {
            result.putString(KEY_FILE_PATH, path)
        }
        // The last step's request code becomes the result code. With no receiver, nothing is sent,
        // but the page still finishes.
        intent.getParcelableExtra<ResultReceiver>(KEY_RESULT_RECEIVER)?.send(requestCode, result)
        finish()
    }

    private fun startForFile(request: Intent, requestCode: Int) {
        // The empty file is created before the app starts, so the app is handed a path that
        // already exists in this app's cache.
        val file = File.createTempFile("gsdk_media_", ".jpg", cacheDir)
        // This must be set before starting, because onActivityResult reads output to find what the
        // camera or crop wrote.
        output = file
        startActivityForResult(request.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)), requestCode)
    }

    /** Copies the picked content to a cache file named with the image's own extension. */
    private fun copyToCache(uri: Uri): String? {
        // A uri the resolver cannot open yields null, so the pick is then reported without a path.
        val input = contentResolver.openInputStream(uri) ?: return null
        // The extension comes from the MIME subtype: image/png gives .png, and an unknown type
        // falls back to .jpg.
        val file = File.createTempFile("gsdk_media_", ".${contentResolver.getType(uri)?.substringAfter('/') ?: "jpg"}", cacheDir)
        // Both streams are closed by use, even if the copy throws.
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.path
    }
}

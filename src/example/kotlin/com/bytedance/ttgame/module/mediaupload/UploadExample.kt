/*
 * Drives the public service once, end to end, against the stub server. The fetch is started only
 * from the upload's success callback, so it always runs after the upload and uses the upload's
 * token as its uuid. Every outcome callback except onUploading ends the run by setting done, which
 * the polling loop below watches. The server is stopped whether or not an end arrived in time.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import android.os.Looper
import com.bytedance.ttgame.framework.module.spi.ServiceManager
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.InitHook
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MediaServer

/**
 * The start: does the host's part (the media server, the server url, a signed-in user, init, an
 * Activity under Robolectric), then uploads the image file -Dexample.file under the image token
 * -Dexample.token and fetches its url by that token, printing what each callback returns.
 */
@RunWith(RobolectricTestRunner::class)
class UploadExample {
    private var done = false

    @Test
    fun run() {
        val server = MediaServer()
        // Set before the service is fetched and initialised, so the service's calls go to the
        // stub.
        ChannelConstants.GSDK_SERVER_URL = server.url
        GameSdkConfig.signIn("example-user")
        val service = ServiceManager.get().getService(IMediaUploadService::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        (service as InitHook).onInit(activity.application, SdkCoreData.getInstance().config)
        // Granted up front, because nothing here could answer a permission prompt during the run.
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        val token = System.getProperty("example.token", "example-token")
        // The file path is made absolute against the JVM's working directory. The token keys both
        // the upload and the later fetch.
        val map = mutableMapOf("file_path" to File(System.getProperty("example.file", "")).absolutePath, "image_token" to token)
        service.uploadGameImage(activity, map, object : UploadImgCallback {
            override fun onUploadSuccess(result: UploadImageResult, extra: String?) {
                println("upload: $result")
                // This runs inside the success callback, so a fetch only ever follows a successful
                // upload.
                service.fetchGameImage(activity, token, null, object : DownloadImgCallback {
                    override fun onDownloadSuccess(result: DownLoadImageResult, extra: String?) = end("fetch: $result")
                    override fun onDownloadFailed(error: ErrorResponse, extra: String?) = end("fetch failed: $error")
                })
            }

            override fun onUploadFailed(error: ErrorResponse, extra: String?) = end("upload failed: $error")
            // Progress only prints. It does not end the run, since an outcome callback still
            // follows.
            override fun onUploading(total: Long, extra: String?) = println("uploading: $total bytes sent")
        })
        // A 30-second deadline (30_000 ms) keeps a lost callback from hanging the run forever.
        val end = System.currentTimeMillis() + 30_000
        while (!done && System.currentTimeMillis() < end) {
            // Callbacks posted to the main looper, as e.a's are, run only when this thread idles
            // it. The 10 ms sleep lets the upload thread make progress in between.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Stopped even after a timeout, so the stub does not outlive the run.
        server.stop()
    }

    /**
     * Prints the final line and flips done, which the loop in run polls.
     */
    private fun end(line: String) {
        println(line)
        done = true
    }
}

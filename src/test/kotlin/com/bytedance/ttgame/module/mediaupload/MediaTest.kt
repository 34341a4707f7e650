/*
 * A shared harness for the module's Robolectric tests: one stub server per JVM, a fresh host
 * activity per test, and a Recorder that captures whichever callback ends a call. A test starts a
 * call, builds the proxy or media page from the intent the host recorded, and answers it by hand.
 * awaitResult then idles the main looper until the Recorder holds an end. Recorder.result must be
 * reset before each new call, or awaitResult returns the old value at once.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.bytedance.ttgame.framework.module.spi.ServiceManager
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MediaServer

/** The media server of this test JVM's sandbox; the service is made after GSDK_SERVER_URL points at it. */
object TestHost {
    /**
     * Lazy, so the server starts once on first use and the url is set before anything reads it.
     */
    val server by lazy { MediaServer().also { ChannelConstants.GSDK_SERVER_URL = it.url } }
}

/** Runs the module as a game does: a signed-in user, the permissions granted, the service from ServiceManager. */
@RunWith(RobolectricTestRunner::class)
abstract class MediaTest {
    /**
     * Declared before service, so initialising it sets the server url first.
     */
    val server = TestHost.server
    val service: IMediaUploadService = ServiceManager.get().getService(IMediaUploadService::class.java)
    val callback = Recorder()
    lateinit var activity: Activity

    @Before
    fun setUpHost() {
        // Reset for every test because the server is shared: a limit of 1024 × 1024 = 1048576
        // bytes, no ratio limit, and open set back to true.
        server.sizeLimit = 1024L * 1024
        server.ratioLimit = null
        server.open = true
        // Cleared so that events() counts only this test's events.
        SdkCoreData.getInstance().events.clear()
        GameSdkConfig.signIn("user-1")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Both permissions are granted by default; a test denies one to force the permission
        // proxy.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    fun deny(vararg permissions: String) = shadowOf(activity.application).denyPermissions(*permissions)

    /** Answers the permission prompt that the proxy shows. */
    fun answerPermissions(requestCode: Int, vararg grants: Int) {
        // Takes the host's next started intent, which must be the proxy's.
        val proxy = Robolectric.buildActivity(ProxyPermissionActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val asked = shadowOf(proxy).lastRequestedPermission
        assertEquals(requestCode, asked.requestCode)
        // grants line up by index with the permissions the proxy asked for.
        proxy.onRequestPermissionsResult(requestCode, asked.requestedPermissions, grants)
        // The proxy finishes right after relaying the answer.
        assertTrue(proxy.isFinishing)
    }

    /**
     * Consumes the host's next started intent, so call it once for each service call that opens a
     * page.
     */
    fun openMedia() = Robolectric.buildActivity(MediaAccessActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()

    /** Plays the gallery, camera or crop app that the media page started: answers it and gives its intent. */
    fun answer(media: Activity, resultCode: Int, data: Intent? = null): Intent {
        // Takes the page's pending request, then feeds the answer to the page's onActivityResult.
        val started = shadowOf(media).nextStartedActivityForResult.intent
        shadowOf(media).receiveResult(started, resultCode, data)
        return started
    }

    fun pngBytes(width: Int, height: Int): ByteArray =
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    fun png(width: Int = 40, height: Int = 30, name: String = "picture.png") =
            File(activity.cacheDir, name).apply { writeBytes(pngBytes(width, height)) }.path

    /** Runs the main looper until the callback has heard an end, and gives it. */
    fun <T> awaitResult(): T {
        // A 10-second limit. On timeout the null result is returned, and the caller's check then
        // fails.
        val end = System.currentTimeMillis() + 10_000
        while (callback.result == null && System.currentTimeMillis() < end) {
            // Posted callbacks run only when the main looper is idled. The 5 ms sleep lets
            // background threads make progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        @Suppress("UNCHECKED_CAST")
        return callback.result as T
    }

    fun assertError(code: Int, message: Int, extra: String? = null) {
        assertEquals(ErrorResponse(code, activity.getString(message)), awaitResult())
        // Access callbacks carry no extra, so the default null fits them.
        assertEquals(extra, callback.extra)
    }

    /**
     * Each event is a name-value pair; this returns the values for one name, in order.
     */
    fun events(name: String) = SdkCoreData.getInstance().events.filter { it.first == name }.map { it.second }

    class Recorder : AccessImgCallback, UploadImgCallback, DownloadImgCallback, DownloadImagesCallback {
        /**
         * Set only by an outcome callback; null means no end has arrived yet.
         */
        var result: Any? = null
        var extra: String? = null
        /**
         * Holds every onUploading total in arrival order. Progress never ends a wait.
         */
        val progress = mutableListOf<Long>()

        private fun end(value: Any?, extra: String?) {
            // A null value becomes the placeholder, so the wait still ends.
            result = value ?: "no data"
            this.extra = extra
        }

        override fun onAccessSuccess(result: AccessImageResult) = end(result, null)
        override fun onAccessFailed(error: ErrorResponse) = end(error, null)
        override fun onUploadSuccess(result: UploadImageResult, extra: String?) = end(result, extra)
        override fun onUploadFailed(error: ErrorResponse, extra: String?) = end(error, extra)
        override fun onUploading(total: Long, extra: String?) {
            progress.add(total)
        }
        override fun onDownloadSuccess(result: DownLoadImageResult, extra: String?) = end(result, extra)
        /**
         * The batch overload, told apart by its map parameter.
         */
        override fun onDownloadSuccess(urls: Map<String, String>?, extra: String?) = end(urls, extra)
        override fun onDownloadFailed(error: ErrorResponse, extra: String?) = end(error, extra)
    }
}

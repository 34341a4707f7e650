/*
 * Implements the media upload service: it opens a local image from the album or camera, uploads a
 * game image with an optional review step, and fetches uploaded images by token. Each public entry
 * point validates its input and login state, then checks runtime permissions. If permissions are
 * missing, it starts ProxyPermissionActivity with a ResultReceiver, and that receiver re-invokes
 * the same entry point through ServiceManager. An upload runs uploadGameImage, then
 * acquireUploadParams or requestUploadImage, then checkThenUploadVCloud, then e.a, and finally
 * requestReview or a direct CDN URL. The caller's mutable map is carried through the whole chain
 * as shared state, and the code writes KEY_INTERNAL_CALL and KEY_FILE_PATH into it.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.text.TextUtils
import android.webkit.MimeTypeMap

import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofit
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ServiceManager
import com.bytedance.ttgame.framework.module.util.PermissionUtil
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.InitHook
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData

import g.main.ali
import g.main.amb
import g.main.ays
import g.optional.mediaupload.b
import g.optional.mediaupload.c
import g.optional.mediaupload.d
import g.optional.mediaupload.e
import g.optional.mediaupload.f
import g.optional.mediaupload.g_2
import g.optional.mediaupload.j
import g.optional.mediaupload.k
import g.optional.mediaupload.l
import g.optional.mediaupload.n
import g.optional.mediaupload.o
import g.optional.mediaupload.p

import java.io.File

import org.json.JSONObject

import timber.log.Timber

/**
 * Every failure path hands the same code and message to both the caller's callback (with
 * map[KEY_EXTRA] or extra) and p.a.
 */
class MediaUploadService : IMediaUploadService, InitHook {

    companion object {
        /**
         * Tag passed to Timber when a file upload reports failure.
         */
        const val TAG = "{gsdk_mediaupload}"

        /**
         * Zero is the success code in server bodies, and it is also the code this class writes
         * into successful results and status events.
         */
        private const val SUCCESS = 0
        private const val IMAGE_MAX_SIZE_UPLOAD = 100 * 1024
        /**
         * Ratio cap used when review is required and the server sends no parseable ratio.
         */
        private const val IMAGE_MAX_RATIO_UPLOAD = 1.8

        // 免审时默认比率上限 2.8
        private const val IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW = 2.8

        /**
         * Read once when the class loads. It selects the base URL and decides whether
         * requestReview sends the unique id.
         */
        private val BOE: Boolean = SdkCoreData.getInstance().config.mIsBoe

        /**
         * These codes go into intents as KEY_REQUEST_CODE and come back as the resultCode in both
         * receivers, which branch on them. Any other resultCode is ignored.
         */
        const val REQUEST_CODE_PERMISSION = 600
        const val REQUEST_CODE_PERMISSION_ONE_KEY = 601
        const val REQUEST_CODE_CROP = 602
        const val REQUEST_CODE_CAMERA = 603
        const val REQUEST_CODE_SELECT = 604

        /**
         * Intent extra keys for the ProxyPermissionActivity and MediaAccessActivity launches.
         */
        const val KEY_REQUEST_CODE = "request_code"
        const val KEY_RESULT_RECEIVER = "result_receiver"

        /**
         * Some of these keys are also read from, or written to, the caller's map.
         * KEY_INTERNAL_CALL and KEY_FILE_PATH are written by this class.
         */
        const val KEY_PERMISSIONS = "permissions"
        const val KEY_SOURCE_TYPE = "source_type"
        const val KEY_NEED_CROP = "need_crop"
        const val KEY_ASPECT_X = "aspect_x"
        const val KEY_ASPECT_Y = "aspect_y"
        const val KEY_IMAGE_TOKEN = "image_token"
        const val KEY_FILE_PATH = "file_path"
        const val KEY_EXTRA = "extra"
        const val KEY_NEED_REVIEW = "need_review"
        const val KEY_INTERNAL_CALL = "internal_call"

        /**
         * Field names in the JSON status sent with the UPLOAD_PIC_* log events.
         */
        const val KEY_STATUS = "status"
        const val KEY_ERROR_CODE = "error_code"
        const val KEY_ERROR_MSG = "error_msg"

        // BOE 域名
        private const val BOE_CN_URL = "https://cn-media.example/"
        private const val BOE_OVERSEA_URL = "https://sg-media.example/"

        // 相册
        const val PHOTO_ALBUM = 1
        // 相机
        const val CAMERA = 2

        const val UPLOAD_PIC_CLICK_PHOTO = "upload_pic_click_photo"
        const val UPLOAD_PIC_CLICK_PHONE_PHOTO_LIB = "upload_pic_click_phone_photo_lib"
        /**
         * Logged once per upload flow, gated by KEY_INTERNAL_CALL.
         */
        const val UPLOAD_PIC_START = "upload_pic_start"
        const val UPLOAD_PIC_SECURITY_CHECK = "upload_pic_security_check"
        const val UPLOAD_PIC_UPLOAD_PIC = "upload_pic_upload_pic"

    }

    /**
     * In BOE mode, the host depends on the flavor (overseas or CN). Otherwise the channel server
     * URL is used.
     */
    private val url = when {
        // boe 环境
        BOE -> if (isI18nFlavor()) BOE_OVERSEA_URL else BOE_CN_URL
        // 线上环境
        else -> ChannelConstants.GSDK_SERVER_URL
    }

    /**
     * Built once per service instance. Every request method creates a fresh Request client from it
     * with retrofit.create.
     */
    private val retrofit: IRetrofit = ServiceManager.get().getService(IRetrofitService::class.java)
            .createNewRetrofit(url)


    /**
     * 访问本地图片
     * @param context  上下文
     * @param sourceType 访问图片方式：PHOTO_ALBUM 或 CAMERA
     * @param needCrop 是否需要裁剪
     * @param map 业务侧透传参数
     * @param callback 访问图片回调
     */
    override fun accessLocalImage(
            context: Activity,
            sourceType: Int,
            needCrop: Boolean,
            map: MutableMap<String, String>,
            callback: AccessImgCallback
    ) {
        // Any source type other than PHOTO_ALBUM or CAMERA fails with code 7 before any permission
        // work.
        if (sourceType != PHOTO_ALBUM && sourceType != CAMERA) {
            // 入参错误
            callback.onAccessFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_param_error)))
            return
        }

        // The album needs only storage read. The camera also needs CAMERA, which
        // MediaAccessReceiver checks only when sourceType is CAMERA.
        val permissions = if (sourceType == PHOTO_ALBUM) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        else {
            arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            )
        }

        // If any permission is missing, the proxy activity gets a MediaAccessReceiver. On
        // REQUEST_CODE_PERMISSION, that receiver verifies the grants and calls accessLocalImage
        // again with the same arguments.
        if (!PermissionUtil.hasPermissions(context, *permissions)) {
            val permissionIntent = Intent(context, ProxyPermissionActivity::class.java).apply {
                putExtra(KEY_RESULT_RECEIVER, MediaAccessReceiver(context, sourceType, needCrop, map, callback))
                putExtra(KEY_PERMISSIONS, permissions)
                putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            }
            context.startActivity(permissionIntent)
        }
        else {
            // 为媒体页面设置裁剪比例参数，未传时默认为 1
            val intent = Intent(context, MediaAccessActivity::class.java)
            try {
                // Aspect values are parsed from the map, and a missing key defaults to 1. For
                // example, aspect_x "16" with no aspect_y gives 16:1, while "abc" or "" throws and
                // fails with code 7 without starting the media page.
                val aspectX = map[KEY_ASPECT_X]?.toInt() ?: 1
                val aspectY = map[KEY_ASPECT_Y]?.toInt() ?: 1
                intent.putExtra(KEY_ASPECT_X, aspectX)
                intent.putExtra(KEY_ASPECT_Y, aspectY)
            } catch (e: NumberFormatException) {
                callback.onAccessFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_param_error)))
                return
            }
            // The receiver carries the callback to the media page. Its crop, camera or select
            // result comes back as an AccessImageResult or a code 14 failure.
            intent.putExtra(KEY_RESULT_RECEIVER, MediaAccessReceiver(context, sourceType, needCrop, map, callback))
            intent.putExtra(KEY_SOURCE_TYPE, sourceType)
            intent.putExtra(KEY_NEED_CROP, needCrop)
            context.startActivity(intent)
        }
    }

    /**
     * 上传游戏图片接口
     * @param context 上下文
     * @param map 业务侧透传参数
     * @param callback 图片上传回调
     */
    override fun uploadGameImage(
            context: Activity,
            map: MutableMap<String, String>,
            callback: UploadImgCallback
    ) {
        // Re-entry from a receiver reuses the same map, which still holds "true", so the start
        // event is not sent a second time.
        if (map[KEY_INTERNAL_CALL] != "true") {
            // 内部重复调用时只记录一次开始事件
            map[KEY_INTERNAL_CALL] = "true"
            sendLog(UPLOAD_PIC_START,JSONObject())
        }
        // Review is required unless need_review equals "false", ignoring case. A missing value, or
        // any other value, means review is on.
        val needReview = isNeedReview(map)
        // token 和 图片路径检查
        if (map[KEY_FILE_PATH].isNullOrEmpty() || needReview && map[KEY_IMAGE_TOKEN].isNullOrEmpty()) {
            // 参数错误
            callback.onUploadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)), map[KEY_EXTRA])
            // The path is always required. The token is required only when review is on, for
            // example need_review "false" with a path and no token passes.
            p.a(7, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error))
            return
        }

        // An empty unique id is treated as not logged in and fails with code 8.
        if (TextUtils.isEmpty(GameSdkConfig.getUniqueId())) {
            callback.onUploadFailed(ErrorResponse(8, context.resources.getString(R.string.gsdk_mediaupload_not_login)) ,map[KEY_EXTRA])
            p.a(8, context.resources.getString(R.string.gsdk_mediaupload_not_login))
            return
        }

        // Only storage read is requested, because the file is already expected on disk.
        val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE
        )

        if (!PermissionUtil.hasPermissions(context, *permissions)) {
            val permissionIntent = Intent(context, ProxyPermissionActivity::class.java).apply {
                // On the REQUEST_CODE_PERMISSION branch, MediaUploadReceiver only checks storage
                // and calls uploadGameImage again. The sourceType 0 and needCrop false given here
                // are not read on that branch.
                putExtra(KEY_RESULT_RECEIVER, MediaUploadReceiver(context, 0, false, map, callback))
                putExtra(KEY_PERMISSIONS, permissions)
                putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            }
            context.startActivity(permissionIntent)
        }
        else {
            // The review path fetches upload params tied to the image token. The no-review path
            // requests params without a token.
            if (needReview) {
                acquireUploadParams(context, map, callback)
            } else {
                requestUploadImage(context, map, callback)
            }
        }
    }

    /**
     * 一键选择并上传游戏图片接口
     * @param context 上下文
     * @param sourceType 访问图片方式：PHOTO_ALBUM 或 CAMERA
     * @param needCrop 是否需要裁剪
     * @param map 业务侧透传参数
     * @param callback 图片上传回调
     */
    override fun oneKeyUploadGameImage(context: Activity,
           sourceType: Int,
           needCrop: Boolean,
           map: MutableMap<String, String>,
           callback: UploadImgCallback) {
        // Same once-only start log as uploadGameImage. The chain can come back here from the
        // receiver and then into uploadGameImage, and the flag stays set throughout.
        if (map[KEY_INTERNAL_CALL] != "true") {
            // 内部重复调用时只记录一次开始事件
            map[KEY_INTERNAL_CALL] = "true"
            sendLog(UPLOAD_PIC_START,JSONObject())
        }

        // token 检查
        if (isNeedReview(map) && map[KEY_IMAGE_TOKEN].isNullOrEmpty()) {
            // 参数错误
            callback.onUploadFailed(ErrorResponse(7,
                    context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)),
                    map[KEY_EXTRA])
            p.a(7, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error))
            return
        }

        // 参数检查
        if (sourceType != PHOTO_ALBUM && sourceType != CAMERA) {
            // 入参错误
            callback.onUploadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_param_error)), map[KEY_EXTRA])
            p.a(7, context.resources.getString(R.string.gsdk_mediaupload_param_error))
            return
        }

        if (TextUtils.isEmpty(GameSdkConfig.getUniqueId())) {
            callback.onUploadFailed(ErrorResponse(8, context.resources.getString(R.string.gsdk_mediaupload_not_login)) ,map[KEY_EXTRA])
            p.a(8, context.resources.getString(R.string.gsdk_mediaupload_not_login))
            return
        }

        // The permission set matches accessLocalImage: camera capture also needs CAMERA.
        val permissions = if (sourceType == PHOTO_ALBUM) {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        else {
            arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            )
        }

        // 权限检查和申请权限
        if (!PermissionUtil.hasPermissions(context, *permissions)) {
            // REQUEST_CODE_PERMISSION_ONE_KEY makes MediaUploadReceiver check CAMERA when needed
            // and call oneKeyUploadGameImage again, keeping sourceType and needCrop.
            val permissionIntent = Intent(context, ProxyPermissionActivity::class.java).apply {
                putExtra(KEY_RESULT_RECEIVER, MediaUploadReceiver(context, sourceType, needCrop, map, callback))
                putExtra(KEY_PERMISSIONS, permissions)
                putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION_ONE_KEY)
            }
            context.startActivity(permissionIntent)
        }
        else {
            // 为媒体页面设置裁剪比例参数，未传时默认为 1
            val intent = Intent(context, MediaAccessActivity::class.java)
            // Parsing works as in accessLocalImage: a missing key gives 1, and a non-numeric value
            // fails with code 7 before the media page opens.
            try {
                val aspectX = map[KEY_ASPECT_X]?.toInt() ?: 1
                val aspectY = map[KEY_ASPECT_Y]?.toInt() ?: 1
                intent.putExtra(KEY_ASPECT_X, aspectX)
                intent.putExtra(KEY_ASPECT_Y, aspectY)
            } catch (e: NumberFormatException) {
                callback.onUploadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_param_error)), map[KEY_EXTRA])
                p.a(7, context.resources.getString(R.string.gsdk_mediaupload_param_error))
                return
            }
            // When the media page returns a path, MediaUploadReceiver writes it into
            // map[KEY_FILE_PATH] and calls uploadGameImage. That call then passes the path check
            // and skips the start log.
            intent.putExtra(KEY_RESULT_RECEIVER, MediaUploadReceiver(context, sourceType, needCrop, map, callback))
            intent.putExtra(KEY_SOURCE_TYPE, sourceType)
            intent.putExtra(KEY_NEED_CROP, needCrop)
            context.startActivity(intent)
        }

    }

    /**
     * 查看上传的游戏图片接口
     * @param context 上下文
     * @param uuid 查看上传图片的token
     * @param extra 业务侧透传参数
     * @param callback 图片访问回调
     */
    override fun fetchGameImage(
            context: Activity,
            uuid: String,
            extra: String?,
            callback: DownloadImgCallback
    ) {
        // A blank token, including whitespace only, fails with code 7 and makes no network call.
        if (uuid.isBlank()) {
            callback.onDownloadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)), extra)
            p.a(7, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty))
            return
        }
        val request = retrofit.create(Request::class.java)
        // The call is asynchronous. The overload that takes a response handles any reply, and the
        // one that takes a Throwable handles transport failure (code 1).
        request.queryImageUrl(uuid).enqueue(object : ali<Response<DownLoadImageResult>> {
            override fun a(
                    call: Call<Response<DownLoadImageResult>>?,
                    response: amb<Response<DownLoadImageResult>>?
            ) {
                // A null response, a non-successful HTTP status, or a nonzero body code all map to
                // code 6.
                if (response == null || !response.isSuccessful || response.BS().code != SUCCESS) {
                    callback.onDownloadFailed(ErrorResponse(6, context.resources.getString(R.string.gsdk_mediaupload_download_image_error)), extra)
                    p.a(6, context.resources.getString(R.string.gsdk_mediaupload_download_image_error))
                }
                else {
                    // A null data field is replaced by DownLoadImageResult(null), so the callback
                    // never receives null on success.
                    callback.onDownloadSuccess(response.BS().data ?: DownLoadImageResult(null), extra)
                }
            }

            override fun a(
                    call: Call<Response<DownLoadImageResult>>?,
                    t: Throwable
            ) {
                callback.onDownloadFailed(ErrorResponse(1, context.resources.getString(R.string.gsdk_mediaupload_download_image_error)), extra)
                p.a(1, context.resources.getString(R.string.gsdk_mediaupload_download_image_error))
            }
        })
    }

    /**
     * 批量查看上传的游戏图片接口
     * @param context 上下文
     * @param uuids 查看上传图片的token数组
     * @param extra 业务侧透传参数
     * @param callback 图片访问回调
     */
    override fun fetchGameImages(
            context: Activity,
            uuids: Array<String>?,
            extra: String?,
            callback: DownloadImagesCallback) {
        // A null or empty array fails with code 7 and makes no request.
        if (uuids.isNullOrEmpty()) {
            callback.onDownloadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)), extra)
            p.a(7, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty))
            return
        }
        val request = retrofit.create(Request::class.java)
        // The array is passed through f before sending. Error handling mirrors fetchGameImage:
        // code 6 for a bad reply and code 1 for transport failure.
        request.queryImageUrls(f(uuids), true).enqueue(object : ali<Response<Map<String, String>>> {
            override fun a(
                    call: Call<Response<Map<String, String>>>?,
                    response: amb<Response<Map<String, String>>>?
            ) {
                if (response == null || !response.isSuccessful || response.BS().code != SUCCESS) {
                    callback.onDownloadFailed(ErrorResponse(6, context.resources.getString(R.string.gsdk_mediaupload_download_image_error)), extra)
                    p.a(6, context.resources.getString(R.string.gsdk_mediaupload_download_image_error))
                }
                else {
                    // Data from the body is passed on unchanged, with no null replacement, unlike
                    // fetchGameImage.
                    callback.onDownloadSuccess(response.BS().data, extra)
                }
            }

            override fun a(
                    call: Call<Response<Map<String, String>>>?,
                    t: Throwable
            ) {
                callback.onDownloadFailed(ErrorResponse(1, context.resources.getString(R.string.gsdk_mediaupload_download_image_error)), extra)
                p.a(1, context.resources.getString(R.string.gsdk_mediaupload_download_image_error))
            }
        })
    }

    /**
     * 通过服务端获取上传图片的 vcloud 参数，成功后检查并上传图片
     * @param context 上下文
     * @param map     业务侧透传参数
     * @param callback 上传图片回调
     */
    private fun acquireUploadParams(
            context: Activity,
            map: MutableMap<String, String>,
            callback: UploadImgCallback
    ) {
        val request = retrofit.create(Request::class.java)
        // The token is non-empty here, because uploadGameImage rejects an empty token when review
        // is on.
        request.acquireUploadParams(map[KEY_IMAGE_TOKEN] ?: "")
                .enqueue(object : ali<Response<b>> {
                    override fun a(
                            call: Call<Response<b>>?,
                            result: amb<Response<b>>?
                    ) {
                        // A null data field is treated as failure (code 3). This check is what
                        // lets data!! below succeed.
                        if (result == null || !result.isSuccessful || result.BS().code != SUCCESS || result.BS().data == null) {
                            callback.onUploadFailed(ErrorResponse(3, context.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)), map[KEY_EXTRA])
                            p.a(3, context.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error))
                        }
                        else {
                            // The file path was already checked as non-empty in uploadGameImage,
                            // so the "" fallback is not reached from that entry.
                            checkThenUploadVCloud(result.BS().data!!, map[KEY_FILE_PATH]
                                    ?: "", callback, map, context)
                        }
                    }

                    override fun a(call: Call<Response<b>>?, t: Throwable) {
                        callback.onUploadFailed(ErrorResponse(1, context.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)), map[KEY_EXTRA])
                        p.a(1, context.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error))
                    }
                })
    }

    /**
     * 直接请求 vcloud 上传参数，用于无需审核的场景
     */
    private fun requestUploadImage(
            context: Activity,
            map: MutableMap<String, String>,
            callback: UploadImgCallback
    ) {
        val request = retrofit.create(Request::class.java)
        // Used when need_review is "false". Failure reports code 15, or code 1 on transport error.
        request.requestUploadImage(true)
                .enqueue(object : ali<Response<b>> {
                    override fun a(
                            call: Call<Response<b>>?,
                            result: amb<Response<b>>?
                    ) {
                        // Same acceptance rule as acquireUploadParams: a successful status, code
                        // SUCCESS, and non-null data.
                        if (result == null || !result.isSuccessful || result.BS().code != SUCCESS || result.BS().data == null) {
                            callback.onUploadFailed(ErrorResponse(15, context.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)), map[KEY_EXTRA])
                            p.a(15, context.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail))
                        }
                        else {
                            checkThenUploadVCloud(result.BS().data!!, map[KEY_FILE_PATH]
                                    ?: "", callback, map, context)
                        }
                    }

                    override fun a(call: Call<Response<b>>?, t: Throwable) {
                        callback.onUploadFailed(ErrorResponse(1, context.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)), map[KEY_EXTRA])
                        p.a(1, context.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail))
                    }
                })
    }

    /**
     * 检查图片，并且上传图片到 VCloud
     * @param uploadParams 服务端下发的通过 VCloud 上传图片的参数
     * @param path         图片路径
     * @param callback     回调
     * @param map     业务侧透传参数
     * @param context 上下文
     */
    private fun checkThenUploadVCloud(
            uploadParams: b,
            path: String,
            callback: UploadImgCallback,
            map: MutableMap<String, String>,
            context: Activity
    ) {
        // The gates run in order, and the first to fail returns: n.c(path) false gives 9, an empty
        // n.a(path) gives 10, n.d(path) above maxRatio gives 11, and n.a(file) above
        // uploadParams.h() gives 2.
        if (!n.c(path)) {
            callback.onUploadFailed(ErrorResponse(9, context.resources.getString(R.string.gsdk_mediaupload_image_not_exist)), map[KEY_EXTRA])
            p.a(9, context.resources.getString(R.string.gsdk_mediaupload_image_not_exist))
            return
        }

        val imageFileExt = n.a(path)

        if (imageFileExt.isEmpty()) {
            callback.onUploadFailed(ErrorResponse(10, context.resources.getString(R.string.gsdk_mediaupload_image_format_error)), map[KEY_EXTRA])
            p.a(10, context.resources.getString(R.string.gsdk_mediaupload_image_format_error))
            return
        }

        // 服务端未下发比率上限时使用默认值
        val maxRatio = if (isNeedReview(map)) {
            // The server ratio from uploadParams.i() takes priority. If it is null or not a
            // number, the default is 1.8 with review and 2.8 without. For example, "2.0" gives
            // 2.0, and "x" gives 1.8 when reviewing.
            uploadParams.i()?.toDoubleOrNull() ?: IMAGE_MAX_RATIO_UPLOAD
        }
        else {
            uploadParams.i()?.toDoubleOrNull() ?: IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW
        }
        // The comparison is strictly greater, so a value exactly equal to maxRatio passes.
        if (n.d(path) > maxRatio) {
            callback.onUploadFailed(ErrorResponse(11, context.resources.getString(R.string.gsdk_mediaupload_image_ratio_error)), map[KEY_EXTRA])
            p.a(11, context.resources.getString(R.string.gsdk_mediaupload_image_ratio_error))
            return
        }

        val file = File(path)
        // The size limit comes from the server params through h(), not from a constant in this
        // class.
        if (n.a(file) > uploadParams.h()) {
            callback.onUploadFailed(ErrorResponse(2, context.resources.getString(R.string.gsdk_mediaupload_image_size_error)), map[KEY_EXTRA])
            p.a(2, context.resources.getString(R.string.gsdk_mediaupload_image_size_error))
            return
        }

        // e.a reports through three overloads of j: success with a k, progress with a Long, and
        // failure with a code and message.
        e.a(uploadParams, path, object : j {
            // 上传 VCloud 成功，需要审核时继续调用审核接口
            override fun a(imageInfo: k) {
                val status = JSONObject()
                status.put(KEY_STATUS,1)
                status.put(KEY_ERROR_CODE,SUCCESS)
                status.put(KEY_ERROR_MSG,"")
                sendLog(UPLOAD_PIC_UPLOAD_PIC,status)
                // Review is decided again from the map. Without review the flow ends here with a
                // CDN URL.
                if (isNeedReview(map)) {
                    requestReview(context, callback, map, imageInfo)
                } else {
                    // 无需审核，直接返回 CDN 地址
                    val url = generateVcloudCdnUrl(uploadParams.k(), imageInfo.a(), uploadParams.j())
                    // A direct success has pass true, the local path, the built URL, and the
                    // uploaded uri.
                    callback.onUploadSuccess(UploadImageResult(SUCCESS, "", true, map[KEY_FILE_PATH], url, imageInfo.a()), map[KEY_EXTRA])
                    o.a("gsdk_mediaupload_status_all", SUCCESS)
                }
            }

            // Progress values are forwarded unchanged to onUploading.
            override fun a(total: Long) {
                callback.onUploading(total, map[KEY_EXTRA])
            }

            // 上传图片失败
            override fun a(code: Int, message: String?) {
                // 失败事件
                val status = JSONObject()
                // The upload's own code and message go only into the log event. The caller always
                // receives code 4.
                status.put(KEY_STATUS,0)
                status.put(KEY_ERROR_CODE,code)
                status.put(KEY_ERROR_MSG,message)
                sendLog(UPLOAD_PIC_UPLOAD_PIC,status)
                Timber.tag(TAG).i("upload image ($path) to vcloud fail")
                callback.onUploadFailed(ErrorResponse(4, context.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error)), map[KEY_EXTRA])
                p.a(4, context.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error))
            }
        })
    }

    private fun requestReview(
            context: Activity,
            callback: UploadImgCallback,
            map: MutableMap<String, String>,
            imageInfo: k
    ) {
        // The secure headers are read while holding this service's monitor, so concurrent reviews
        // on the same instance read them one at a time.
        val secureParams = synchronized(this) {
            ServiceManager.get().getService(ISecureService::class.java).secureHeaders
        }

        var uniqueId: String? = null
        // The unique id is sent only in BOE mode. Otherwise null is passed.
        if (BOE) {
            uniqueId = GameSdkConfig.getUniqueId()
        }
        val request = retrofit.create(Request::class.java)
        // The token is non-null here, because this is reached only on the review path, where
        // uploadGameImage rejected an empty token. A null uri from imageInfo becomes "".
        request.requestReviewImage(uniqueId, true, d(map[KEY_IMAGE_TOKEN]!!, c(true, imageInfo.a() ?: ""), secureParams))
                .enqueue(object : ali<Response<g_2>> {
                    override fun a(
                            call: Call<Response<g_2>>?,
                            result: amb<Response<g_2>>?
                    ) {
                        // The log records the server's code and message when a body exists,
                        // falling back to 5 and the review error text. The callback always
                        // receives code 5.
                        if (result == null || !result.isSuccessful || result.BS().code != SUCCESS) {
                            val status = JSONObject()
                            status.put(KEY_STATUS,0)
                            status.put(KEY_ERROR_CODE,result?.BS()?.code ?: 5)
                            status.put(KEY_ERROR_MSG,result?.BS()?.message ?: context.resources.getString(R.string.gsdk_mediaupload_review_error))
                            sendLog(UPLOAD_PIC_SECURITY_CHECK,status)
                            // 审核回调失败事件
                            callback.onUploadFailed(ErrorResponse(5, context.resources.getString(R.string.gsdk_mediaupload_review_error)), map[KEY_EXTRA])
                            p.a(5, context.resources.getString(R.string.gsdk_mediaupload_review_error))
                        }
                        else {
                            // 审核成功返回：是否通过、code、message
                            val pass = result.BS().data?.a()
                            // fileResult 为 "" 表示审核不通过
                            val fileResult = if (pass == true) map[KEY_FILE_PATH] else ""
                            val status = JSONObject()
                            status.put(KEY_STATUS,if (pass == true) 1 else 0)
                            status.put(KEY_ERROR_CODE,result.BS().code)
                            status.put(KEY_ERROR_MSG,result.BS().message)
                            sendLog(UPLOAD_PIC_SECURITY_CHECK,status)
                            // onUploadSuccess is called even when review rejects the image, so
                            // callers must read the pass flag. The URL and uri are empty on this
                            // path.
                            callback.onUploadSuccess(UploadImageResult(result.BS().code, result.BS().message, pass, fileResult, "", ""), map[KEY_EXTRA])
                            o.a("gsdk_mediaupload_status_all", SUCCESS)
                        }
                    }

                    // On a transport failure, the code 1 is both logged and reported.
                    override fun a(call: Call<Response<g_2>>?, t: Throwable) {
                        val status = JSONObject()
                        status.put(KEY_STATUS,0)
                        status.put(KEY_ERROR_CODE,1)
                        status.put(KEY_ERROR_MSG,context.resources.getString(R.string.gsdk_mediaupload_review_error))
                        sendLog(UPLOAD_PIC_SECURITY_CHECK,status)
                        callback.onUploadFailed(ErrorResponse(1, context.resources.getString(R.string.gsdk_mediaupload_review_error)), map[KEY_EXTRA])
                        p.a(1, context.resources.getString(R.string.gsdk_mediaupload_review_error))
                    }
                })
    }

    /**
     * 是否需要图片提审
     */
    private fun isNeedReview(map: MutableMap<String, String>) = !map[KEY_NEED_REVIEW].equals("false", true)

    /**
     * A null host is inserted into the string as "null", because that is how Kotlin string
     * templates render null.
     */
    private fun generateVcloudCdnUrl(host: String?, uri: String, template: String) = "https://$host/$uri$template"

    /**
     * All UPLOAD_PIC_* events go through SdkCoreData's logger.
     */
    private fun sendLog(event:String,params:JSONObject){
        SdkCoreData.getInstance().sendLog(event,params)
    }

    /**
     * Runs as an InitHook at SDK init. It hands the application context and a new l instance to
     * ays.a.
     */
    override fun onInit(app: Context?, sdkConfig: SdkConfig?) {
        ays.a(app,l())
    }

    /**
     * Bound to the main looper, so onReceiveResult runs on the main thread. It keeps the original
     * arguments so it can call accessLocalImage again after a grant.
     */
    internal class MediaAccessReceiver(
            private val context: Activity,
            private val sourceType: Int,
            private val needCrop: Boolean,
            private val map: MutableMap<String, String>,
            private val mCallback: AccessImgCallback
    ) : ResultReceiver(Handler(Looper.getMainLooper())) {

        /**
         * Permission results re-enter accessLocalImage. Media results build an AccessImageResult.
         * Any other code is ignored.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            // 权限请求返回
            if (resultCode == REQUEST_CODE_PERMISSION) {

                // Bundle.getInt returns 0 for a missing key, and 0 equals PERMISSION_GRANTED, so
                // an absent entry counts as granted.
                var result = resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // 权限被拒绝
                    mCallback.onAccessFailed(ErrorResponse(13, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)))
                    return
                }

                // 相机权限单独判断
                if (sourceType == CAMERA) {
                    // CAMERA is checked only for camera capture, matching the permission array
                    // built in accessLocalImage.
                    result = resultData.getInt(Manifest.permission.CAMERA)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        // 权限被拒绝
                        mCallback.onAccessFailed(ErrorResponse(13, context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)))
                        return
                    }
                }

                // 重新调用访问媒体接口
                ServiceManager.get().getService(IMediaUploadService::class.java)
                        .accessLocalImage(context, sourceType, needCrop, map, mCallback)
            }
            /** 访问媒体 **/
            else if (resultCode == REQUEST_CODE_CROP
                    || resultCode == REQUEST_CODE_CAMERA
                    || resultCode == REQUEST_CODE_SELECT
            ) {
                // A null path from the media page is treated as a cancel, code 14.
                val path = resultData.getString(KEY_FILE_PATH)
                if (path == null) {
                    // 请求媒体失败
                    mCallback.onAccessFailed(ErrorResponse(14, context.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)))
                }
                else {
                    val imageFile = File(path)
                    val options = BitmapFactory.Options()
                    // With inJustDecodeBounds set, only the header is read to fill outWidth and
                    // outHeight, and no bitmap is allocated. If decoding fails, both are -1.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(path, options)

                    val uri = Uri.fromFile(imageFile)
                    // The md5 field is filled from n.a(context, uri).
                    val md5 = n.a(context, uri)

                    // The format is the extension parsed from the file URI string, for example
                    // "/x/a.jpg" gives "jpg".
                    val format = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                    val width = options.outWidth
                    val height = options.outHeight
                    // File.length() gives 0 when the file does not exist.
                    val size = imageFile.length()

                    mCallback.onAccessSuccess(AccessImageResult(SUCCESS, "", path, width, height, md5, format, size))
                }
            }
        }

    }

    /**
     * Serves both upload entry points. Plain permission results re-run uploadGameImage, one-key
     * permission results re-run oneKeyUploadGameImage, and media results feed the chosen path into
     * uploadGameImage.
     */
    internal class MediaUploadReceiver(
            private val context: Activity,
            private val sourceType: Int,
            private val needCrop: Boolean,
            private val map: MutableMap<String, String>,
            private val mCallback: UploadImgCallback
    ) : ResultReceiver(Handler(Looper.getMainLooper())) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // 权限请求返回
            if (resultCode == REQUEST_CODE_PERMISSION) {

                // 存储权限判断
                val result = resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE)
                // A storage denial fails with code 13. When it is granted, uploadGameImage runs
                // again with the same map, which still holds KEY_INTERNAL_CALL.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // 权限被拒绝
                    mCallback.onUploadFailed(ErrorResponse(13, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)), map[KEY_EXTRA])
                    p.a(13, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                    return
                }

                // 重新调用两步上传接口
                ServiceManager.get().getService(IMediaUploadService::class.java)
                        .uploadGameImage(context, map, mCallback)
            }
            else if (resultCode == REQUEST_CODE_PERMISSION_ONE_KEY) {

                // 存储权限判断
                var result = resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE)
                // The one-key branch checks storage and then, for camera capture, CAMERA. Both
                // denials use code 13 with different messages.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // 权限被拒绝
                    mCallback.onUploadFailed(ErrorResponse(13, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)), map[KEY_EXTRA])
                    p.a(13, context.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                    return
                }

                // 相机权限单独判断
                if (sourceType == CAMERA) {
                    // A missing CAMERA entry reads as 0 and so counts as granted.
                    result = resultData.getInt(Manifest.permission.CAMERA)
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        // 权限被拒绝
                        mCallback.onUploadFailed(ErrorResponse(13, context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)), map[KEY_EXTRA])
                        p.a(13, context.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error))
                        return
                    }
                }

                // 重新调用一键上传接口
                ServiceManager.get().getService(IMediaUploadService::class.java)
                        .oneKeyUploadGameImage(context, sourceType, needCrop, map, mCallback)
            }
            /** 访问媒体 **/
            else if (resultCode == REQUEST_CODE_CROP
                    || resultCode == REQUEST_CODE_CAMERA
                    || resultCode == REQUEST_CODE_SELECT
            ) {
                // A null path fails with code 14, as in MediaAccessReceiver.
                val path = resultData.getString(KEY_FILE_PATH)
                if (path == null) {
                    // 请求媒体失败
                    mCallback.onUploadFailed(ErrorResponse(14, context.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)), map[KEY_EXTRA])
                    p.a(14, context.resources.getString(R.string.gsdk_mediaupload_media_access_cancel))
                }
                else {
                    // 重新调用两步上传接口
                    map[KEY_FILE_PATH] = path
                    // The path was written into the shared map just before this call, so
                    // uploadGameImage passes its path check.
                    ServiceManager.get().getService(IMediaUploadService::class.java)
                            .uploadGameImage(context, map, mCallback)
                }
            }
        }

    }
}

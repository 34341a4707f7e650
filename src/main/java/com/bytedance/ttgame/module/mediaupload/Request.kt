/*
 * Declares the media server's HTTP calls. Every answer is wrapped in the Response envelope, and
 * each path is relative to the client's base url.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.http.Body
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.Response
import g.optional.mediaupload.b
import g.optional.mediaupload.d
import g.optional.mediaupload.f
import g.optional.mediaupload.g_2

/** The media server's calls. */
interface Request {

    /**
     * Upload parameters for the given image token.
     */
    @GET("gsdk/media/upload_params")
    fun acquireUploadParams(@Query("image_token") token: String): Call<Response<b>>

    /**
     * Returns the same parameter shape as above, chosen by a flag instead of a token.
     */
    @GET("gsdk/media/upload_params/no_review")
    fun requestUploadImage(@Query("common_params") flag: Boolean): Call<Response<b>>

    /** A null [uniqueId] is not sent. */
    @POST("gsdk/media/review")
    fun requestReviewImage(
            @Query("unique_id") uniqueId: String?,
            @Query("common_params") flag: Boolean,
            @Body body: d
    ): Call<Response<g_2>>

    /**
     * Takes a single uuid and returns one url.
     */
    @GET("gsdk/media/url")
    fun queryImageUrl(@Query("uuid") uuid: String): Call<Response<DownLoadImageResult>>

    /**
     * The batch form: the uuids travel in the body, and the answer maps each uuid to its url.
     * FetchTest shows that unknown uuids are simply absent from the map.
     */
    @POST("gsdk/media/urls")
    fun queryImageUrls(@Body body: f, @Query("common_params") flag: Boolean): Call<Response<Map<String, String>>>
}

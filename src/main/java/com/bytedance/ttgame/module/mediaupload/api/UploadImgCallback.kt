/*
 * Hears one upload: a single outcome, plus progress through onUploading.
 */
package com.bytedance.ttgame.module.mediaupload.api

interface UploadImgCallback {

    fun onUploadSuccess(result: UploadImageResult, extra: String?)

    fun onUploadFailed(error: ErrorResponse, extra: String?)

    fun onUploading(total: Long, extra: String?)
}

/*
 * Hears a single fetch once; extra echoes the caller's extra argument.
 */
package com.bytedance.ttgame.module.mediaupload.api

interface DownloadImgCallback {

    fun onDownloadSuccess(result: DownLoadImageResult, extra: String?)

    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}

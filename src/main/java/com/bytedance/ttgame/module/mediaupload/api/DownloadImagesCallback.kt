/*
 * Hears a batch fetch once, with either the uuid-to-url map or an error.
 */
package com.bytedance.ttgame.module.mediaupload.api

interface DownloadImagesCallback {

    fun onDownloadSuccess(urls: Map<String, String>?, extra: String?)

    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}

/*
 * Hears a local pick once, with either its image details or an error.
 */
package com.bytedance.ttgame.module.mediaupload.api

interface AccessImgCallback {

    fun onAccessSuccess(result: AccessImageResult)

    fun onAccessFailed(error: ErrorResponse)
}

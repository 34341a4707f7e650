/*
 * An upload's outcome; OneKeyTest gets code 0, pass true, and an empty url and id.
 */
package com.bytedance.ttgame.module.mediaupload.api

data class UploadImageResult(
        val code: Int,
        val message: String?,
        val pass: Boolean?,
        val path: String?,
        val url: String,
        val imageId: String?
)

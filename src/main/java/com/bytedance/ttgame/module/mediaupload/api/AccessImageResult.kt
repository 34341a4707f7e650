/*
 * A picked image's details: format is the file extension, and size is in bytes.
 */
package com.bytedance.ttgame.module.mediaupload.api

data class AccessImageResult(
        val code: Int,
        val message: String,
        val path: String,
        val width: Int,
        val height: Int,
        val md5: String?,
        val format: String,
        val size: Long
)

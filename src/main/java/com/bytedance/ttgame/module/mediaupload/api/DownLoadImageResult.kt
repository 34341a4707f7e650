/*
 * A single fetch's answer; url is nullable in the server's data.
 */
package com.bytedance.ttgame.module.mediaupload.api

data class DownLoadImageResult(val url: String?)

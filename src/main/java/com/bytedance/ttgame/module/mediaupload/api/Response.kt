package com.bytedance.ttgame.module.mediaupload.api

/** The envelope of every answer of the media server, read with Gson. */
data class Response<T>(val code: Int, val message: String?, val data: T?)

/*
 * A failure: a numeric code plus a message taken from string resources.
 */
package com.bytedance.ttgame.module.mediaupload.api

data class ErrorResponse(val code: Int, val message: String)

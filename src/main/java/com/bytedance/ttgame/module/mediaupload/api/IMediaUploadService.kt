/*
 * Every call answers through its callback instead of returning a value. The map carries string
 * options such as file_path, image_token and aspect_x. The fetch calls hand extra back unchanged.
 */
package com.bytedance.ttgame.module.mediaupload.api

import android.app.Activity

/** The media-upload module as a game reaches it through ServiceManager. */
interface IMediaUploadService {

    fun accessLocalImage(context: Activity, sourceType: Int, needCrop: Boolean, map: MutableMap<String, String>, callback: AccessImgCallback)

    fun uploadGameImage(context: Activity, map: MutableMap<String, String>, callback: UploadImgCallback)

    /**
     * Picks an image as accessLocalImage does, then uploads the picked file.
     */
    fun oneKeyUploadGameImage(context: Activity, sourceType: Int, needCrop: Boolean, map: MutableMap<String, String>, callback: UploadImgCallback)

    fun fetchGameImage(context: Activity, uuid: String, extra: String?, callback: DownloadImgCallback)

    fun fetchGameImages(context: Activity, uuids: Array<String>?, extra: String?, callback: DownloadImagesCallback)
}

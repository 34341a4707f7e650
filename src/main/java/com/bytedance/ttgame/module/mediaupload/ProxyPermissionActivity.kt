/*
 * Lets the service request runtime permissions through a throwaway page. The permissions and the
 * request code come in the start intent. The answer goes out through the ResultReceiver extra, as
 * a bundle keyed by permission name.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.os.Bundle
import android.os.ResultReceiver
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_PERMISSIONS
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_REQUEST_CODE
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_RESULT_RECEIVER

/**
 * Asks for the permissions it is given, with no UI of its own, then sends the request code as the
 * result code with each permission's grant result, and finishes.
 */
class ProxyPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The permissions extra is required. The request code defaults to 0 when it is missing.
        requestPermissions(intent.getStringArrayExtra(KEY_PERMISSIONS)!!, intent.getIntExtra(KEY_REQUEST_CODE, 0))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val result = Bundle()
        // grantResults lines up by index with permissions. For example, [CAMERA] with
        // [PERMISSION_DENIED] stores that value under the CAMERA name. An empty answer sends an
        // empty bundle.
        permissions.forEachIndexed { i, permission -> result.putInt(permission, grantResults[i]) }
        intent.getParcelableExtra<ResultReceiver>(KEY_RESULT_RECEIVER)?.send(requestCode, result)
        finish()
    }
}

// Stand-in for the SDK core's utilities: the permission check and the build flavor (not the overseas one).
package com.bytedance.ttgame.framework.module.util

import android.content.Context
import android.content.pm.PackageManager

object PermissionUtil {
    fun hasPermissions(context: Context, vararg permissions: String) =
            permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}

fun isI18nFlavor() = false

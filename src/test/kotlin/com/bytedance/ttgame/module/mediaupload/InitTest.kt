/*
 * Checks that the init hook hands the monitor an l instance. It also checks that a later failure's
 * code 7 reaches the monitor under the module's status key.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.sdk.module.core.internal.InitHook
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import g.main.ays
import g.optional.mediaupload.l
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class InitTest : MediaTest() {

    @Test
    fun initRegistersWithTheMonitorThatHearsFailures() {
        (service as InitHook).onInit(activity.application, SdkCoreData.getInstance().config)
        assertTrue(ays.modules.last() is l)

        // Null uuids fail with code 7, which gives a known status to look for.
        service.fetchGameImages(activity, null, null, callback)
        awaitResult<Any>()
        assertEquals("gsdk_mediaupload_status_all" to 7, ays.statuses.last())
    }
}

// Stand-in for the SDK core: its server setting, the sign-in, the init hook and the event log.
package com.bytedance.ttgame.sdk.module.core.internal

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import org.json.JSONObject

object ChannelConstants {
    /** The SDK server's base url; the host points it at its server (the media server on this machine). */
    @JvmField
    var GSDK_SERVER_URL: String = System.getProperty("gsdk.server.url", "http://127.0.0.1:8080/")
}

/** The sign-in stand-in: no user until the host signs one in. */
object GameSdkConfig {
    private var signedInId: String? = null

    fun signIn(uniqueId: String?) {
        signedInId = uniqueId
    }

    fun getUniqueId() = signedInId
}

interface InitHook {
    fun onInit(app: Context?, sdkConfig: SdkConfig?)
}

class SdkCoreData private constructor() {
    val config = SdkConfig()
    val events = mutableListOf<Pair<String, JSONObject>>()

    fun sendLog(event: String, params: JSONObject) {
        events.add(event to params)
    }

    companion object {
        private val instance = SdkCoreData()

        @JvmStatic
        fun getInstance() = instance
    }
}

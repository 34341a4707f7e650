// Stand-in for the SDK's security module: the params it adds to sensitive requests, here an id of this install.
package com.bytedance.ttgame.module.secure.api

import java.util.UUID

interface ISecureService {
    val secureHeaders: Map<String, String>
}

class SecureService : ISecureService {
    override val secureHeaders = mapOf("install_id" to UUID.randomUUID().toString())
}

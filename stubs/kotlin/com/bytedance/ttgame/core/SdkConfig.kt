// Stand-in for the SDK core's configuration: only the switch to the BOE test environment.
package com.bytedance.ttgame.core

class SdkConfig {
    var mIsBoe = false
}

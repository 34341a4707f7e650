// Stand-in for the SDK core's monitor: keeps the settings of the modules that register and the statuses reported to it.
package g.main

import android.content.Context

object ays {
    val modules = mutableListOf<Any>()
    val statuses = mutableListOf<Pair<String, Int>>()

    fun a(context: Context?, settings: Any) {
        modules.add(settings)
    }

    fun a(key: String, status: Int) {
        statuses.add(key to status)
    }
}

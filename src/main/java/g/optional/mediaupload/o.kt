/*
 * Forwards the key and the status unchanged to ays.a.
 */
package g.optional.mediaupload

import g.main.ays

/** Reports a status to the core's monitor. */
object o {
    fun a(key: String, status: Int) = ays.a(key, status)
}

/*
 * Wraps the review's verdict; a() tells whether the image passed.
 */
package g.optional.mediaupload

/** The review's result. */
class g_2(private val pass: Boolean) {
    fun a() = pass
}

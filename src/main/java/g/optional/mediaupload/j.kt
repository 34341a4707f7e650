/*
 * Overloads of a: the stored image, a running byte total, or a failure code.
 */
package g.optional.mediaupload

/** Hears how an upload by [e] goes. */
interface j {
    fun a(imageInfo: k)

    fun a(total: Long)

    fun a(code: Int, message: String?)
}

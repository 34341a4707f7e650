/*
 * Holds, read-only, the upload parameters decoded from the server's envelope. e.a posts the image
 * bytes to a(). The test server sets the size and ratio limits.
 */
package g.optional.mediaupload

/** The upload parameters that the server hands out (read with Gson). */
class b(
        private val uploadUrl: String,
        private val sizeLimit: Long,
        private val ratioLimit: String?,
        private val urlTemplate: String,
        private val cdnHost: String?
) {
    /** Where the image's bytes go. */
    fun a() = uploadUrl

    /** The largest image, in bytes. */
    fun h() = sizeLimit

    /** The largest long side over short side, or null for the module's default. */
    fun i() = ratioLimit

    fun j() = urlTemplate

    fun k() = cdnHost
}

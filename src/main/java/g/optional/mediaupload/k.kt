/*
 * Holds the store's uri parsed from an upload's answer; a() returns it.
 */
package g.optional.mediaupload

/** An image held by the cloud store. */
class k(private val uri: String) {
    fun a() = uri
}

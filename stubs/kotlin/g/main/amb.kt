// Stand-in for the SDK network library's response: whether HTTP succeeded, and the body (BS).
package g.main

class amb<T>(val isSuccessful: Boolean, private val body: T?) {

    @Suppress("UNCHECKED_CAST")
    fun BS(): T = body as T
}

// Stand-in for the SDK network library's callback.
package g.main

import com.bytedance.retrofit2.Call

interface ali<T> {
    fun a(call: Call<T>?, response: amb<T>?)

    fun a(call: Call<T>?, t: Throwable)
}

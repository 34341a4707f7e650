// Stand-in for the SDK network library's call: sends its request once and answers the callback.
package com.bytedance.retrofit2

import g.main.ali

interface Call<T> {
    fun enqueue(callback: ali<T>)
}

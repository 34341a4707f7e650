// Stand-in for the SDK core's network service: hands on to Square's Retrofit with its Gson converter.
package com.bytedance.ttgame.framework.module.network

import android.os.Handler
import android.os.Looper
import com.bytedance.retrofit2.Call
import g.main.ali
import g.main.amb
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

interface IRetrofitService {
    fun createNewRetrofit(url: String): IRetrofit
}

interface IRetrofit {
    fun <T> create(service: Class<T>): T
}

class RetrofitService : IRetrofitService {

    override fun createNewRetrofit(url: String): IRetrofit {
        val retrofit = Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(SdkCallAdapterFactory)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        return object : IRetrofit {
            override fun <T> create(service: Class<T>): T = retrofit.create(service)
        }
    }
}

/** Turns Retrofit's calls into the SDK's, whose callbacks run on the main looper. */
private object SdkCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != Call::class.java) return null
        val bodyType = getParameterUpperBound(0, returnType as ParameterizedType)
        return object : CallAdapter<Any, Call<Any>> {
            override fun responseType() = bodyType

            override fun adapt(call: retrofit2.Call<Any>): Call<Any> = object : Call<Any> {
                override fun enqueue(callback: ali<Any>) {
                    val main = Handler(Looper.getMainLooper())
                    val sdkCall = this
                    call.enqueue(object : Callback<Any> {
                        override fun onResponse(c: retrofit2.Call<Any>, response: retrofit2.Response<Any>) {
                            main.post { callback.a(sdkCall, amb(response.isSuccessful, response.body())) }
                        }

                        override fun onFailure(c: retrofit2.Call<Any>, t: Throwable) {
                            main.post { callback.a(sdkCall, t) }
                        }
                    })
                }
            }
        }
    }
}

// Stand-in for the SDK network library's request annotations: Retrofit's own.
package com.bytedance.retrofit2.http

typealias GET = retrofit2.http.GET
typealias POST = retrofit2.http.POST
typealias Query = retrofit2.http.Query
typealias Body = retrofit2.http.Body

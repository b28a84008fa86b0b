/*
 * Adds authentication, client and visitor headers to each request passing through this OkHttp
 * interceptor, then passes it on down the chain. The token and visitor id are mutable fields read
 * at request time, so setting them affects later requests.
 */
package io.prinedex.proximiiolibrary.routesnapping.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class PxAuthTokenInterceptor: Interceptor {

    var restAuthToken: String? = null
    var visitorId: String? = null

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // When restAuthToken or visitorId is null, the append and toString calls produce the text
        // "null" in the header instead of leaving the header out.
        val request = chain.request().newBuilder()
                .addHeader("Authorization", StringBuilder().append("Bearer ").append(restAuthToken).toString())
                .addHeader("Client", "proximiio-android-client 5.1.11")
                .addHeader("X-PROXIMIIO-SDK-VERSION", "5.1.11")
                .addHeader("X-PROXIMIIO-VISITOR_ID", visitorId.toString())
                .build()

        val response = chain.proceed(request)
        return response
    }
}

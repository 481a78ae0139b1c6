/*
 * Adds a bearer Authorization header to every outgoing OkHttp request while a token is held, and
 * otherwise forwards the request unchanged.
 */
package com.zalvimex.mobile.data.remote

import com.zalvimex.mobile.data.TokenHolder
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val tokenHolder: TokenHolder
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenHolder.accessToken
        // Null, empty or whitespace-only tokens all skip the header.
        val request = if (!token.isNullOrBlank()) {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        return chain.proceed(request)
    }
}

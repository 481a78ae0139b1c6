/*
 * Keeps one lazily built Retrofit service per base URL. refreshBaseUrlFromPreferences drops the
 * cached service when the URL changes, and the next service() call builds a new one on the shared
 * OkHttp client.
 */
package com.zalvimex.mobile.data.remote

import com.zalvimex.mobile.BuildConfig
import com.zalvimex.mobile.data.PreferencesRepository
import com.zalvimex.mobile.data.TokenHolder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit service for the stored server URL (or the build's default) and rebuilds it
 * when that URL changes.
 */
class ApiClient(
    private val preferencesRepository: PreferencesRepository,
    tokenHolder: TokenHolder,
) {
    private val okHttp = OkHttpClient.Builder().addInterceptor(AuthInterceptor(tokenHolder)).build()

    @Volatile
    private var baseUrl = BuildConfig.DEFAULT_API_BASE_URL.trimEnd('/') + "/"

    @Volatile
    private var api: BookkeeperApi? = null

    suspend fun refreshBaseUrlFromPreferences() {
        val stored = preferencesRepository.getApiBaseUrlOrNull()
        // Both sources end in exactly one slash, as Retrofit requires of a base URL; a value
        // ending in "api//" ends in "api/".
        val url = (stored?.takeIf { it.isNotBlank() } ?: BuildConfig.DEFAULT_API_BASE_URL).trimEnd('/') + "/"
        if (url != baseUrl) {
            baseUrl = url
            api = null
        }
    }

    /**
     * The volatile read skips the lock once a service exists; the second check inside stops two
     * threads from both building one.
     */
    fun service(): BookkeeperApi =
        api ?: synchronized(this) {
            api ?: Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(okHttp)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(BookkeeperApi::class.java)
                .also { api = it }
        }
}

/*
 * Builds one shared preferences store, token holder and API client, wiring the first two into the
 * client.
 */
package com.zalvimex.mobile

import android.content.Context
import com.zalvimex.mobile.data.PreferencesRepository
import com.zalvimex.mobile.data.TokenHolder
import com.zalvimex.mobile.data.remote.ApiClient

class AppContainer(context: Context) {
    /**
     * Keeping only the application context avoids retaining the caller's context.
     */
    private val appContext = context.applicationContext

    val preferencesRepository: PreferencesRepository = PreferencesRepository(appContext)
    val tokenHolder: TokenHolder = TokenHolder()
    val apiClient: ApiClient = ApiClient(preferencesRepository, tokenHolder)
}

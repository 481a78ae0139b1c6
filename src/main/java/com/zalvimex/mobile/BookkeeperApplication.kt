package com.zalvimex.mobile

import android.app.Application
import java.util.Locale
import kotlinx.coroutines.runBlocking

class BookkeeperApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before anything formats text, so default-locale formatting uses German conventions.
        Locale.setDefault(Locale.GERMAN)
        container = AppContainer(this)
        // Load the stored base URL and restore a saved session token before the UI starts.
        runBlocking {
            container.apiClient.refreshBaseUrlFromPreferences()
            val (token, _) = container.preferencesRepository.getStoredSession()
            // A blank stored token counts as no session, and the holder stays null.
            if (!token.isNullOrBlank()) {
                container.tokenHolder.setToken(token)
            }
        }
    }
}

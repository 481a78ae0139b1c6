/*
 * Persists the API base URL and a login session (token plus user JSON) in a DataStore of string
 * preferences. Reads take the current snapshot with first(), writes go through edit, and the
 * session's two keys are always written or removed together in one edit.
 */
package com.zalvimex.mobile.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore named "settings", shared by every Context receiver.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class PreferencesRepository(private val context: Context) {

    internal object Keys {
        val API_BASE_URL = stringPreferencesKey("api_base_url")
        val AUTH_TOKEN = stringPreferencesKey("auth_token")
        val USER_JSON = stringPreferencesKey("user_json")
    }

    val apiBaseUrl: Flow<String?> = context.dataStore.data.map { prefs -> prefs[Keys.API_BASE_URL] }

    suspend fun getApiBaseUrlOrNull(): String? = apiBaseUrl.first()

    suspend fun setApiBaseUrl(url: String) {
        // Trailing slashes are stripped, so "a/b//" is stored as "a/b".
        context.dataStore.edit { it[Keys.API_BASE_URL] = url.trimEnd('/') }
    }

    // First is the token and second the user JSON; each is null when absent.
    suspend fun getStoredSession(): Pair<String?, String?> {
        val prefs = context.dataStore.data.first()
        return Pair(prefs[Keys.AUTH_TOKEN], prefs[Keys.USER_JSON])
    }

    suspend fun saveSession(token: String, userJson: String) {
        context.dataStore.edit {
            it[Keys.AUTH_TOKEN] = token
            it[Keys.USER_JSON] = userJson
        }
    }

    suspend fun clearSession() {
        context.dataStore.edit {
            it.remove(Keys.AUTH_TOKEN)
            it.remove(Keys.USER_JSON)
        }
    }
}

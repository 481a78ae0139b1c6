/*
 * Holds the current access token in a volatile field for direct reads and in a StateFlow for
 * observers; setToken updates both.
 */
package com.zalvimex.mobile.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class TokenHolder {
    @Volatile
    var accessToken: String? = null
        private set

    private val _token = MutableStateFlow<String?>(null)
    val token: StateFlow<String?> = _token.asStateFlow()

    fun setToken(value: String?) {
        accessToken = value
        _token.value = value
    }
}

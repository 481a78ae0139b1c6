/*
 * Composition local that holds the AppContainer; reading it without a provider throws.
 */
package com.zalvimex.mobile.ui

import androidx.compose.runtime.staticCompositionLocalOf
import com.zalvimex.mobile.AppContainer

val LocalAppContainer = staticCompositionLocalOf<AppContainer> {
    error("LocalAppContainer not provided")
}

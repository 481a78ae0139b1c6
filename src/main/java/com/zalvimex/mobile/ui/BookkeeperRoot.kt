/*
 * Chooses the top-level screen from the view model's state: a centered spinner while
 * bootstrapping, the login screen when logged out, otherwise the main shell, all with the app
 * container provided.
 */
package com.zalvimex.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zalvimex.mobile.BookkeeperApplication
import com.zalvimex.mobile.ui.screens.LoginScreen
import com.zalvimex.mobile.ui.screens.MainShell
import com.zalvimex.mobile.ui.viewmodel.AppViewModel

@Composable
fun BookkeeperRoot(vm: AppViewModel) {
    // The cast requires the application to be a BookkeeperApplication; any other application
    // context throws ClassCastException.
    val app = LocalContext.current.applicationContext as BookkeeperApplication
    val state by vm.state.collectAsState()
    CompositionLocalProvider(LocalAppContainer provides app.container) {
        when {
            // Bootstrapping is checked first, so login status is ignored until it ends.
            state.bootstrapping -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            !state.isLoggedIn -> LoginScreen(vm)
            else -> MainShell(vm)
        }
    }
}

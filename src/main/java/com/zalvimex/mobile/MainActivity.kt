/*
 * Single-activity entry point: the view model is built once by AppViewModelFactory from the
 * application object, and the same instance is handed to the Compose tree after each recreation.
 */
package com.zalvimex.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.zalvimex.mobile.ui.BookkeeperRoot
import com.zalvimex.mobile.ui.theme.BookkeeperTheme
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import com.zalvimex.mobile.ui.viewmodel.AppViewModelFactory

/** The app's only activity: hosts the Compose UI with one AppViewModel that outlives rotations. */
class MainActivity : ComponentActivity() {
    /**
     * The cast throws ClassCastException unless the application object is a BookkeeperApplication.
     */
    private val vm: AppViewModel by viewModels { AppViewModelFactory(application as BookkeeperApplication) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BookkeeperTheme { BookkeeperRoot(vm) } }
    }
}

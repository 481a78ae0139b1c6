/*
 * Drives the login screen of MainActivity under Robolectric against the server that StubRule
 * starts, with no stored session, so each launch begins at login. Each test waits for text through
 * waitForText, fills the form through signIn, and then checks both the screen and what the
 * preferences repository stored. The RuleChain starts the stub rule outside the compose rule, so
 * the app container already points at the server when the activity launches. BlankTokenTest puts
 * one more rule between the two, which writes a blank session before the activity reads it.
 */
package com.zalvimex.mobile.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.zalvimex.mobile.MainActivity
import com.zalvimex.mobile.R
import com.zalvimex.mobile.StubRule
import com.zalvimex.mobile.createMainThreadComposeRule
import com.zalvimex.mobile.ui.screens.waitForText
import com.zalvimex.mobile.ui.screens.waitUntilAfterIdle
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoginTest {
    /**
     * email = null leaves no stored session, so the app opens at the login screen.
     */
    private val stub = StubRule(email = null)
    private val compose = createMainThreadComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun str(id: Int) = compose.activity.getString(id)
    /**
     * These are getters, so the container and the view model are looked up only while a test runs,
     * after the rules have started the app and the activity.
     */
    private val prefs get() = stub.app.container.preferencesRepository
    /**
     * ViewModelProvider on the activity returns the instance the screen already uses, so this
     * reads the live login error.
     */
    private val loginError get() = ViewModelProvider(compose.activity)[AppViewModel::class.java].state.value.loginError

    private fun signIn(email: String, password: String) {
        // Waits for the button first, because the activity may still be composing when the test
        // starts.
        compose.waitForText(str(R.string.login_button))
        compose.onNodeWithText(str(R.string.login_email)).performTextInput(email)
        compose.onNodeWithText(str(R.string.login_password)).performTextInput(password)
        compose.onNodeWithText(str(R.string.login_button)).performClick()
    }

    @Test
    fun startShowsLoginWithStoredUrlThenSignsIn() {
        // The form is prefilled with the stored base URL, which the stub set to its own server.
        compose.waitForText(stub.server.baseUrl)
        signIn("alice@example.com", "alice-pass")
        // alice has no ledger yet: the shell's top bar says so.
        compose.waitForText(str(R.string.nav_no_ledger))
        // A successful sign-in stores a session whose first part is non-null.
        assertNotNull(runBlocking { prefs.getStoredSession().first })
    }

    @Test
    fun badPasswordShowsTheServersError() {
        signIn("alice@example.com", "wrong")
        compose.waitForText("Invalid email or password")
        // A rejected sign-in stores nothing.
        assertNull(runBlocking { prefs.getStoredSession().first })
    }

    @Test
    fun blankUrlIsRefusedAndAnUnreachableServerShowsAnError() {
        compose.waitForText(stub.server.baseUrl)
        // A whitespace-only URL is refused with a hint, and the stored URL stays the stub
        // server's.
        compose.onNodeWithText(stub.server.baseUrl).performTextReplacement("  ")
        compose.onNodeWithText(str(R.string.login_save_server_url)).performClick()
        compose.waitForText(str(R.string.settings_save_failed_hint))
        assertEquals(stub.server.baseUrl, runBlocking { prefs.getApiBaseUrlOrNull() })

        // ServerSocket(0) binds a free port and closes it at once, so the URL points at a port
        // where nothing listens; it still saves, but sign-in fails to connect.
        val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        compose.onNodeWithText(str(R.string.login_api_base_url)).performTextReplacement(dead)
        compose.onNodeWithText(str(R.string.login_save_server_url)).performClick()
        compose.waitForText(str(R.string.login_saved))
        signIn("alice@example.com", "alice-pass")
        // The connection error text is not a string resource, so the test reads it from the view
        // model state and then checks that it is shown.
        compose.waitUntilAfterIdle { loginError != null }
        compose.onNodeWithText(loginError!!).assertExists()
    }
}

/** A stored but blank token is no session: the app starts at the login screen. */
@RunWith(RobolectricTestRunner::class)
class BlankTokenTest {
    private val stub = StubRule(email = null)
    /**
     * Runs between the stub and compose rules: after the app container exists, before the activity
     * reads the session.
     */
    private val blankSession = object : ExternalResource() {
        override fun before() = runBlocking { stub.app.container.preferencesRepository.saveSession(" ", "{}") }
    }
    private val compose = createMainThreadComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(blankSession).around(compose)

    @Test
    fun blankStoredTokenStartsAtLogin() {
        compose.waitForText(compose.activity.getString(R.string.login_button))
        // A session with only a space as its token leaves the token holder empty.
        assertNull(stub.app.container.tokenHolder.accessToken)
    }
}

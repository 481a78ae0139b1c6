/*
 * Exercises the shell that opens straight from a stored session: the top bar with the current
 * ledger, the navigation drawer, the ledger picker, Settings and pull-to-refresh. StubRule with
 * its defaults stores a signed-in session, LedgerSeed creates the current ledger "Household", and
 * the seed block adds a second ledger "Trip". The chain runs stub, then seed, then compose, so the
 * server data exists before the activity starts. Tests act through the UI and check the outcome
 * both in AppViewModel state and on the server through stub.call.
 */
package com.zalvimex.mobile.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import com.zalvimex.mobile.MainActivity
import com.zalvimex.mobile.R
import com.zalvimex.mobile.StubRule
import com.zalvimex.mobile.createMainThreadComposeRule
import com.zalvimex.mobile.data.dto.CreateLedgerRequest
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.SetCurrentLedgerRequest
import com.zalvimex.mobile.data.dto.UpdateLedgerRequest
import com.zalvimex.mobile.ui.screens.LedgerSeed
import com.zalvimex.mobile.ui.screens.waitForText
import com.zalvimex.mobile.ui.screens.waitUntilAfterIdle
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** alice's stored session, with her current ledger "Household" and a second ledger "Trip". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainShellTest {
    private val stub = StubRule()
    private lateinit var trip: LedgerDto
    /**
     * Runs inside the seed rule after its own ledger exists; trip is kept for its id, which later
     * checks compare against.
     */
    private val seed = LedgerSeed(stub) {
        trip = stub.call { createLedger(CreateLedgerRequest("Trip")).body()!! }
    }
    private val compose = createMainThreadComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(seed).around(compose)

    private fun str(id: Int) = compose.activity.getString(id)
    /**
     * A getter, so every read sees the view model's latest state value.
     */
    private val state get() = ViewModelProvider(compose.activity)[AppViewModel::class.java].state.value

    /**
     * Opens the drawer through its menu icon, then clicks the item whose text is the given string
     * resource.
     */
    private fun drawerTo(label: Int) {
        compose.onNodeWithContentDescription(str(R.string.content_desc_menu)).performClick()
        compose.onNodeWithText(str(label)).performClick()
    }

    /**
     * Swipes from the centre of the root to its bottom edge, the pull gesture that starts a
     * refresh.
     */
    private fun pull() = compose.onRoot().performTouchInput { swipeDown(startY = centerY, endY = bottom) }

    @Test
    fun startRestoresSessionAndDrawerTopBarAndCreateButtonNavigate() {
        // The stored session opens the shell directly, with the current ledger in the top bar.
        compose.waitForText("Household")
        // The missing login button shows that the session was restored instead of the login screen
        // being shown.
        compose.onNodeWithText(str(R.string.login_button)).assertDoesNotExist()
        compose.onNodeWithText(str(R.string.nav_create_transaction)).performClick()
        compose.waitForText(str(R.string.editor_title_new))
        compose.onNodeWithContentDescription(str(R.string.content_desc_back)).performClick()
        compose.waitForText(str(R.string.nav_create_transaction))
        drawerTo(R.string.nav_settings)
        compose.waitForText(str(R.string.settings_signed_in_as))
        // The create button belongs to Home only, so its absence shows that Settings replaced
        // Home.
        compose.onNodeWithText(str(R.string.nav_create_transaction)).assertDoesNotExist()
        drawerTo(R.string.nav_home)
        compose.waitForText(str(R.string.nav_create_transaction))
    }

    @Test
    fun logOutFromTheDrawer() {
        compose.waitForText("Household")
        drawerTo(R.string.nav_log_out)
        compose.waitForText(str(R.string.login_button))
        assertNull(runBlocking { stub.app.container.preferencesRepository.getStoredSession().first })
    }

    @Test
    fun chooseLedgerFromTheTopBar() {
        compose.waitForText("Household")
        // The top bar's ledger name is the clickable node with that text, which sets it apart from
        // other nodes showing the same name.
        compose.onNode(hasText("Household") and hasClickAction()).performClick()
        compose.waitForText("Trip")
        compose.onNodeWithText("Trip").performClick()
        compose.waitForText(str(R.string.nav_create_transaction))
        compose.onNode(hasText("Trip") and hasClickAction()).assertExists()
        // The choice made in the UI is stored on the server as the current ledger.
        assertEquals(trip.id, stub.call { getCurrentLedger().currentLedgerId })
    }

    @Test
    fun settingsSavesUrlReloadsLedgersAndOpensLedgerSetup() {
        compose.waitForText("Household")
        drawerTo(R.string.nav_settings)
        compose.waitForText(stub.server.baseUrl)
        // Appends a trailing slash; the assertion below shows that the stored URL comes back
        // without it.
        compose.onNodeWithText(stub.server.baseUrl).performTextReplacement(stub.server.baseUrl + "/")
        compose.onNodeWithText(str(R.string.settings_save_server_url)).performClick()
        compose.waitForText(str(R.string.settings_saved_hint))
        assertEquals(stub.server.baseUrl, runBlocking { stub.app.container.preferencesRepository.getApiBaseUrlOrNull() })
        // A switch made elsewhere shows after a reload.
        stub.call { setCurrentLedger(SetCurrentLedgerRequest(trip.id)) }
        compose.onNodeWithText(str(R.string.settings_reload_ledgers)).performClick()
        compose.waitUntilAfterIdle { state.currentLedger?.id == trip.id }
        // The closed drawer holds an item of the same name.
        compose.onNode(hasText(str(R.string.settings_ledger_setup)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performClick()
        compose.waitForText(str(R.string.ledger_mgmt_title))
    }

    @Test
    fun pullRefreshReloadsAndFailedLoadsKeepOrClearLedgers() {
        compose.waitForText("Household")
        // Renames the ledger on the server directly; only a pull makes the app fetch the new name.
        stub.call { updateLedger(seed.ledger.id, UpdateLedgerRequest(name = "Home budget")) }
        pull()
        compose.waitForText("Home budget")
        // With the server gone, a pull keeps the ledgers and shows the error, under the top bar
        // and on Home, whose reload fails the same way...
        stub.server.stop()
        pull()
        compose.waitUntilAfterIdle { state.workspaceError != null }
        // Exactly two nodes must show the error: one under the top bar and one on Home.
        compose.waitUntilAfterIdle { compose.onAllNodesWithText(state.workspaceError!!).fetchSemanticsNodes().size == 2 }
        compose.onNodeWithText("Home budget").assertExists()
        // ...while a blocking reload from Settings clears them.
        drawerTo(R.string.nav_settings)
        compose.onNodeWithText(str(R.string.settings_reload_ledgers)).performClick()
        compose.waitForText(str(R.string.nav_no_ledger))
        // After the failed blocking reload the ledger list is empty and the top bar shows the
        // no-ledger text.
        assertEquals(emptyList<LedgerDto>(), state.ledgers)
    }
}

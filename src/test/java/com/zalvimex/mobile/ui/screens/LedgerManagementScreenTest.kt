/*
 * UI tests of the ledger setup screen: the ledger's details, categories, accounts, labels and
 * members. openSetup reaches the screen through the drawer, and the helpers confine lookups to
 * dialogs or popup menus, so matching text on the page behind does not match. confirm presses a
 * dialog button and waits for every dialog to close. Each test acts through the UI and then checks
 * the server through stub.call. LedgerSetupAsMemberTest runs as the second user in a ledger the
 * first user shared with them.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zalvimex.mobile.MainActivity
import com.zalvimex.mobile.R
import com.zalvimex.mobile.StubRule
import com.zalvimex.mobile.createMainThreadComposeRule
import com.zalvimex.mobile.data.dto.CreateLedgerRequest
import com.zalvimex.mobile.data.dto.CreateTransactionRequest
import com.zalvimex.mobile.data.dto.LoginRequest
import com.zalvimex.mobile.data.dto.SetCurrentLedgerRequest
import com.zalvimex.mobile.data.dto.ShareLedgerRequest
import com.zalvimex.mobile.ui.util.formatMoney
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Opens the ledger setup through the drawer and waits for [waitFor] on it. */
private fun AndroidComposeTestRule<*, MainActivity>.openSetup(waitFor: String) {
    val menu = activity.getString(R.string.content_desc_menu)
    // The menu icon exists only once the shell has opened; the wait allows up to 10 seconds.
    waitUntil(10_000) { onAllNodesWithContentDescription(menu).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription(menu).performClick()
    onNodeWithText(activity.getString(R.string.nav_ledger)).performClick()
    waitForText(waitFor)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LedgerManagementScreenTest {
    private val stub = StubRule()
    private val seed = LedgerSeed(stub)
    private val compose = createMainThreadComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(seed).around(compose)

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun inMenu(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))
    private fun type(field: String, text: String) = inDialog(field).performTextReplacement(text)
    /**
     * Scrolls the node into view before clicking, since the section may lie below the visible part
     * of the page.
     */
    private fun SemanticsNodeInteraction.click() = performScrollTo().performClick()
    /** Presses a dialog's button and waits until the dialog has closed. */
    private fun confirm(button: String) {
        inDialog(button).performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
    }
    /**
     * Substring matching finds values embedded in longer lines, such as amounts or user ids.
     */
    private fun waitSub(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * The seeded category "Food" shows that the setup screen has loaded.
     */
    private fun open() = compose.openSetup("Food")

    /** Section "Add" buttons in screen order: categories, accounts, labels. */
    private fun add(section: Int) = compose.onAllNodesWithText(str(R.string.ledger_add))[section].click()

    @Test
    fun createsANewLedgerAndSwitchesToIt() {
        open()
        compose.onNodeWithText(str(R.string.ledger_new_name)).performScrollTo().performTextInput("Travel")
        compose.onNodeWithText(str(R.string.ledger_create_switch)).click()
        // Polls the server until the ledger exists, then until it is the current one.
        compose.waitUntilAfterIdle { stub.call { getLedgers() }.any { it.name == "Travel" } }
        val travel = stub.call { getLedgers() }.single { it.name == "Travel" }
        compose.waitUntilAfterIdle { stub.call { getCurrentLedger() }.currentLedgerId == travel.id }
        // The workspace reloads with the new ledger current: the setup now shows its empty lists.
        waitGone("Food")
        compose.waitForText("Travel")
    }

    @Test
    fun savesNameDescriptionPeriodDayAndDefaultAccounts() {
        open()
        // Picks a day other than the stored one, so the save has to change it: 2 becomes 3, any
        // other day becomes 2.
        val day = if (seed.ledger.periodStartDay == 2) 3 else 2
        compose.onNodeWithText(str(R.string.ledger_field_name)).performTextReplacement("Home")
        compose.onNodeWithText(str(R.string.ledger_field_description_optional)).performTextInput("Shared costs")
        compose.onNodeWithText(str(R.string.ledger_period_start_day)).click()
        // The period-day menu lists the days as plain numbers.
        inMenu("$day").click()
        compose.onNodeWithText(str(R.string.ledger_default_account_label)).click()
        // Only the transaction default is set; both transfer defaults stay at None.
        inMenu("Savings").performClick()
        compose.onNodeWithText(str(R.string.ledger_save)).click()
        compose.waitUntilAfterIdle { stub.call { getLedgers() }.single().name == "Home" }
        val ledger = stub.call { getLedgers() }.single()
        assertEquals(listOf("Shared costs", day), listOf(ledger.description, ledger.periodStartDay))
        // The defaults are saved by a second request, once the ledger's update has answered.
        compose.waitUntilAfterIdle { stub.call { getLedgerAccountDefaults(ledger.id) }.body()!!.defaultTransactionAccountId != null }
        val defaults = stub.call { getLedgerAccountDefaults(ledger.id) }.body()!!
        // "None" stays unset rather than failing the save.
        assertEquals(listOf(seed.savings.id, null, null), defaults.let {
            listOf(it.defaultTransactionAccountId, it.defaultTransferSourceAccountId, it.defaultTransferDestinationAccountId)
        })
    }

    @Test
    fun addsEditsAndDeletesCategoriesWithUsageCounts() {
        stub.call { createTransaction(CreateTransactionRequest(12.0, "Bread", "EXPENSE", seed.checking.id, seed.ledger.id, seed.food.id)) }
        open()
        // The Bread expense gives Food a usage count of 1.
        compose.onNodeWithText(str(R.string.ledger_category_usage_tx, 1), substring = true).assertExists()
        add(0)
        type(str(R.string.ledger_field_name), "Salary")
        inDialog(str(R.string.editor_field_type)).performClick()
        inMenu(str(R.string.enum_transaction_income)).performClick()
        // A blank description is sent as null.
        type(str(R.string.ledger_field_description_optional), "   ")
        confirm(str(R.string.ledger_dialog_create))
        compose.waitForText("Salary")
        val salary = stub.call { getCategories(seed.ledger.id) }.single { it.name == "Salary" }
        assertEquals(listOf("INCOME", null), listOf(salary.type, salary.description))

        compose.onAllNodesWithContentDescription(str(R.string.content_desc_edit_category))[0].click()
        // The edit dialog's name field holds "Food", so it is found by that value.
        type("Food", "Groceries")
        confirm(str(R.string.editor_save))
        compose.waitForText("Groceries")
        // Index 1 is the second category's delete button; the final check shows that Salary was
        // removed.
        compose.onAllNodesWithContentDescription(str(R.string.content_desc_delete_category))[1].click()
        confirm(str(R.string.editor_delete))
        waitGone("Salary")
        assertEquals(listOf("Groceries"), stub.call { getCategories(seed.ledger.id) }.map { it.name })
    }

    @Test
    fun addsEditsAndDeletesAccounts() {
        open()
        add(1)
        type(str(R.string.ledger_field_name), "Wallet")
        inDialog(str(R.string.editor_field_type)).performClick()
        inMenu(str(R.string.enum_account_cash)).performClick()
        // Sets the initial balance to 50, which the list shows and the server stores.
        type(str(R.string.ledger_dialog_field_balance), "50")
        confirm(str(R.string.ledger_dialog_create))
        compose.waitForText("Wallet")
        compose.onNodeWithText(formatMoney(50.0), substring = true).assertExists()
        val wallet = stub.call { getAccounts(seed.ledger.id) }.single { it.name == "Wallet" }
        assertEquals(listOf("CASH", 50.0), listOf(wallet.type, wallet.initialBalance))

        compose.onAllNodesWithContentDescription(str(R.string.content_desc_edit_account))[0].click()
        type(str(R.string.ledger_dialog_field_balance), "1200")
        confirm(str(R.string.editor_save))
        waitSub(formatMoney(1200.0))
        // Index 2 is the third account, Wallet, after Checking and Savings.
        compose.onAllNodesWithContentDescription(str(R.string.content_desc_delete_account))[2].click()
        confirm(str(R.string.editor_delete))
        waitGone("Wallet")
        assertEquals(listOf("Checking", "Savings"), stub.call { getAccounts(seed.ledger.id) }.map { it.name })
    }

    @Test
    fun addsEditsAndDeletesLabels() {
        open()
        add(2)
        type(str(R.string.ledger_field_name), "Trip")
        type(str(R.string.ledger_dialog_field_color_hex), "#3B82F6")
        confirm(str(R.string.ledger_dialog_create))
        compose.waitForText("Trip")
        compose.onNodeWithText(str(R.string.ledger_label_usage, 0)).assertExists()
        // With a single label no index is needed.
        compose.onNodeWithContentDescription(str(R.string.content_desc_edit_label)).click()
        type(str(R.string.ledger_dialog_field_color_hex), "#FF0000")
        confirm(str(R.string.editor_save))
        compose.waitUntilAfterIdle { stub.call { getLabels(seed.ledger.id) }.single().color == "#FF0000" }
        compose.onNodeWithContentDescription(str(R.string.content_desc_delete_label)).click()
        confirm(str(R.string.editor_delete))
        waitGone("Trip")
        assertEquals(0, stub.call { getLabels(seed.ledger.id) }.size)
    }

    @Test
    fun sharesWithBobListsHimAndRemovesHim() {
        // Logs bob in through the API only to learn his user id, which the member list displays.
        val bobId = stub.call { login(LoginRequest("bob@example.com", "bob-pass")) }.body()!!.user.id
        open()
        compose.waitForText(str(R.string.ledger_share_email_label))
        compose.onNodeWithText(str(R.string.ledger_share_email_label)).performScrollTo().performTextInput("bob@example.com")
        compose.onNodeWithText(str(R.string.ledger_share_add)).click()
        compose.waitForText(str(R.string.ledger_share_success))
        waitSub(bobId)
        compose.onNodeWithContentDescription(str(R.string.content_desc_remove_member)).click()
        confirm(str(R.string.editor_delete))
        // The removed member drops from the list.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(bobId, substring = true).fetchSemanticsNodes().isEmpty() }
        // After the removal only the owner remains.
        assertEquals(listOf("OWNER"), stub.call { getLedgerMembers(seed.ledger.id) }.map { it.role })
    }

    @Test
    fun aFailedDeleteStillClosesTheDialogAndShowsTheError() {
        // The transaction keeps an account in use, so the server refuses the delete at index 0 and
        // its message, containing "still used", is shown.
        stub.call { createTransaction(CreateTransactionRequest(5.0, "Tea", "EXPENSE", seed.checking.id, seed.ledger.id)) }
        open()
        compose.onAllNodesWithContentDescription(str(R.string.content_desc_delete_account))[0].click()
        confirm(str(R.string.editor_delete))
        waitSub("still used")
        assertEquals(2, stub.call { getAccounts(seed.ledger.id) }.size)
    }
}

/** Bob in a ledger alice shared with him: he sees the members but cannot share or remove. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LedgerSetupAsMemberTest {
    /**
     * Signs the app in as bob instead of the default user.
     */
    private val stub = StubRule("bob@example.com", "bob-pass")
    private val shared = object : ExternalResource() {
        override fun before() {
            // Saves bob's token, acts as alice to create and share the ledger, then restores bob's
            // token so that he makes it his current ledger.
            val holder = stub.app.container.tokenHolder
            val bobToken = holder.accessToken
            stub.call {
                holder.setToken(login(LoginRequest("alice@example.com", "alice-pass")).body()!!.accessToken)
                val ledger = createLedger(CreateLedgerRequest("Flat")).body()!!
                shareLedger(ledger.id, ShareLedgerRequest("bob@example.com"))
                holder.setToken(bobToken)
                setCurrentLedger(SetCurrentLedgerRequest(ledger.id))
            }
        }
    }
    private val compose = createMainThreadComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(shared).around(compose)

    @Test
    fun onlyTheOwnerMayShare() {
        val ownerOnly = compose.activity.getString(R.string.ledger_share_owner_only)
        compose.openSetup(compose.activity.getString(R.string.ledger_mgmt_current_ledger))
        // Waits until the member list shows bob's id.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("user-bob", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(ownerOnly).assertExists()
        // A member sees neither the share field nor any remove button.
        compose.onNodeWithText(compose.activity.getString(R.string.ledger_share_email_label)).assertDoesNotExist()
        compose.onNodeWithContentDescription(compose.activity.getString(R.string.content_desc_remove_member)).assertDoesNotExist()
    }
}

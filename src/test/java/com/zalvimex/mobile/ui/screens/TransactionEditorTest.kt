/*
 * Exercises the transaction and transfer editor through MainActivity's UI against the stub server.
 * The seed adds an income category Wages and labels Trip and Gift to the base ledger before the
 * activity launches, while some tests create further entries over the stub API after launch and
 * wait for Home to show them. Small helpers open the new-entry editor, drive the label picker
 * sheet, and save, then wait for Home to reload. Each test ends by reading the stored transaction
 * or transfer back from the server and comparing its fields.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.espresso.Espresso
import com.zalvimex.mobile.MainActivity
import com.zalvimex.mobile.R
import com.zalvimex.mobile.StubRule
import com.zalvimex.mobile.createMainThreadComposeRule
import com.zalvimex.mobile.data.dto.CreateCategoryRequest
import com.zalvimex.mobile.data.dto.CreateLabelRequest
import com.zalvimex.mobile.data.dto.CreateTransactionRequest
import com.zalvimex.mobile.data.dto.CreateTransferRequest
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TransactionEditorTest {
    private val stub = StubRule()
    /**
     * Assigned inside the seed lambda, which runs in the seed's before step, so they are set
     * before any test body reads them.
     */
    private lateinit var trip: LabelWithUsageCountDto
    private lateinit var gift: LabelWithUsageCountDto
    private val seed = LedgerSeed(stub) {
        stub.call {
            createCategory(CreateCategoryRequest("Wages", ledger.id, "INCOME"))
            trip = createLabel(CreateLabelRequest("Trip", ledger.id)).body()!!
            gift = createLabel(CreateLabelRequest("Gift", ledger.id)).body()!!
        }
    }
    private val compose = createMainThreadComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(seed).around(compose)

    /**
     * Resolves strings from the running activity so expected texts match what the screen renders,
     * with format arguments passed through.
     */
    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Finds a field by its label text and replaces its whole content rather than appending to it.
     */
    private fun type(label: Int, text: String) = compose.onNodeWithText(str(label)).performTextReplacement(text)

    // With one entry on Home its edit button sits under the create button, which a touch would hit.
    private fun openEditButton() = compose.onNodeWithContentDescription("Edit").performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The create button appearing means Home has loaded; the transfer mode toggle appearing means
     * the editor is open.
     */
    private fun openNewEntry() {
        compose.waitForText(str(R.string.nav_create_transaction))
        click(str(R.string.nav_create_transaction))
        compose.waitForText(str(R.string.editor_mode_transfer))
    }

    private fun openLabelPicker() {
        // Requiring a click action picks the labels section row rather than any other node with
        // the same text, and scrolling brings it on screen first.
        compose.onNode(hasText(str(R.string.editor_section_labels)) and hasClickAction()).performScrollTo().performClick()
        compose.waitForText(str(R.string.editor_labels_filter_hint))
    }

    /** In the picker sheet: toggles the named chips, creates [create] from the filter, closes with back. */
    private fun pickLabels(vararg names: String, create: String? = null) {
        openLabelPicker()
        // isSelectable limits the match to picker chips, so a label name shown elsewhere is not
        // clicked instead; each click toggles that chip.
        names.forEach { compose.onNode(hasText(it) and isSelectable()).performClick() }
        if (create != null) {
            val button = str(R.string.editor_labels_create_named, create)
            // Typing the name into the filter is what makes the create button carrying that name
            // appear.
            compose.onNodeWithText(str(R.string.editor_labels_filter_hint)).performTextInput(create)
            compose.onNodeWithText(button).performClick()
            // The button disappears once the server has answered, so the new label exists before
            // the sheet is closed.
            compose.waitUntil(10_000) { compose.onAllNodesWithText(button).fetchSemanticsNodes().isEmpty() }
        }
        // Back closes the sheet, and the wait below holds until its filter hint is gone.
        Espresso.pressBack()
        compose.waitUntil { compose.onAllNodesWithText(str(R.string.editor_labels_filter_hint)).fetchSemanticsNodes().isEmpty() }
    }

    /** Saves, then waits for the editor to close and the reloaded Home to show [description]. */
    private fun saveAndSeeOnHome(description: String) {
        // The create button showing again means the editor closed; the description showing means
        // Home reloaded with the saved entry.
        click(str(R.string.editor_save))
        compose.waitForText(str(R.string.nav_create_transaction))
        compose.waitForText(description)
    }

    @Test
    fun createsATransactionWithLabelsAndOneCreatedFromTheFilter() {
        openNewEntry()
        // Switches the type dropdown to income, so the Wages income category can be chosen below.
        click(str(R.string.editor_field_type))
        click(str(R.string.enum_transaction_income))
        type(R.string.editor_field_amount, "42.5")
        type(R.string.editor_field_description, "Bonus")
        click(str(R.string.editor_field_account))
        // Account options are matched by their rendered text, icon included.
        click("🏦 Savings")
        click(str(R.string.editor_field_category))
        click("Wages")
        // The date is typed as ISO text, yesterday, which still falls inside the seeded period.
        type(R.string.editor_field_date, "${seed.yesterday}")
        // Toggles Trip on and creates Holiday from the filter, giving two labels on the saved
        // entry.
        pickLabels("Trip", create = "Holiday")
        compose.onNodeWithText("Holiday").assertExists()
        saveAndSeeOnHome("Bonus")

        val tx = stub.call { getTransactions(seed.ledger.id).transactions.orEmpty().single() }
        assertEquals(listOf(42.5, "INCOME", seed.savings.id, "Wages"), listOf(tx.amount, tx.type, tx.accountId, tx.category?.name))
        // The stored date is compared by prefix, so anything after the day part is ignored.
        assertTrue(tx.date.startsWith("${seed.yesterday}"))
        assertEquals(setOf("Trip", "Holiday"), tx.labels.orEmpty().map { it.name }.toSet())
    }

    @Test
    fun aLabelThatCannotBeCreatedShowsTheErrorAndCanBeTriedAgain() {
        openNewEntry()
        openLabelPicker()
        compose.onNodeWithText(str(R.string.editor_labels_filter_hint)).performTextInput("Holiday")
        // Stopping the server makes the label creation fail, which the editor must report.
        stub.server.stop()
        click(str(R.string.editor_labels_create_named, "Holiday"))
        compose.waitForText(str(R.string.editor_error_generic))
        // The create button being enabled again shows the user can retry after the error.
        compose.onNodeWithText(str(R.string.editor_labels_create_named, "Holiday")).assertIsEnabled()
    }

    @Test
    fun createsATransferBetweenTwoAccounts() {
        openNewEntry()
        click(str(R.string.editor_mode_transfer))
        compose.waitForText(str(R.string.editor_title_new_transfer))
        type(R.string.editor_field_amount, "250")
        type(R.string.editor_field_description, "Put aside")
        // Only the destination is chosen; the check below expects Checking as the source the
        // editor picked on its own.
        click(str(R.string.editor_field_destination_account))
        click("🏦 Savings")
        saveAndSeeOnHome("Put aside")

        val tf = stub.call { getTransfers(seed.ledger.id).single() }
        assertEquals(listOf(250.0, seed.checking.id, seed.savings.id), listOf(tf.amount, tf.sourceAccountId, tf.destinationAccountId))
    }

    @Test
    fun editsATransferAddingAndRemovingLabels() {
        val id = stub.call {
            // The transfer is created after launch with Trip already attached, so Home must reload
            // to show it.
            val tf = createTransfer(CreateTransferRequest(80.0, "Move", seed.checking.id, seed.savings.id, seed.ledger.id)).body()!!
            addLabelToTransfer(tf.id, mapOf("labelId" to trip.id))
            tf.id
        }
        compose.waitForText("Move")
        openEditButton()
        compose.waitForText(str(R.string.editor_title_edit_transfer))
        // The account summary text appearing shows the loaded transfer's accounts have been filled
        // in.
        compose.waitForText("Checking → Savings")
        type(R.string.editor_field_amount, "90")
        // Toggling Trip turns it off and Gift on, so only Gift should remain after saving.
        pickLabels("Trip", "Gift")
        compose.onNodeWithText("Gift").assertExists()
        saveAndSeeOnHome("Move")

        val tf = stub.call { getTransfer(id).body()!! }
        assertEquals(90.0, tf.amount, 0.0)
        assertEquals(listOf("Gift"), tf.labels.orEmpty().map { it.name })
    }

    @Test
    fun deletesATransactionAfterTheConfirmDialog() {
        stub.call { createTransaction(CreateTransactionRequest(3.2, "Coffee", "EXPENSE", seed.checking.id, seed.ledger.id)) }
        compose.waitForText("Coffee")
        openEditButton()
        compose.waitForText(str(R.string.editor_title_edit_transaction))
        // The delete button appears only once the existing entry has loaded into the editor.
        compose.waitForText(str(R.string.editor_delete))
        click(str(R.string.editor_delete))
        compose.waitForText(str(R.string.editor_confirm_delete_transaction))
        // Matching inside the dialog picks its confirm button, not the editor's button with the
        // same text.
        compose.onNode(hasText(str(R.string.editor_delete)) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText(str(R.string.nav_create_transaction))
        // The list must drop Coffee after the reload before the server is checked.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Coffee").fetchSemanticsNodes().isEmpty() }
        assertTrue(stub.call { getTransactions(seed.ledger.id).transactions.orEmpty().isEmpty() })
    }
}

/*
 * Drives the plans screen of MainActivity through its UI against the stub server, then reads the
 * stored plans back to check what the server holds. StubRule starts first, LedgerSeed then adds
 * the base ledger plus two plans over the stub API, and only after that does the compose rule
 * launch the activity, so the first load already sees all seeded data. Each test reaches the plans
 * list through the side menu with openPlans, acts on the screen, and compares fields from plans().
 * Every step waits for text to appear because the app loads over real sockets.
 */
package com.zalvimex.mobile.ui.screens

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
import com.zalvimex.mobile.data.dto.CreatePlannedPlanBodyDto
import com.zalvimex.mobile.data.dto.PlannedPlanTransactionCreateDto
import com.zalvimex.mobile.ui.util.formatMoney
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlannedPlansTest {
    private val stub = StubRule()
    /**
     * Both plans share one checking/Food expense template; Rent is given no start or end date and
     * stays active, while Gym ran from six months ago to two months ago, so it is listed only once
     * archived plans are shown.
     */
    private val seed = LedgerSeed(stub) {
        stub.call {
            val tx = PlannedPlanTransactionCreateDto(checking.id, food.id, "EXPENSE")
            createPlannedPlan(ledger.id, CreatePlannedPlanBodyDto(PLAN_TYPE_TRANSACTION, "Rent", 900.0, transaction = tx))
            // Dates are sent as the ISO yyyy-MM-dd text that LocalDate.toString produces.
            val ended = "${today.minusMonths(2)}"
            createPlannedPlan(ledger.id, CreatePlannedPlanBodyDto(PLAN_TYPE_TRANSACTION, "Gym", 30.0, "${today.minusMonths(6)}", ended, transaction = tx))
        }
    }
    private val compose = createMainThreadComposeRule<MainActivity>()

    /**
     * The order is required: the stub server must run before the seed calls it, and the seed must
     * finish before the compose rule launches the activity that loads the data.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(seed).around(compose)

    private fun str(id: Int) = compose.activity.getString(id)

    /**
     * Waiting for the seeded Checking account shows the first screen has loaded before the menu is
     * used; waiting for the new-plan button shows the plans screen is up.
     */
    private fun openPlans() {
        compose.waitForText("Checking")
        compose.onNodeWithContentDescription(str(R.string.content_desc_menu)).performClick()
        compose.onNodeWithText(str(R.string.nav_plans)).performClick()
        compose.waitForText(str(R.string.plans_new_cta))
    }

    /**
     * Reads the plans straight from the server, so assertions check what was stored rather than
     * what the screen shows.
     */
    private fun plans() = stub.call { getPlannedPlans(seed.ledger.id, true).plans }

    @Test
    fun listShowsActivePlansAndArchivedOnTheCheckbox() {
        openPlans()
        compose.waitForText("Rent")
        compose.onNodeWithText(formatMoney(900.0)).assertExists()
        // Gym has already ended, so before the archive checkbox is ticked no node may show it.
        compose.onAllNodesWithText("Gym").fetchSemanticsNodes().let { assertEquals(0, it.size) }
        compose.onNodeWithText(str(R.string.plans_archive)).performClick()
        compose.waitForText("Gym")
        // The suffix resource is trimmed so that the exact-text match finds the node even if the
        // resource carries surrounding spaces.
        compose.onNodeWithText(str(R.string.plans_inactive_suffix).trim()).assertExists()
    }

    @Test
    fun editingAPlanKeepsItsKindAndSavesTheAmount() {
        openPlans()
        compose.waitForText("Rent")
        compose.onNodeWithText("Rent").performClick()
        // Once loaded, the kind is shown as locked and cannot be switched.
        compose.waitForText(str(R.string.plans_editor_kind_locked))
        compose.onNodeWithText(str(R.string.plans_kind_transaction)).assertExists()
        compose.onNodeWithText(str(R.string.plans_kind_transfer)).assertDoesNotExist()
        // Replacement clears the loaded 900 first; typing would append to it.
        compose.onNodeWithText(str(R.string.plans_field_amount)).performTextReplacement("950")
        compose.onNodeWithText(str(R.string.editor_save)).performScrollTo().performClick()
        // The list showing the formatted 950 signals the save has finished before the server is
        // queried.
        compose.waitForText(formatMoney(950.0))
        val rent = plans().single { it.name == "Rent" }
        assertEquals(950.0, rent.amount, 0.0)
        // The category id surviving the edit shows that the transaction template was kept, not
        // just the amount.
        assertEquals(seed.food.id, rent.transaction?.categoryId)
    }

    @Test
    fun createdTransferPlanBecomesAnEntryOfThePeriodOnceHomeLoads() {
        openPlans()
        compose.onNodeWithText(str(R.string.plans_new_cta)).performClick()
        compose.waitForText(str(R.string.plans_kind_transfer))
        compose.onNodeWithText(str(R.string.plans_kind_transfer)).performClick()
        compose.onNodeWithText(str(R.string.plans_field_name)).performTextInput("Monthly saving")
        compose.onNodeWithText(str(R.string.plans_field_amount)).performTextInput("200")
        // No accounts are picked by hand, so the check below relies on the editor's own default
        // choosing Savings as the destination.
        compose.onNodeWithText(str(R.string.plans_create_submit)).performScrollTo().performClick()
        // The name field holds the same text: wait for the editor to close on the server's answer.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(str(R.string.plans_create_submit)).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Monthly saving")
        val plan = plans().single { it.name == "Monthly saving" }
        assertEquals(PLAN_TYPE_TRANSFER to seed.savings.id, plan.planType to plan.transfer?.destinationAccountId)

        // Home asks for the period's planned entries; the transactions list then shows them.
        compose.onNodeWithContentDescription(str(R.string.content_desc_menu)).performClick()
        compose.onNodeWithText(str(R.string.nav_home)).performClick()
        compose.waitForText(str(R.string.home_see_all))
        // Creating the period's entry happens in the background after Home loads, so the server is
        // polled, each check after the main looper runs idle, until a transfer with the plan's
        // name exists.
        compose.waitUntilAfterIdle { stub.call { getTransfers(seed.ledger.id).any { it.description == "Monthly saving" } } }
        // The see-all list is opened only after the entry exists on the server, so its first load
        // already contains it.
        compose.onNodeWithText(str(R.string.home_see_all)).performScrollTo().performClick()
        compose.waitForText("Monthly saving")
    }
}

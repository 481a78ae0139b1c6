/*
 * UI tests of the Budgets screen under Robolectric, on a screen tall enough to compose every card.
 * The seed adds a label "Weekly", two expenses and two budgets for the current period:
 * "Groceries", 100 on Food with the Weekly label, and an unnamed budget of 50 on Savings. Tests
 * reach the screen through the drawer, work through the editor sheet and the delete dialog, and
 * check the results on the server through getBudgets. period recomputes the current period from
 * the seeded ledger, so the screen and the server queries use the same period start.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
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
import com.zalvimex.mobile.data.dto.CreateLabelRequest
import com.zalvimex.mobile.data.dto.CreateTransactionRequest
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.domain.LedgerPeriodMath
import com.zalvimex.mobile.ui.util.formatMoney
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// Tall enough for every card of the lazy list to be composed.
@Config(qualifiers = "w411dp-h2000dp")
class BudgetsScreenTest {
    private val stub = StubRule()
    private lateinit var weekly: LabelWithUsageCountDto
    /**
     * Market spends 120 from Checking on Food today; Cash out spends 40 from Savings yesterday
     * with no category.
     */
    private val seed: LedgerSeed = LedgerSeed(stub) {
        stub.call {
            weekly = createLabel(CreateLabelRequest("Weekly", ledger.id)).body()!!
            createTransaction(CreateTransactionRequest(120.0, "Market", "EXPENSE", checking.id, ledger.id, food.id, "$today"))
            createTransaction(CreateTransactionRequest(40.0, "Cash out", "EXPENSE", savings.id, ledger.id, date = "$yesterday"))
            // createBudget takes a raw map, so each budget sends only the keys its kind needs; the
            // Savings budget has no name.
            createBudget(ledger.id, mapOf("kind" to "BY_CATEGORY", "periodStart" to start(), "maxAmount" to 100.0, "name" to "Groceries",
                "categoryIds" to listOf(food.id), "labelIds" to listOf(weekly.id)))
            createBudget(ledger.id, mapOf("kind" to "BY_ACCOUNT", "periodStart" to start(), "maxAmount" to 50.0, "targetAccountId" to savings.id))
        }
    }
    private val compose = createMainThreadComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(seed).around(compose)

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun period() = LedgerPeriodMath.getCurrentPeriod(seed.ledger)
    private fun start() = LedgerPeriodMath.formatYmd(period().startDate)
    private fun budgets() = stub.call { getBudgets(seed.ledger.id, start()).budgets }
    // The sheet still holds the typed name, so wait for the server to have the budget.
    private fun saved(name: String) = compose.waitUntilAfterIdle { budgets().any { it.name == name } }
    /**
     * A text field exposes its current value as text, so a field is found by the value it holds.
     */
    private fun field(text: String) = compose.onNode(hasSetTextAction() and hasText(text))

    private fun openBudgets() {
        // Waits for the account name "Checking" so that the drawer icon is pressed only after the
        // app has loaded.
        compose.waitForText("Checking")
        compose.onNodeWithContentDescription(str(R.string.content_desc_menu)).performClick()
        compose.onNodeWithText(str(R.string.nav_budgets)).performClick()
        // The "Groceries" card shows that the budget list has loaded.
        compose.waitForText("Groceries")
    }

    @Test
    fun showsPeriodSummaryAndCardsWithActuals() {
        openBudgets()
        compose.onNodeWithText(LedgerPeriodMath.formatShortDateRange(period())).assertExists()
        compose.onNodeWithText(str(R.string.budgets_period_current_badge)).assertExists()
        // Summary: 150 planned, 160 spent (120 on Food, 40 booked on Savings).
        compose.onNodeWithText(str(R.string.budgets_summary_planned_line, formatMoney(150.0))).assertExists()
        compose.onNodeWithText(str(R.string.budgets_summary_actual_line, formatMoney(160.0))).assertExists()
        // The Groceries card shows 100 planned against 120 spent, hence over plan.
        compose.onNodeWithText(str(R.string.budgets_planned_actual, formatMoney(100.0), formatMoney(120.0))).assertExists()
        compose.onNodeWithText(str(R.string.budgets_over_plan)).assertExists()
        compose.onNodeWithText(str(R.string.budgets_categories_line, "Food")).assertExists()
        compose.onNodeWithText("Weekly").assertExists()
        // The unnamed budget shows the untitled text; scrolling to it brings its card into view,
        // and at 40 of 50 it is under plan.
        compose.onNodeWithText(str(R.string.budgets_untitled)).performScrollTo()
        compose.onNodeWithText(str(R.string.budgets_under_plan)).assertExists()
        compose.onNodeWithText(str(R.string.budgets_target_account_line, "Savings")).assertExists()
        // The next period has no budgets and is not the current one.
        compose.onNodeWithContentDescription(str(R.string.budgets_period_next)).performClick()
        compose.waitForText(str(R.string.budgets_none_period))
        compose.onNodeWithText(str(R.string.budgets_period_current_badge)).assertDoesNotExist()
        compose.onNodeWithContentDescription(str(R.string.budgets_period_prev)).performClick()
        compose.waitForText("Groceries")
    }

    @Test
    fun createsBudgetsByCategoryAndByAccount() {
        openBudgets()
        compose.onNodeWithText(str(R.string.budgets_add)).performClick()
        compose.waitForText(str(R.string.budgets_editor_new))
        compose.onNodeWithText(str(R.string.budgets_field_name_optional)).performTextInput("Treats")
        compose.onNodeWithText(str(R.string.budgets_field_planned_amount)).performTextInput("80")
        // Matching the click action selects the Food chip rather than other text reading "Food".
        compose.onNode(hasText("Food") and hasClickAction()).performScrollTo().performClick()
        // The create text matches more than one node; the last match is the one clicked.
        compose.onAllNodesWithText(str(R.string.budgets_create)).onLast().performClick()
        saved("Treats")
        val treats = budgets().single { it.name == "Treats" }
        assertEquals(listOf("BY_CATEGORY", seed.food.id, 80.0), listOf(treats.kind, treats.categoryIds.single(), treats.maxAmount))

        compose.onNodeWithText(str(R.string.budgets_add)).performClick()
        // Switches the sheet to an account budget, which offers an account picker instead of
        // categories.
        compose.onAllNodesWithText(str(R.string.budgets_kind_account)).onLast().performClick()
        compose.onNodeWithText(str(R.string.budgets_field_name_optional)).performTextInput("Card")
        compose.onNodeWithText(str(R.string.budgets_field_planned_amount)).performTextInput("30")
        // Opens the account picker and chooses Checking from it.
        compose.onNodeWithText(str(R.string.budgets_select_account)).performScrollTo().performClick()
        compose.onNodeWithText("Checking").performClick()
        compose.onAllNodesWithText(str(R.string.budgets_create)).onLast().performClick()
        saved("Card")
        val card = budgets().single { it.name == "Card" }
        assertEquals(listOf("BY_ACCOUNT", seed.checking.id, 30.0), listOf(card.kind, card.targetAccountId, card.maxAmount))
    }

    @Test
    fun editsABudget() {
        openBudgets()
        // The first edit button opens Groceries, whose sheet states that its category kind cannot
        // change.
        compose.onAllNodesWithText(str(R.string.budgets_edit))[0].performClick()
        compose.waitForText(str(R.string.budgets_editor_kind_locked, str(R.string.budgets_kind_badge_category)))
        field("Groceries").performTextReplacement("Food and drink")
        // The amount field shows the stored 100 as "100.0".
        field("100.0").performTextReplacement("140")
        compose.onNodeWithText(str(R.string.budgets_save)).performClick()
        // At 140 planned against 120 spent the card is no longer over plan.
        compose.waitForText(str(R.string.budgets_planned_actual, formatMoney(140.0), formatMoney(120.0)))
        compose.onNodeWithText(str(R.string.budgets_over_plan)).assertDoesNotExist()
        val b = budgets().single { it.kind == "BY_CATEGORY" }
        // Editing keeps the budget's Weekly label.
        assertEquals(listOf("Food and drink", 140.0, listOf(weekly.id)), listOf(b.name, b.maxAmount, b.labelIds))
    }

    @Test
    fun deletesABudgetAfterConfirming() {
        openBudgets()
        // The first delete button only opens the confirm dialog; both budgets still exist on the
        // server.
        compose.onAllNodesWithText(str(R.string.budgets_delete))[0].performClick()
        compose.onNodeWithText(str(R.string.budgets_delete_title)).assertExists()
        assertEquals(2, budgets().size)
        // The dialog's own delete button is the last node with that text.
        compose.onAllNodesWithText(str(R.string.budgets_delete)).onLast().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Groceries").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(str(R.string.budgets_delete_title)).assertDoesNotExist()
        assertEquals(listOf("BY_ACCOUNT"), budgets().map { it.kind })
    }

    @Test
    fun aMaximumThatDoesNotParseSavesNothing() {
        openBudgets()
        compose.onNodeWithText(str(R.string.budgets_add)).performClick()
        // "12,50" does not parse as an amount, so the sheet stays open and no budget is created.
        compose.onNodeWithText(str(R.string.budgets_field_planned_amount)).performTextInput("12,50")
        compose.onNode(hasText("Food") and hasClickAction()).performScrollTo().performClick()
        compose.onAllNodesWithText(str(R.string.budgets_create)).onLast().performClick()
        compose.waitForIdle()
        compose.onNodeWithText(str(R.string.budgets_editor_new)).assertExists()
        assertTrue(budgets().none { it.maxAmount == 12.5 })
        assertEquals(2, budgets().size)
    }
}

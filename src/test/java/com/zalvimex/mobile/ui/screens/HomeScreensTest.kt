/*
 * Tests Home, the transaction list and the category statistics against seeded data: 3000 income
 * yesterday and 1800 spent on Food today, both on Checking, a transfer of 500 from Checking to
 * Savings today, and a planned expense "Rent" of 700 from Checking. top returns a node's vertical
 * position in the root, so a smaller value means higher on screen and the tests check list order
 * with it. Some tests add their own entries through stub.call before acting through the UI.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.zalvimex.mobile.MainActivity
import com.zalvimex.mobile.R
import com.zalvimex.mobile.StubRule
import com.zalvimex.mobile.createMainThreadComposeRule
import com.zalvimex.mobile.data.dto.CreateCategoryRequest
import com.zalvimex.mobile.data.dto.CreatePlannedPlanBodyDto
import com.zalvimex.mobile.data.dto.CreateTransactionRequest
import com.zalvimex.mobile.data.dto.CreateTransferRequest
import com.zalvimex.mobile.data.dto.PlannedPlanTransactionCreateDto
import com.zalvimex.mobile.ui.util.formatMoney
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import java.net.Socket
import java.net.URI
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreensTest {
    private val stub = StubRule()
    private val seed = LedgerSeed(stub) {
        stub.call {
            createTransaction(CreateTransactionRequest(3000.0, "Salary", "INCOME", checking.id, ledger.id, date = "$yesterday"))
            createTransaction(CreateTransactionRequest(1800.0, "Groceries", "EXPENSE", checking.id, ledger.id, food.id, "$today"))
            createTransfer(CreateTransferRequest(500.0, "Put aside", checking.id, savings.id, ledger.id, "$today"))
            // The planned Rent expense has no category.
            val rent = PlannedPlanTransactionCreateDto(checking.id, null, "EXPENSE")
            createPlannedPlan(ledger.id, CreatePlannedPlanBodyDto(PLAN_TYPE_TRANSACTION, "Rent", 700.0, transaction = rent))
        }
    }
    private val compose = createMainThreadComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(seed).around(compose)

    private fun str(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    /**
     * fetchSemanticsNode fails unless exactly one node shows the text.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test
    fun homeShowsThePeriodAccountsAndNewestEntries() {
        compose.waitForText("Groceries")
        // Income 3000, spending 1800, 500 to savings, 700 left; the bar counts 2300 of 3000.
        listOf(3000.0, 1800.0, 500.0, 700.0).forEach { compose.onNodeWithText(formatMoney(it)).assertExists() }
        // 2300 of 3000 is 76.7 percent, shown as 76.
        compose.onNodeWithText(str(R.string.home_spending_vs_income, 76)).assertExists()
        compose.onNodeWithText(formatMoney(1700.0)).assertExists()
        compose.onNodeWithText(formatMoney(600.0)).assertExists()
        // Today's Groceries sits above yesterday's Salary.
        assertTrue(top("Groceries") < top("Salary"))
        compose.onNodeWithText("Food").assertExists()
        // Home asked the server to book the period's planned entries.
        compose.waitUntilAfterIdle {
            stub.call { getTransactions(seed.ledger.id, 100, "current").transactions.orEmpty().any { it.description == "Rent" } }
        }
    }

    @Test
    fun transactionsListNewestFirstAndOpensTheEditor() {
        compose.waitForText(str(R.string.home_see_all))
        compose.onNodeWithText(str(R.string.home_see_all)).performScrollTo().performClick()
        compose.waitForText(str(R.string.tx_title))
        compose.waitForText("Salary")
        assertTrue(top("Groceries") < top("Salary"))
        // A transfer row names both accounts joined by an arrow.
        compose.onNodeWithText("${seed.checking.name} → ${seed.savings.name}", substring = true).assertExists()
        // Rows of a lazy list may share one parent: the first edit button is the newest entry's.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Groceries")))[0].performClick()
        compose.waitForText(str(R.string.editor_title_edit_transaction))
        compose.waitForText("Groceries")
    }

    @Test
    fun transactionsKeepTheirRowsWhenAReloadIsRestarted() {
        compose.waitForText(str(R.string.home_see_all))
        compose.onNodeWithText(str(R.string.home_see_all)).performScrollTo().performClick()
        compose.waitForText("Salary")
        // The same view model instance that the screen uses.
        val vm = ViewModelProvider(compose.activity)[AppViewModel::class.java]
        // An unfinished request holds the stand-in server's one thread, so both reloads stay open.
        Socket("127.0.0.1", URI(stub.server.baseUrl).port).use { held ->
            held.getOutputStream().write("GET / HTTP/1.1\r\n".toByteArray())
            // The half-sent request keeps the server waiting, so each reload stays unanswered
            // while a second one replaces the first.
            vm.bumpContentRefresh()
            compose.waitForIdle()
            vm.bumpContentRefresh()
            compose.waitForIdle()
            // The first reload, cancelled by the second, leaves the rows as they were.
            compose.onNodeWithText("Salary").assertExists()
        }
    }

    @Test
    fun statisticsByCategoryWithThePeriodSwitch() {
        stub.call {
            val rent = createCategory(CreateCategoryRequest("Housing", seed.ledger.id)).body()!!
            createTransaction(CreateTransactionRequest(900.0, "Flat", "EXPENSE", seed.checking.id, seed.ledger.id, rent.id, "${seed.today}"))
            // Two months back, outside the current period.
            createTransaction(CreateTransactionRequest(100.0, "Old shop", "EXPENSE", seed.checking.id, seed.ledger.id, seed.food.id, "${seed.today.minusMonths(2)}"))
        }
        compose.waitForText(str(R.string.home_details))
        compose.onNodeWithText(str(R.string.home_details)).performClick()
        compose.waitForText("Housing")
        // Food (1800) leads Housing (900); the old Food entry counts only without the period limit.
        assertTrue(top("Food") < top("Housing"))
        compose.onNodeWithText(formatMoney(1800.0)).assertExists()
        // 1900 is Food's 1800 plus the 100 from two months ago, so it cannot appear while the
        // period limit is on.
        compose.onAllNodesWithText(formatMoney(1900.0)).assertCountEquals(0)
        // The period switch is the only toggleable node on the statistics screen.
        compose.onNode(isToggleable()).performClick()
        compose.waitForText(str(R.string.stats_all_loaded))
        compose.onNodeWithText(formatMoney(1900.0)).assertExists()
    }
}

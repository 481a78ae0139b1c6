package com.zalvimex.mobile.ui.screens

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.zalvimex.mobile.StubRule
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.CreateAccountRequest
import com.zalvimex.mobile.data.dto.CreateCategoryRequest
import com.zalvimex.mobile.data.dto.CreateLedgerRequest
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.SetCurrentLedgerRequest
import java.time.LocalDate
import org.junit.rules.ExternalResource

/**
 * A new current ledger for alice whose period began yesterday (so entries of yesterday and today
 * both fall in it), with a checking account (1000 opening), a savings account (100 opening) and an
 * expense category "Food". Seeded before the activity launches: put it between StubRule and the
 * compose rule; [extra] adds more data.
 */
class LedgerSeed(private val stub: StubRule, private val extra: LedgerSeed.() -> Unit = {}) : ExternalResource() {
    lateinit var ledger: LedgerDto
    lateinit var checking: AccountDto
    lateinit var savings: AccountDto
    lateinit var food: CategoryDto
    val today: LocalDate = LocalDate.now()
    val yesterday: LocalDate = today.minusDays(1)

    override fun before() {
        stub.call {
            ledger = createLedger(CreateLedgerRequest("Household", periodStartDay = yesterday.dayOfMonth)).body()!!
            setCurrentLedger(SetCurrentLedgerRequest(ledger.id))
            checking = createAccount(CreateAccountRequest("Checking", "CHECKING", ledger.id, 1000.0)).body()!!
            savings = createAccount(CreateAccountRequest("Savings", "SAVINGS", ledger.id, 100.0)).body()!!
            food = createCategory(CreateCategoryRequest("Food", ledger.id)).body()!!
        }
        extra()
    }
}

/**
 * Waits until [condition] holds (the app loads over real sockets). Each check first lets the main
 * looper run, so view-model and screen coroutines resumed there go on.
 */
fun ComposeTestRule.waitUntilAfterIdle(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { waitForIdle(); condition() }

/** Waits until a node with exactly this text exists. */
fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntilAfterIdle(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

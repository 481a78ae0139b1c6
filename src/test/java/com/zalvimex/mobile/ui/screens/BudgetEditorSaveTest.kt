/*
 * Calls budgetEditorSave directly, without the screen, and checks the JSON bodies it sends. Before
 * each test, a JDK HttpServer on a loopback port forwards every request to the stub server and
 * records each non-empty body in sent; the app's base URL is then pointed at this proxy. save
 * passes the form as MutableState values, counts successful saves in saved through the callback,
 * and leaves any error text in formError. The proxy is stopped after each test.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import com.zalvimex.mobile.StubRule
import com.zalvimex.mobile.data.dto.BudgetWithActualDto
import com.zalvimex.mobile.domain.LedgerPeriodMath
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What budgetEditorSave sends: the app talks to the stand-in server through a recording pass-through,
 * so both the bodies and the server's answers are real.
 */
@RunWith(RobolectricTestRunner::class)
class BudgetEditorSaveTest {
    private val stub = StubRule()
    private val seed = LedgerSeed(stub)

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(seed)

    /**
     * Bodies in request order, so sent.last() is the most recent save's body.
     */
    private val sent = mutableListOf<JsonObject>()
    private val formError = mutableStateOf<String?>(null)
    /**
     * Incremented by the success callback passed to budgetEditorSave; a refused save leaves it
     * unchanged.
     */
    private var saved = 0
    private lateinit var proxy: HttpServer

    @Before
    fun recordRequests() {
        val target = stub.server.baseUrl
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system default.
        proxy = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        proxy.createContext("/") { ex ->
            val body = ex.requestBody.readBytes()
            // Requests without a body, such as GETs, are forwarded but not recorded.
            if (body.isNotEmpty()) sent += Gson().fromJson(String(body), JsonObject::class.java)
            val c = URL(target + ex.requestURI).openConnection() as HttpURLConnection
            c.requestMethod = ex.requestMethod
            // HttpServer normalises header names to one leading capital, hence "Content-type";
            // only the first value of each header is forwarded.
            ex.requestHeaders.forEach { (k, v) -> if (k in setOf("Authorization", "Content-type")) c.setRequestProperty(k, v[0]) }
            if (body.isNotEmpty()) c.apply { doOutput = true }.outputStream.use { it.write(body) }
            // HttpURLConnection throws when inputStream is read for a status of 400 or more, so
            // errorStream is read instead; status and bytes reach the app unchanged, error
            // messages included.
            val answer = (if (c.responseCode < 400) c.inputStream else c.errorStream).use { it.readBytes() }
            ex.sendResponseHeaders(c.responseCode, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        proxy.start()
        runBlocking {
            // Stores the proxy URL, then has the API client reload its base URL from preferences
            // so that its requests go through the proxy.
            stub.app.container.preferencesRepository.setApiBaseUrl("http://127.0.0.1:${proxy.address.port}")
            stub.app.container.apiClient.refreshBaseUrlFromPreferences()
        }
    }

    @After
    fun stopRecording() = proxy.stop(0)

    /**
     * saving starts true and must be false once the call returns, whatever the outcome; the name
     * is blank and no labels are chosen.
     */
    private fun save(target: BudgetEditorTarget, kind: String, amount: Double = 60.0, account: String? = null, cats: Set<String> = emptySet()) = runBlocking {
        val saving: MutableState<Boolean> = mutableStateOf(true)
        budgetEditorSave(
            stub.app.container, target, seed.ledger, Gson(), stub.app, { saved++ },
            LedgerPeriodMath.formatYmd(LedgerPeriodMath.getCurrentPeriod(seed.ledger).startDate), amount,
            mutableStateOf(kind), mutableStateOf("  "), mutableStateOf(emptySet()), mutableStateOf(cats),
            mutableStateOf(account), formError, saving,
        )
        assertFalse(saving.value)
    }

    private fun budget(): BudgetWithActualDto = stub.call {
        // single() fails unless the current period holds exactly one budget.
        getBudgets(seed.ledger.id, LedgerPeriodMath.formatYmd(LedgerPeriodMath.getCurrentPeriod(seed.ledger).startDate)).budgets.single()
    }

    @Test
    fun createSendsCategoryIdsOnlyForCategoryBudgetsAndShowsTheServersError() {
        save(BudgetEditorTarget.Create, "BY_ACCOUNT", account = seed.checking.id, cats = setOf(seed.food.id))
        // An account budget sends targetAccountId and no categoryIds, even though cats holds a
        // category.
        assertEquals(setOf("kind", "periodStart", "maxAmount", "labelIds", "targetAccountId"), sent.last().keySet())
        save(BudgetEditorTarget.Create, "BY_CATEGORY", account = seed.checking.id, cats = setOf(seed.food.id))
        // The same form with the kind switched to category sends categoryIds and no
        // targetAccountId.
        assertEquals(setOf("kind", "periodStart", "maxAmount", "labelIds", "categoryIds"), sent.last().keySet())
        assertEquals(2, saved)
        // A category budget without categories is refused; the server's message is shown.
        save(BudgetEditorTarget.Create, "BY_CATEGORY")
        assertEquals(2, saved)
        assertEquals("A category budget needs at least one category", formError.value)
    }

    @Test
    fun anEditSendsNoKindAndKeepsTheStoredKindsFields() {
        save(BudgetEditorTarget.Create, "BY_ACCOUNT", account = seed.savings.id)
        // The form's kind and categories are ignored for a stored account budget.
        save(BudgetEditorTarget.Edit(budget()), "BY_CATEGORY", 75.0, null, setOf(seed.food.id))
        // Only maxAmount and labelIds are sent; the stored budget keeps its kind and account and
        // takes the new amount of 75.
        assertEquals(setOf("maxAmount", "labelIds"), sent.last().keySet())
        assertEquals(listOf("BY_ACCOUNT", seed.savings.id, 75.0), budget().let { listOf(it.kind, it.targetAccountId, it.maxAmount) })
        assertEquals(2, saved)
    }
}

/*
 * Calls the editor's saveTransaction function directly, with no screen launched, and checks the
 * stub server's data afterward. StubRule and LedgerSeed are chained so the ledger, accounts and
 * category exist before each test. The save helper builds every editor field as mutable state with
 * fixed values (amount 12.0, description Lunch, today's date, Checking, EXPENSE) and lets a test
 * vary only the entry id, the kind, the transfer accounts and the label sets. runBlocking waits
 * for the suspend call, so the error state and closed flag can be read as soon as it returns.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.runtime.mutableStateOf
import com.zalvimex.mobile.R
import com.zalvimex.mobile.StubRule
import com.zalvimex.mobile.data.dto.CreateLabelRequest
import com.zalvimex.mobile.data.dto.CreateTransactionRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SaveTransactionTest {
    private val stub = StubRule()
    private val seed = LedgerSeed(stub)

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(stub).around(seed)

    /** Runs saveTransaction as the editor's Save does; returns the error shown and whether it closed. */
    private fun save(
        transactionId: String? = null,
        kind: NewEntryKind = NewEntryKind.Transaction,
        accounts: Pair<String, String>? = null,
        labelIds: Set<String> = emptySet(),
        initialLabelIds: Set<String> = emptySet(),
    ): Pair<String?, Boolean> {
        // saveTransaction writes any error message into this state, and the close lambda passed
        // below sets closed.
        val error = mutableStateOf<String?>(null)
        var closed = false
        runBlocking {
            saveTransaction(
                stub.app.container, null, 12.0, stub.app, { closed = true }, transactionId, seed.ledger,
                mutableStateOf("Lunch"), mutableStateOf("${seed.today}"), error,
                mutableStateOf(emptySet()), mutableStateOf(emptySet()),
                mutableStateOf<String?>(seed.checking.id), mutableStateOf("EXPENSE"), mutableStateOf<String?>(null),
                mutableStateOf(labelIds), mutableStateOf(initialLabelIds), mutableStateOf(kind),
                mutableStateOf(accounts?.first), mutableStateOf(accounts?.second), mutableStateOf(true),
            )
        }
        // A clean save yields null to true; a refused one yields the message to false.
        return error.value to closed
    }

    @Test
    fun savingAnEditAddsTheNewLabelsThenRemovesTheDropped() {
        // Three label ids are created and destructured in the order of the list.
        val (trip, gift, home) = stub.call {
            listOf("Trip", "Gift", "Home").map { createLabel(CreateLabelRequest(it, seed.ledger.id)).body()!!.id }
        }
        val txId = stub.call {
            val tx = createTransaction(CreateTransactionRequest(5.0, "Snack", "EXPENSE", seed.checking.id, seed.ledger.id)).body()!!
            // The stored transaction starts with Trip and Gift, matching initialLabelIds below.
            listOf(trip, gift).forEach { addLabelToTransaction(tx.id, mapOf("labelId" to it)) }
            tx.id
        }

        // With initial {Trip, Gift} and chosen {Gift, Home}, Home must be added, Trip removed and
        // Gift kept; amount 12.0 and description Lunch also replace 5.0 and Snack.
        assertEquals(null to true, save(txId, labelIds = setOf(gift, home), initialLabelIds = setOf(trip, gift)))
        val tx = stub.call { getTransaction(txId).body()!! }
        assertEquals(listOf(12.0, "Lunch"), listOf(tx.amount, tx.description))
        assertEquals(setOf("Gift", "Home"), tx.labels.orEmpty().map { it.name }.toSet())
    }

    @Test
    fun aTransferFromAnAccountToItselfIsRefusedBeforeAnyRequest() {
        // Source and destination are the same account id.
        val same = seed.checking.id to seed.checking.id
        assertEquals(stub.app.getString(R.string.editor_error_transfer_same_account) to false, save(kind = NewEntryKind.Transfer, accounts = same))
        // An empty transfer list shows that nothing reached the server.
        assertTrue(stub.call { getTransfers(seed.ledger.id) }.isEmpty())
    }
}

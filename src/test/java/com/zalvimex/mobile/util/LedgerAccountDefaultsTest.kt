package com.zalvimex.mobile.util

import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.LedgerAccountDefaultsDto
import org.junit.Assert.assertEquals
import org.junit.Test

class LedgerAccountDefaultsTest {
    private val a = acc("a")
    private val b = acc("b")
    private val c = acc("c")

    private fun acc(id: String) = AccountDto(id, id, "CHECKING", 0.0, 0.0, "l", "", "")
    private fun defaults(tx: String?, from: String? = null, to: String? = null) = LedgerAccountDefaultsDto("u", "l", tx, from, to)

    @Test
    fun transactionAccountIsThePreferredOneWhileItExistsElseTheFirst() {
        assertEquals("b", pickDefaultTransactionAccount(listOf(a, b), "b"))
        assertEquals("a", pickDefaultTransactionAccount(listOf(a, b), "gone"))
        assertEquals("a", pickDefaultTransactionAccount(listOf(a, b), null))
        assertEquals("a", pickDefaultTransactionAccount(listOf(a), "gone"))
        assertEquals(null, pickDefaultTransactionAccount(emptyList(), "a"))
    }

    @Test
    fun transferAccountsFollowTheDefaultsAndNeverRepeatTheSource() {
        val all = listOf(a, b, c)
        assertEquals("c" to "b", pickDefaultTransferAccounts(all, defaults("a", "c", "b")))
        // No transfer source: the transaction default is the source; no destination: the first other account.
        assertEquals("b" to "a", pickDefaultTransferAccounts(all, defaults("b")))
        // Missing ids fall back to the first account and the first other one.
        assertEquals("a" to "b", pickDefaultTransferAccounts(all, defaults("gone", "gone", "gone")))
        // A destination equal to the source is replaced.
        assertEquals("c" to "a", pickDefaultTransferAccounts(all, defaults(null, "c", "c")))
        // One account: no destination.
        assertEquals("a" to null, pickDefaultTransferAccounts(listOf(a), defaults("a", "a", "a")))
    }
}

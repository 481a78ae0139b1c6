/*
 * Checks how NetSavingsFromTransfers signs a transfer by whether money enters or leaves a SAVINGS
 * account, and how it sums those signed flows.
 */
package com.zalvimex.mobile.domain

import com.zalvimex.mobile.data.dto.TransferAccountDto
import com.zalvimex.mobile.data.dto.TransferDto
import org.junit.Assert.assertEquals
import org.junit.Test

class NetSavingsFromTransfersTest {
    /**
     * Only the amount and the two account types vary; the second argument of each
     * TransferAccountDto is the type.
     */
    private fun tf(amount: Double, from: String, to: String) = TransferDto(
        id = "t", amount = amount, description = "", sourceAccountId = "a", destinationAccountId = "b",
        userId = "u", ledgerId = "l", transferDate = "2024-01-01", createdAt = "", updatedAt = "",
        sourceAccount = TransferAccountDto("A", from), destinationAccount = TransferAccountDto("B", to),
    )

    @Test
    fun intoSavingsCountsPositive() {
        assertEquals(200.0, NetSavingsFromTransfers.signedFlow(tf(200.0, "CHECKING", "SAVINGS")), 0.0)
        // The amount's own sign is ignored and the type is matched in any case.
        assertEquals(200.0, NetSavingsFromTransfers.signedFlow(tf(-200.0, "CASH", "savings")), 0.0)
    }

    @Test
    fun outOfSavingsCountsNegative() {
        assertEquals(-50.0, NetSavingsFromTransfers.signedFlow(tf(50.0, "SAVINGS", "CHECKING")), 0.0)
    }

    @Test
    fun savingsToSavingsAndOtherTransfersCountNothing() {
        // When both ends are savings, the money stays in savings, so it counts zero.
        assertEquals(0.0, NetSavingsFromTransfers.signedFlow(tf(70.0, "SAVINGS", "SAVINGS")), 0.0)
        assertEquals(0.0, NetSavingsFromTransfers.signedFlow(tf(70.0, "CHECKING", "CASH")), 0.0)
        val all = listOf(tf(200.0, "CHECKING", "SAVINGS"), tf(50.0, "SAVINGS", "CHECKING"), tf(70.0, "SAVINGS", "SAVINGS"))
        // 200 in, 50 out and the savings-to-savings 70 ignored give 200 − 50 + 0 = 150.
        assertEquals(150.0, NetSavingsFromTransfers.net(all), 0.0)
    }
}

/*
 * Sums transfers into a signed savings balance: money moving into a SAVINGS-typed account counts
 * positive, and money leaving one counts negative.
 */
package com.zalvimex.mobile.domain

import com.zalvimex.mobile.data.dto.TransferDto
import java.util.Locale
import kotlin.math.abs

object NetSavingsFromTransfers {
    private fun isSavings(type: String): Boolean =
        type.isNotBlank() && type.uppercase(Locale.ROOT) == "SAVINGS"

    fun signedFlow(t: TransferDto): Double {
        val raw = abs(t.amount)
        if (raw == 0.0) return 0.0
        val source = isSavings(t.sourceAccount.type)
        val destination = isSavings(t.destinationAccount.type)
        // Transfers between two savings accounts, or between two non-savings ones, leave savings
        // unchanged and yield 0.0.
        return when {
            destination && !source -> raw
            source && !destination -> -raw
            else -> 0.0
        }
    }

    fun net(transfers: List<TransferDto>): Double = transfers.sumOf { signedFlow(it) }
}

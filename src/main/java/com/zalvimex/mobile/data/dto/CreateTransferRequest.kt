/*
 * Describes a transfer between two accounts in one ledger; the transfer date defaults to null.
 */
package com.zalvimex.mobile.data.dto

data class CreateTransferRequest(
    val amount: Double,
    val description: String,
    val sourceAccountId: String,
    val destinationAccountId: String,
    val ledgerId: String,
    val transferDate: String? = null
)

/*
 * Carries a new transaction's amount, type, account and ledger; category and date may stay null.
 */
package com.zalvimex.mobile.data.dto

data class CreateTransactionRequest(
    val amount: Double,
    val description: String,
    val type: String,
    val accountId: String,
    val ledgerId: String,
    val categoryId: String? = null,
    val date: String? = null
)

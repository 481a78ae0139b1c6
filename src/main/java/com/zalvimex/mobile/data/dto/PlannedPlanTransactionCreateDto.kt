/*
 * Carries the account, the optional category and the transaction type string needed to create a
 * transaction plan.
 */
package com.zalvimex.mobile.data.dto

data class PlannedPlanTransactionCreateDto(
    val accountId: String,
    val categoryId: String?,
    val transactionType: String,
)

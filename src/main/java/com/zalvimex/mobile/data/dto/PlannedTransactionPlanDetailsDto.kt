/*
 * Carries an account id, a nullable category id and a transaction type, all as strings.
 */
package com.zalvimex.mobile.data.dto

data class PlannedTransactionPlanDetailsDto(
    val accountId: String,
    val categoryId: String?,
    val transactionType: String,
)

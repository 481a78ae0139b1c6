/*
 * Has the same three fields as the create form: the account, the optional category and the type
 * string.
 */
package com.zalvimex.mobile.data.dto

data class PlannedPlanTransactionUpdateDto(
    val accountId: String,
    val categoryId: String?,
    val transactionType: String,
)

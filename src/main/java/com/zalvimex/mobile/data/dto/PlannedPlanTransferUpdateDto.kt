/*
 * Has the same fields as the transfer create form: source account, destination account and
 * optional category.
 */
package com.zalvimex.mobile.data.dto

data class PlannedPlanTransferUpdateDto(
    val sourceAccountId: String,
    val destinationAccountId: String,
    val categoryId: String?,
)

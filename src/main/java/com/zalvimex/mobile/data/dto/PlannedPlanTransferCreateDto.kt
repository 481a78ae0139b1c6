/*
 * Names the source account, the destination account and an optional category needed to create a
 * transfer plan.
 */
package com.zalvimex.mobile.data.dto

data class PlannedPlanTransferCreateDto(
    val sourceAccountId: String,
    val destinationAccountId: String,
    val categoryId: String?,
)

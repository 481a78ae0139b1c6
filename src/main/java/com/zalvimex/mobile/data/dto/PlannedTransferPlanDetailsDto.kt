/*
 * Carries source and destination account ids plus a nullable category id.
 */
package com.zalvimex.mobile.data.dto

data class PlannedTransferPlanDetailsDto(
    val sourceAccountId: String,
    val destinationAccountId: String,
    val categoryId: String?,
)

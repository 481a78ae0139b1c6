/*
 * Carries a planned plan's required name, amount and label ids, with nullable start and end dates
 * and optional transaction or transfer parts.
 */
package com.zalvimex.mobile.data.dto

data class UpdatePlannedPlanBodyDto(
    val name: String,
    val amount: Double,
    val startDate: String?,
    val endDate: String?,
    val labelIds: List<String>,
    val transaction: PlannedPlanTransactionUpdateDto? = null,
    val transfer: PlannedPlanTransferUpdateDto? = null
)

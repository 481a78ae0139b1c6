/*
 * Carries a planned plan's type, name and amount, optional dates and label ids, and optional
 * transaction or transfer details.
 */
package com.zalvimex.mobile.data.dto

data class CreatePlannedPlanBodyDto(
    val planType: String,
    val name: String,
    val amount: Double,
    val startDate: String? = null,
    val endDate: String? = null,
    val labelIds: List<String> = emptyList(),
    val transaction: PlannedPlanTransactionCreateDto? = null,
    val transfer: PlannedPlanTransferCreateDto? = null
)

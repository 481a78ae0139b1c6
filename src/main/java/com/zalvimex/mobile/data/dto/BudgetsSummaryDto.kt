/*
 * Carries planned and actual amounts, each split by category, by account, and as a total.
 */
package com.zalvimex.mobile.data.dto

data class BudgetsSummaryDto(
    val plannedByCategory: Double,
    val plannedByAccount: Double,
    val plannedTotal: Double,
    val actualByCategory: Double,
    val actualByAccount: Double,
    val actualTotal: Double
)

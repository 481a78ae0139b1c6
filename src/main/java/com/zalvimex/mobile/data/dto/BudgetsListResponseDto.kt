/*
 * Holds a list of budget entries together with one summary of their planned and actual totals.
 */
package com.zalvimex.mobile.data.dto

data class BudgetsListResponseDto(
    val budgets: List<BudgetWithActualDto>,
    val summary: BudgetsSummaryDto
)

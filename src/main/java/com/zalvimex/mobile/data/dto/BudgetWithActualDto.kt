/*
 * Carries one budget over a ledger period; variance and overPlan arrive already computed and are
 * not derived here.
 */
package com.zalvimex.mobile.data.dto

/**
 * Categories, labels and target account come both as ids and as objects, and nothing here keeps
 * the two matched.
 */
data class BudgetWithActualDto(
    val id: String,
    val ledgerId: String,
    val periodStart: String,
    val periodEnd: String,
    val kind: String,
    val name: String?,
    val maxAmount: Double,
    val plannedAmount: Double,
    val actualAmount: Double,
    val variance: Double,
    val overPlan: Boolean,
    val isLocked: Boolean,
    val categoryIds: List<String>,
    val categories: List<BudgetCategoryRefDto>,
    val targetAccountId: String?,
    val targetAccount: BudgetAccountRefDto?,
    val labelIds: List<String>,
    val labels: List<BudgetLabelRefDto>,
)

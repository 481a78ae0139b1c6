/*
 * Describes one plan in a ledger: its type, name, amount, optional start and end dates, active
 * flag, timestamps and label ids. Transaction and transfer details are two separate nullable
 * fields, either or both of which may be absent.
 */
package com.zalvimex.mobile.data.dto

data class PlannedPlanDto(
    val id: String,
    val ledgerId: String,
    val planType: String,
    val name: String,
    val description: String?,
    val amount: Double,
    val startDate: String?,
    val endDate: String?,
    val isActive: Boolean,
    val createdAt: String,
    val updatedAt: String,
    val labelIds: List<String>,
    val transaction: PlannedTransactionPlanDetailsDto?,
    val transfer: PlannedTransferPlanDetailsDto?,
)

package com.zalvimex.mobile.data.dto

/**
 * Data Transfer Objects for Transfer API responses.
 */

// ============================================================================
// API Response Types
// ============================================================================

data class TransferDto(
    val id: String,
    val amount: Double,
    val description: String,
    val sourceAccountId: String,
    val destinationAccountId: String,
    val userId: String,
    val ledgerId: String,
    val transferDate: String,
    val createdAt: String,
    val updatedAt: String,
    val sourceAccount: TransferAccountDto,
    val destinationAccount: TransferAccountDto,
    val categoryId: String? = null,
    val category: CategoryNameDto? = null,
    val labels: List<EntryLabelRefDto>? = null
)

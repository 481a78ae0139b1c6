package com.zalvimex.mobile.data.dto

/**
 * Backend returns flattened account/user info for transfer detail.
 */
data class TransferDetailResponse(
    val id: String,
    val amount: Double,
    val description: String,
    val sourceAccountId: String,
    val destinationAccountId: String,
    val userId: String,
    val ledgerId: String,
    val transferDate: String,
    val sourceAccountName: String,
    val sourceAccountType: String,
    val destinationAccountName: String,
    val destinationAccountType: String,
    val userName: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val labels: List<EntryLabelRefDto>? = null
)

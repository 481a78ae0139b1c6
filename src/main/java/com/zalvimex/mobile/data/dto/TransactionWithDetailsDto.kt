/*
 * Holds one transaction's flat fields with its nested account, an optional category and an
 * optional label list; amounts are doubles and dates stay strings.
 */
package com.zalvimex.mobile.data.dto

/**
 * categoryId and category are each nullable, so check both before reading one.
 */
data class TransactionWithDetailsDto(
    val id: String,
    val amount: Double,
    val description: String,
    val type: String,
    val date: String,
    val userId: String,
    val ledgerId: String,
    val accountId: String,
    val categoryId: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val account: AccountNameDto,
    val category: CategoryNameDto? = null,
    val labels: List<EntryLabelRefDto>? = null,
)

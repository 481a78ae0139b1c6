/*
 * Describes a ledger with its period start day and optional default account.
 */
package com.zalvimex.mobile.data.dto

data class LedgerDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val periodStartDay: Int,
    val defaultAccountId: String? = null,
    val createdAt: String,
    val updatedAt: String,
)

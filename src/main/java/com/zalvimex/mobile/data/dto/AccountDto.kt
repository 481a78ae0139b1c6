/*
 * Holds one ledger account record as plain data, with balanceAsOfToday preferring the optional
 * currentBalance.
 */
package com.zalvimex.mobile.data.dto

/**
 * Only id, name, type, balance, ledgerId, createdAt and updatedAt lack defaults; the other fields
 * fall back to 0.0 or null.
 */
data class AccountDto(
    val id: String,
    val name: String,
    val type: String,
    val balance: Double,
    val initialBalance: Double = 0.0,
    val ledgerId: String,
    val createdAt: String,
    val updatedAt: String,
    val currentBalance: Double? = null,
    val periodBalance: Double? = null,
    val icon: String? = null,
) {
    /** Returns [currentBalance] when present, otherwise [balance]. */
    fun balanceAsOfToday(): Double = currentBalance ?: balance
}

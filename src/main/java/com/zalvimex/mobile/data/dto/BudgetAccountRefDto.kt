/*
 * Immutable id and name pair; data-class equality compares both fields.
 */
package com.zalvimex.mobile.data.dto

data class BudgetAccountRefDto(
    val id: String,
    val name: String,
)

/*
 * Immutable id-and-name value; two are equal when both fields match.
 */
package com.zalvimex.mobile.data.dto

data class BudgetCategoryRefDto(
    val id: String,
    val name: String,
)

/*
 * Request body for creating a ledger category, typed EXPENSE unless the caller passes another
 * type.
 */
package com.zalvimex.mobile.data.dto

data class CreateCategoryRequest(
    val name: String,
    val ledgerId: String,
    val type: String = "EXPENSE",
    val description: String? = null
)

/*
 * Request body for creating a ledger label, where color and description may be left null.
 */
package com.zalvimex.mobile.data.dto

data class CreateLabelRequest(
    val name: String,
    val ledgerId: String,
    val color: String? = null,
    val description: String? = null
)

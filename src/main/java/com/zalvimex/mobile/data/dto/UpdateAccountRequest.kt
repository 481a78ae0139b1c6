/*
 * Holds optional name, type and balance values; each defaults to null.
 */
package com.zalvimex.mobile.data.dto

data class UpdateAccountRequest(
    val name: String? = null,
    val type: String? = null,
    val balance: Double? = null
)

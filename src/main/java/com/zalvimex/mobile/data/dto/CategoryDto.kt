/*
 * Describes a category within a ledger; Gson reads the JSON key "_count" into count, which stays
 * null when that key is missing.
 */
package com.zalvimex.mobile.data.dto

import com.google.gson.annotations.SerializedName

data class CategoryDto(
    val id: String,
    val name: String,
    val type: String,
    val ledgerId: String,
    val description: String? = null,
    val createdAt: String,
    val updatedAt: String,
    @SerializedName("_count") val count: CategoryCountDto? = null
)

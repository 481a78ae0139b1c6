/*
 * Describes a label with its ledger, owner, timestamps and optional usage counts.
 */
package com.zalvimex.mobile.data.dto

import com.google.gson.annotations.SerializedName

data class LabelWithUsageCountDto(
    val id: String,
    val name: String,
    val color: String? = null,
    val description: String? = null,
    val userId: String,
    val ledgerId: String,
    val createdAt: String,
    val updatedAt: String,
    @SerializedName("_count") val count: LabelUsageCountsDto? = null,
)

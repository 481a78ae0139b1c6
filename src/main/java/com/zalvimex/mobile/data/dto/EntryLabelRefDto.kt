package com.zalvimex.mobile.data.dto

/**
 * API DTOs.
 *
 * These are pure data classes used by Gson for JSON deserialization.
 */
data class EntryLabelRefDto(val id: String, val name: String, val color: String? = null)

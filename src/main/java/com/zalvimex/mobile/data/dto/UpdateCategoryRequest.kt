/*
 * Holds optional name, description and type values, each null unless given.
 */
package com.zalvimex.mobile.data.dto

data class UpdateCategoryRequest(
    val name: String? = null,
    val description: String? = null,
    val type: String? = null
)

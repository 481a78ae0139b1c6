/*
 * Holds optional name, color and description values, each null unless passed.
 */
package com.zalvimex.mobile.data.dto

data class UpdateLabelRequest(
    val name: String? = null,
    val color: String? = null,
    val description: String? = null
)

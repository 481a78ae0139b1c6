/*
 * Holds one boolean result flag, which is false unless a value is passed.
 */
package com.zalvimex.mobile.data.dto

data class OkResponseDto(
    val ok: Boolean = false,
)

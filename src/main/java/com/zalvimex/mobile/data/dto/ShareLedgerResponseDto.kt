/*
 * Both fields are nullable and default to null, so callers must handle either being absent.
 */
package com.zalvimex.mobile.data.dto

data class ShareLedgerResponseDto(
    val message: String? = null,
    val userId: String? = null,
)

package com.zalvimex.mobile.data.dto

/** Error body carrying an optional `error` message. */
data class ApiErrorBody(
    val error: String?,
)

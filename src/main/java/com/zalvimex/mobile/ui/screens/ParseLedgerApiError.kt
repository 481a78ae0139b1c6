package com.zalvimex.mobile.ui.screens

import com.google.gson.Gson
import com.zalvimex.mobile.data.dto.ApiErrorBody
import retrofit2.Response

/**
 * The `error` field of the response's JSON error body, or [fallback] when the body is absent,
 * unparsable or has no error field.
 */
internal fun parseLedgerApiError(response: Response<*>, fallback: String): String =
    response.errorBody()?.use { eb ->
        try {
            Gson().fromJson(eb.string(), ApiErrorBody::class.java)?.error
        } catch (_: Exception) {
            null
        }
    } ?: fallback

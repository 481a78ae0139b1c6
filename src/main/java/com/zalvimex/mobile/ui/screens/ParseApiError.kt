package com.zalvimex.mobile.ui.screens

import com.zalvimex.mobile.data.dto.ApiErrorBody
import com.google.gson.Gson
import okhttp3.ResponseBody

/**
 * The `error` of an `{"error": …}` body; null when there is no body, no such field, or it does not
 * parse.
 */
fun parseApiError(gson: Gson, errorBody: ResponseBody?): String? =
    try {
        errorBody?.use { gson.fromJson(it.charStream(), ApiErrorBody::class.java)?.error }
    } catch (e: Exception) {
        null
    }

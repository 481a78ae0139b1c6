/*
 * Shares a ledger with the user at an entered email address, then reloads the ledger's member
 * list. While the request runs, loading is true and the earlier error and success messages are
 * cleared. On success the email field is emptied.
 */
package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.LedgerMemberDto
import com.zalvimex.mobile.data.dto.ShareLedgerRequest

internal suspend fun shareLedger(
    isOwner: Boolean,
    container: AppContainer,
    ledger: LedgerDto,
    ctx: Context,
    shareEmail: MutableState<String>,
    shareError: MutableState<String?>,
    shareSuccess: MutableState<String?>,
    loading: MutableState<Boolean>,
    ledgerMembers: MutableState<List<LedgerMemberDto>>,
) {
    val email = shareEmail.value.trim()
    // Only the owner may share, and only with a non-blank address.
    if (email.isBlank() || !isOwner) return
    shareError.value = null
    shareSuccess.value = null
    loading.value = true
    try {
        val api = container.apiClient.service()
        val resp = api.shareLedger(ledger.id, ShareLedgerRequest(email))
        if (!resp.isSuccessful) {
            // parseLedgerApiError builds the message, falling back to the generic editor error
            // text. The email field keeps its entry, and the finally block still resets loading
            // after this return.
            shareError.value = parseLedgerApiError(resp, ctx.getString(R.string.editor_error_generic))
            return
        }
        shareEmail.value = ""
        shareSuccess.value = ctx.getString(R.string.ledger_share_success)
        // The success text is already set before this fetch. If the fetch throws, the catch also
        // sets an error, so both messages can show at once.
        ledgerMembers.value = container.apiClient.service().getLedgerMembers(ledger.id)
    } catch (e: Exception) {
        shareError.value = e.message ?: ctx.getString(R.string.editor_error_generic)
    } finally {
        loading.value = false
    }
}

package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.UpdateLedgerAccountDefaultsRequest
import com.zalvimex.mobile.data.dto.UpdateLedgerRequest
import com.zalvimex.mobile.ui.viewmodel.AppViewModel

/**
 * Saves the ledger fields and the default accounts as two separate requests, and raises the
 * loading flag for the whole save.
 */
internal suspend fun saveLedgerSettings(
    container: AppContainer,
    ledger: LedgerDto,
    ctx: Context,
    vm: AppViewModel,
    loading: MutableState<Boolean>,
    banner: MutableState<String?>,
    name: MutableState<String>,
    desc: MutableState<String>,
    periodDay: MutableIntState,
    defTx: MutableState<String>,
    defTsrc: MutableState<String>,
    defTdst: MutableState<String>,
) {
    loading.value = true
    banner.value = null
    try {
        val api = container.apiClient.service()
        // A blank description is sent as null rather than as an empty string.
        val ledgerResp = api.updateLedger(
            ledger.id,
            UpdateLedgerRequest(
                name.value.trim(),
                desc.value.trim().ifBlank { null },
                periodDay.intValue,
            )
        )
        // A blank default ("none") is sent as null. This request is sent even when the ledger
        // update failed. Neither request is undone, so one can succeed while the other fails.
        val defaultsResp = api.updateLedgerAccountDefaults(
            ledger.id,
            UpdateLedgerAccountDefaultsRequest(
                defTx.value.ifBlank { null },
                defTsrc.value.ifBlank { null },
                defTdst.value.ifBlank { null },
            )
        )
        // The workspace is refreshed only when both requests succeed.
        if (ledgerResp.isSuccessful && defaultsResp.isSuccessful) {
            vm.refreshWorkspace()
        } else {
            // Prefer the ledger update's error body, then the defaults update's, each cut to 200 characters.
            banner.value = ledgerResp.errorBody()?.string()?.take(200)
                ?: defaultsResp.errorBody()?.string()?.take(200)
                ?: ctx.getString(R.string.ledger_save_failed)
        }
    } catch (e: Exception) {
        banner.value = e.message ?: ctx.getString(R.string.ledger_save_failed)
    } finally {
        // Runs on every exit, including thrown exceptions.
        loading.value = false
    }
}

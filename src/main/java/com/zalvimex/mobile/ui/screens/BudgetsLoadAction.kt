/*
 * Loads budgets and their summary for a ledger and period into the given states. A loading flag is
 * held true for the duration, and any failure other than cancellation becomes the error message.
 */
package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.BudgetWithActualDto
import com.zalvimex.mobile.data.dto.BudgetsSummaryDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.domain.TimePeriod
import kotlinx.coroutines.CancellationException

suspend fun loadBudgetsAction(
    ledger: LedgerDto,
    period: TimePeriod,
    ctx: Context,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    container: AppContainer,
    budgets: MutableState<List<BudgetWithActualDto>>,
    summary: MutableState<BudgetsSummaryDto?>,
) {
    loading.value = true
    // A previous error is cleared before each attempt, so a successful reload leaves it null.
    error.value = null
    try {
        reloadBudgets(container, budgets, summary, ledger, period)
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of showing a load error.
        throw e
    } catch (e: Exception) {
        // Fall back to a localized message when the exception carries none
        error.value = e.message ?: ctx.getString(R.string.budgets_failed_load)
    } finally {
        // Runs after success, failure or cancellation alike, so loading is always reset.
        loading.value = false
    }
}

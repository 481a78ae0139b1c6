/*
 * Asks the API for one ledger period's budgets, identified by the ledger id and the period's
 * formatted start date, and puts the returned budget list and summary into the caller's Compose
 * states.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.data.dto.BudgetWithActualDto
import com.zalvimex.mobile.data.dto.BudgetsSummaryDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.domain.LedgerPeriodMath
import com.zalvimex.mobile.domain.TimePeriod

/** Fetches the period's budgets and summary again; failures reach the caller. */
suspend fun reloadBudgets(
    container: AppContainer,
    budgets: MutableState<List<BudgetWithActualDto>>,
    summary: MutableState<BudgetsSummaryDto?>,
    ledger: LedgerDto,
    period: TimePeriod,
) {
    // An exception here leaves both states as they were.
    val res = container.apiClient.service().getBudgets(ledger.id, LedgerPeriodMath.formatYmd(period.startDate))
    budgets.value = res.budgets
    summary.value = res.summary
}

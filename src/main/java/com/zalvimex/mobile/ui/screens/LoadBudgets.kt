/*
 * Fetches a ledger's budgets for one period, plus its accounts, categories and labels, and writes
 * each result into the caller's Compose states. The budgets response fills two states: the list
 * and the summary.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.BudgetWithActualDto
import com.zalvimex.mobile.data.dto.BudgetsSummaryDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.domain.LedgerPeriodMath
import com.zalvimex.mobile.domain.TimePeriod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadBudgets(
    container: AppContainer,
    period: TimePeriod,
    ledger: LedgerDto,
    budgets: MutableState<List<BudgetWithActualDto>>,
    summary: MutableState<BudgetsSummaryDto?>,
    accounts: MutableState<List<AccountDto>>,
    categories: MutableState<List<CategoryDto>>,
    labels: MutableState<List<LabelWithUsageCountDto>>,
) {
    val api = container.apiClient.service()
    // The budget request is keyed only by the period's start date, as formatted by
    // LedgerPeriodMath.
    val ymd = LedgerPeriodMath.formatYmd(period.startDate)
    // All requests start in parallel; results are applied in a fixed order.
    val budgetsD = async { api.getBudgets(ledger.id, ymd) }
    val accountsD = async { api.getAccounts(ledger.id) }
    val categoriesD = async { api.getCategories(ledger.id, true) }
    val labelsD = async { api.getLabels(ledger.id, true) }
    // If an await throws, the assignments after it are skipped, so states set earlier hold new
    // data while later ones keep their previous values.
    val b = budgetsD.await()
    budgets.value = b.budgets
    summary.value = b.summary
    accounts.value = accountsD.await()
    categories.value = categoriesD.await()
    labels.value = labelsD.await()
}

/*
 * Shows the selected ledger's expenses summed per category. It collects the view model state and,
 * when the ledger id or refresh generation changes, loads transactions and categories through the
 * app container's API client into remembered local state. That data passes through remembered
 * derivations: an optional filter to the ledger's current period, grouping of expense transactions
 * by category, and a grand total that sets each row's share. Flipping the switch only recomputes
 * these derivations and never refetches.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.TransactionWithDetailsDto
import com.zalvimex.mobile.domain.LedgerPeriodMath
import com.zalvimex.mobile.ui.LocalAppContainer
import com.zalvimex.mobile.ui.theme.Slate500
import com.zalvimex.mobile.ui.util.parseLocalDateFlexible
import com.zalvimex.mobile.ui.viewmodel.AppViewModel

import java.time.LocalDate
import kotlinx.coroutines.CancellationException

@Composable
fun StatisticsScreen(model: AppViewModel) {
    val state by model.state.collectAsState()
    val ledger = state.currentLedger

    val container = LocalAppContainer.current
    val context = LocalContext.current
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var txs by remember { mutableStateOf<List<TransactionWithDetailsDto>>(emptyList()) }
    var categories by remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    var limitToPeriod by remember { mutableStateOf(true) }

    // Changing either key cancels a running load and starts a new one. The refresh generation lets
    // other screens force a reload of the same ledger.
    LaunchedEffect(ledger?.id, state.contentRefreshGeneration) {
        // With no ledger the lists keep whatever they last held. The early return below stops them
        // from being shown.
        if (ledger == null) return@LaunchedEffect
        loading = true
        error = null
        try {
            val api = container.apiClient.service()
            val res = api.getTransactions(ledger.id, limit = 1000)
            val cats = api.getCategories(ledger.id)
            txs = res.transactions ?: emptyList()
            categories = cats
        } catch (e: CancellationException) {
            // The exception is rethrown so that a restart caused by a key change is not shown as a
            // load error.
            throw e
        } catch (e: Exception) {
            error = e.message ?: context.getString(R.string.tx_failed_load)
            txs = emptyList()
            categories = emptyList()
        } finally {
            loading = false
        }
    }

    if (ledger == null) {
        Text(stringResource(R.string.stats_select_ledger_first), modifier = Modifier.padding(16.dp))
        return
    }

    // Keyed only on the ledger id, so the period is computed once per ledger while this screen
    // stays composed. It does not move forward on its own if the screen stays open across a period
    // boundary.
    val period = remember(ledger.id) { LedgerPeriodMath.getCurrentPeriod(ledger) }
    // The period is cut off at today so future dates are not counted.
    val periodEnd = remember(period) { minOf(period.endDate, LocalDate.now()) }
    val filtered = remember(txs, limitToPeriod, period, periodEnd) {
        if (!limitToPeriod) txs
        else txs.filter { t ->
            val dt = parseLocalDateFlexible(t.date) ?: return@filter false
            // Both bounds are inclusive. Transactions whose date cannot be parsed are dropped
            // here, but they are kept when the switch is off.
            !dt.isBefore(period.startDate) && !dt.isAfter(periodEnd)
        }
    }
    val categorySpend = remember(filtered, categories) {
        val grouped = filtered
            .filter { it.type == "EXPENSE" && it.categoryId != null }
            .groupBy { it.categoryId!! }
        // Groups whose id matches no loaded category, or whose category is not of type EXPENSE,
        // are discarded. Their amounts therefore also stay out of totalExpense.
        grouped.mapNotNull { (categoryId, items) ->
            val cat = categories.firstOrNull { it.id == categoryId } ?: return@mapNotNull null
            if (cat.type != "EXPENSE") return@mapNotNull null
            CatSpend(
                category = cat,
                total = items.sumOf { it.amount },
                count = items.size,
            )
        }.sortedByDescending { it.total }
    }
    // Sums only the rows that survived the category checks, so the row shares add up to the whole
    // list.
    val totalExpense = categorySpend.sumOf { it.total }

    Column(Modifier.padding(12.dp)) {
        Text(stringResource(R.string.stats_title), style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.stats_limit_period), modifier = Modifier.weight(1f))
            Switch(checked = limitToPeriod, onCheckedChange = { limitToPeriod = it })
        }
        Text(
            if (limitToPeriod) "${LedgerPeriodMath.formatYmd(period.startDate)} – ${LedgerPeriodMath.formatYmd(period.endDate)}"
            else stringResource(R.string.stats_all_loaded),
            style = MaterialTheme.typography.labelSmall,
            color = Slate500,
        )
        // Loading takes priority over an error, and an error takes priority over the empty
        // message. Only one of these states shows at a time.
        if (loading) CircularProgressIndicator(modifier = Modifier.padding(24.dp))
        else if (error != null) Text(error!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 16.dp))
        else if (categorySpend.isEmpty()) Text(stringResource(R.string.stats_no_categorized_expenses), modifier = Modifier.padding(top = 16.dp))
        else {
            LazyColumn {
                items(
                    categorySpend,
                    key = { it.category.id },
                ) { row ->
                    val pct = if (totalExpense > 0) (row.total / totalExpense).toFloat() else 0f
                    CategorySpendRow(row, totalExpense, pct)
                }
            }
        }
    }
}

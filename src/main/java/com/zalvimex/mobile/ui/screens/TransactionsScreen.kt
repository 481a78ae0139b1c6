/*
 * Shows the current ledger's transactions and transfers for its current period as one list, newest
 * first. TransactionsScreen loads both lists from the API whenever the ledger id or the refresh
 * generation changes, and keeps them with the loading and error flags in remembered state. It
 * keeps only entries dated from the period start through today, merges and sorts them, and hands
 * each row to TxListRow or TrListRow. The row composables hold no state and only pass the entry id
 * back through the edit callbacks.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.TransactionWithDetailsDto
import com.zalvimex.mobile.data.dto.TransferDto
import com.zalvimex.mobile.domain.LedgerPeriodMath
import com.zalvimex.mobile.domain.NetSavingsFromTransfers
import com.zalvimex.mobile.ui.LocalAppContainer
import com.zalvimex.mobile.ui.components.EntryCategoryAndLabels
import com.zalvimex.mobile.ui.theme.Blue600
import com.zalvimex.mobile.ui.theme.Emerald600
import com.zalvimex.mobile.ui.theme.Red600
import com.zalvimex.mobile.ui.theme.Slate50
import com.zalvimex.mobile.ui.theme.Slate500
import com.zalvimex.mobile.ui.util.formatMoney
import com.zalvimex.mobile.ui.util.parseLocalDateFlexible
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.abs
import kotlinx.coroutines.CancellationException

@Composable
fun TransactionsScreen(
    vm: AppViewModel,
    onEditTransaction: (String) -> Unit,
    onEditTransfer: (String) -> Unit,
) {
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val ledger = state.currentLedger
    val container = LocalAppContainer.current
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var txs by remember { mutableStateOf<List<TransactionWithDetailsDto>>(emptyList()) }
    var trs by remember { mutableStateOf<List<TransferDto>>(emptyList()) }

    // Keyed on the ledger id and the refresh generation, so a change to either cancels the running
    // load and starts a new one; with no ledger it returns before touching any state.
    LaunchedEffect(ledger?.id, state.contentRefreshGeneration) {
        val l = ledger ?: return@LaunchedEffect
        loading = true
        error = null
        try {
            // Both requests run in sequence and the lists are assigned only after both succeed, so
            // a failed transfer request also leaves the transactions unchanged until the catch
            // clears them.
            val api = container.apiClient.service()
            val t = api.getTransactions(l.id, 500, "current")
            val tr = api.getTransfers(l.id)
            txs = t.transactions ?: emptyList()
            trs = tr
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Both lists are emptied, so no entries are shown together with an error.
            error = e.message ?: context.getString(R.string.tx_failed_load)
            txs = emptyList()
            trs = emptyList()
        } finally {
            loading = false
        }
    }

    if (ledger == null) {
        Text(
            stringResource(R.string.tx_select_ledger_first),
            modifier = Modifier.padding(16.dp),
        )
        return
    }

    // Recomputed only when the ledger id changes, while today is read again on each composition.
    val period = remember(ledger.id) { LedgerPeriodMath.getCurrentPeriod(ledger) }
    val today = LocalDate.now()
    // Both bounds are inclusive. With the period starting on the 1st and today the 15th, entries
    // on the 1st and the 15th stay and an entry on the 16th is dropped; an entry whose date fails
    // to parse is always dropped.
    val inPeriodTx = txs.filter {
        val d = parseLocalDateFlexible(it.date) ?: return@filter false
        !d.isBefore(period.startDate) && !d.isAfter(today)
    }
    val inPeriodTr = trs.filter {
        val d = parseLocalDateFlexible(it.transferDate) ?: return@filter false
        !d.isBefore(period.startDate) && !d.isAfter(today)
    }
    // List equality is structural, so the merge reruns only when the filtered contents change, not
    // on every recomposition. The !! below relies on the filters above having already removed
    // entries with unparseable dates.
    val mixed = remember(inPeriodTx, inPeriodTr) {
        mutableListOf<Pair<TxRow, LocalDate>>().apply {
            inPeriodTx.forEach { dto ->
                add(TxRow.Tx(dto) to parseLocalDateFlexible(dto.date)!!)
            }
            inPeriodTr.forEach { dto ->
                add(TxRow.Tf(dto) to parseLocalDateFlexible(dto.transferDate)!!)
            }
        }
            .sortedByDescending { it.second }
            .map { it.first }
    }
    val dateFmt = remember {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    }

    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.tx_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            LedgerPeriodMath.monthTitle(period),
            color = Slate500,
            style = MaterialTheme.typography.bodySmall,
        )
        if (error != null) {
            Text(error!!, color = MaterialTheme.colorScheme.error)
        }
        // The spinner replaces the list only when nothing is loaded yet; during a refresh,
        // existing rows stay visible.
        if (loading && mixed.isEmpty()) {
            CircularProgressIndicator(
                modifier = Modifier.padding(24.dp),
            )
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The prefixes keep keys unique when a transaction and a transfer share an id,
                // which LazyColumn requires.
                items(mixed, key = { row ->
                    when (row) {
                        is TxRow.Tx -> "t-" + row.t.id
                        is TxRow.Tf -> "r-" + row.t.id
                    }
                }) { row ->
                    when (row) {
                        is TxRow.Tx -> TxListRow(row.t, dateFmt, onEditTransaction)
                        is TxRow.Tf -> TrListRow(row.t, dateFmt, onEditTransfer)
                    }
                }
            }
        }
    }
}

/**
 * Renders one transaction row; tapping edit passes its id to onEditTransaction.
 */
@Composable
private fun TxListRow(
    t: TransactionWithDetailsDto,
    dateFmt: DateTimeFormatter,
    onEditTransaction: (String) -> Unit,
) {
    val d = parseLocalDateFlexible(t.date)
    // Only the exact type "INCOME" counts as income; any other value is shown as an outgoing
    // amount with a minus sign and red accent.
    val isInc = t.type == "INCOME"
    val accent = if (isInc) Emerald600 else Red600
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Slate50)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            if (isInc) Icons.Outlined.Add else Icons.Outlined.Remove,
            contentDescription = null,
            tint = accent,
        )
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(t.description, maxLines = 1)
            Text(
                t.account.name + " · " + (d?.format(dateFmt) ?: t.date),
                color = Slate500,
                style = MaterialTheme.typography.labelSmall,
            )
            EntryCategoryAndLabels(
                t.category?.name,
                t.labels,
                Modifier.padding(top = 4.dp),
            )
        }
        // The sign comes from the type alone and is prefixed to formatMoney of the stored amount.
        Text(
            (if (isInc) "+" else "-") + formatMoney(t.amount),
            color = accent,
        )
        IconButton(
            onClick = { onEditTransaction(t.id) },
        ) {
            Icon(Icons.Outlined.Edit, contentDescription = null)
        }
    }
}

/**
 * Renders one transfer row; tapping edit passes its id to onEditTransfer.
 */
@Composable
private fun TrListRow(
    tr: TransferDto,
    dateFmt: DateTimeFormatter,
    onEditTransfer: (String) -> Unit,
) {
    val d = parseLocalDateFlexible(tr.transferDate)
    val flow = NetSavingsFromTransfers.signedFlow(tr)
    // The sign shown comes only from the signed flow, not from the stored amount. For example, an
    // amount of -50 with a positive flow shows "+" followed by the formatted 50.
    val amt = abs(tr.amount)
    // A positive flow gets a plus sign and green, a negative one a minus sign and red, and zero
    // gets no sign and blue.
    val head = when {
        flow > 0 -> "+" + formatMoney(amt)
        flow < 0 -> "-" + formatMoney(amt)
        else -> formatMoney(amt)
    }
    val fColor: Color = when {
        flow > 0 -> Emerald600
        flow < 0 -> Red600
        else -> Blue600
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Slate50)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The transfer icon is blue in every case, whatever color the amount uses.
        Icon(
            Icons.Outlined.SwapHoriz,
            contentDescription = null,
            tint = Blue600,
        )
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(tr.description, maxLines = 1)
            Text(
                tr.sourceAccount.name + " → " + tr.destinationAccount.name + " · " +
                    (d?.format(dateFmt) ?: tr.transferDate),
                color = Slate500,
                style = MaterialTheme.typography.labelSmall,
            )
            EntryCategoryAndLabels(
                tr.category?.name,
                tr.labels,
                Modifier.padding(top = 4.dp),
            )
        }
        Text(head, color = fColor)
        IconButton(
            onClick = { onEditTransfer(tr.id) },
        ) {
            Icon(Icons.Outlined.Edit, contentDescription = null)
        }
    }
}

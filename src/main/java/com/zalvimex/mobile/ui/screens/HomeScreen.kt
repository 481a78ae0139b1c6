/*
 * Shows the home screen for the selected ledger: a period summary, account balances and recent
 * activity. A suspend lambda loads accounts, transactions and transfers into three remembered
 * lists, and a LaunchedEffect reruns it whenever the ledger id or the view model's refresh
 * generation changes. On each composition the lists are filtered to the span from the period start
 * through today. The filtered lists feed the income, spending, savings and budget totals and a
 * merged list of the eight newest entries. Private helpers draw the cards, the stat tiles and one
 * row per transaction or transfer, and edit taps are passed back to the caller by entry id.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.EnsurePlannedPlansForPeriodBody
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
import com.zalvimex.mobile.ui.theme.Slate200
import com.zalvimex.mobile.ui.theme.Slate500
import com.zalvimex.mobile.ui.theme.Slate700
import com.zalvimex.mobile.ui.theme.Slate800
import com.zalvimex.mobile.ui.util.formatMoney
import com.zalvimex.mobile.ui.util.parseLocalDateFlexible
import com.zalvimex.mobile.ui.viewmodel.AppViewModel

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CancellationException

/**
 * Entry point for the home tab; navigation happens only through the four callbacks, which receive
 * nothing or an entry id.
 */
@Composable
fun HomeScreen(
    vm: AppViewModel,
    onSeeAllTransactions: () -> Unit,
    onSeeStatistics: () -> Unit,
    onEditTransaction: (String) -> Unit,
    onEditTransfer: (String) -> Unit,
) {
    // Collecting state here means any emission recomposes the screen, and changes to currentLedger
    // or contentRefreshGeneration are what trigger a reload below.
    val state by vm.state.collectAsState()
    val ledger = state.currentLedger
    val container = LocalAppContainer.current
    val context = LocalContext.current
    // These holders use remember without keys, so switching ledgers does not clear them; the old
    // ledger's data stays until the next load overwrites it or the catch block empties it.
    val loading = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val accounts = remember { mutableStateOf<List<AccountDto>>(emptyList()) }
    val transactions = remember { mutableStateOf<List<TransactionWithDetailsDto>>(emptyList()) }
    val transfers = remember { mutableStateOf<List<TransferDto>>(emptyList()) }
    val refreshKey = state.contentRefreshGeneration

    // Keyed on ledger and container so the lambda always captures the current ledger and API
    // client; with no ledger the lambda returns without touching any state.
    val loadData = remember(ledger, container) {
        suspend {
            val l = ledger
            if (l != null) {
                loading.value = true
                loadError.value = null
                try {
                    val api = container.apiClient.service()
                    val period = LedgerPeriodMath.getCurrentPeriod(l)
                    val periodStartYmd = LedgerPeriodMath.formatYmd(period.startDate)
                    // The three fetches run one after another, and no list is assigned until all
                    // three have returned, so a failure in any of them leaves the catch block to
                    // clear all three together.
                    val accountList = api.getAccounts(l.id)
                    val txRes = api.getTransactions(l.id, 100, "current")
                    val transferList = api.getTransfers(l.id)
                    accounts.value = accountList
                    // A response whose transactions field is null is shown as an empty list rather
                    // than failing the load.
                    transactions.value = txRes.transactions ?: emptyList()
                    transfers.value = transferList
                    // This call runs after the lists are already assigned, its result is not read,
                    // and the lists are not fetched again afterwards.
                    try {
                        api.ensurePlannedPlansForPeriod(
                            l.id,
                            EnsurePlannedPlansForPeriodBody(
                                periodStartYmd,
                                LedgerPeriodMath.formatYmd(period.endDate),
                            ),
                        )
                    } catch (_: Exception) {
                        // Non-fatal: still show transactions/accounts data.
                    }
                } catch (e: CancellationException) {
                    // This clause must come before the general Exception catch, because
                    // CancellationException is itself an Exception; without it a cancelled load
                    // would be turned into an error message.
                    throw e
                } catch (e: Exception) {
                    // On any load failure the screen shows the error above empty lists.
                    loadError.value = e.message ?: context.getString(R.string.error_network)
                    accounts.value = emptyList()
                    transactions.value = emptyList()
                    transfers.value = emptyList()
                } finally {
                    // Runs on success, failure and cancellation alike, so the spinner cannot stay
                    // on after the effect is restarted.
                    loading.value = false
                }
            }
        }
    }

    // The effect is keyed on the ledger id rather than the ledger object, and on the refresh
    // generation, so bumping contentRefreshGeneration forces a reload of the same ledger.
    LaunchedEffect(ledger?.id, refreshKey) {
        loadData()
    }

    // This return comes after the effect is registered, so the effect still runs and, with no
    // ledger, does nothing.
    if (ledger == null) {
        Text(stringResource(R.string.home_select_ledger_hint), modifier = Modifier.padding(16.dp), color = Slate700)
        return
    }

    // Computed once per ledger id; if the screen stays composed past the end of the period, this
    // value is not recalculated until the id changes.
    val period = remember(ledger.id) { LedgerPeriodMath.getCurrentPeriod(ledger) }
    val today = LocalDate.now()
    // An entry counts if its date is on or after the period start and not after today, with both
    // ends inclusive. For example, with a period starting on the 1st and today being the 15th,
    // entries on the 1st and 15th count and an entry dated the 16th does not. Entries whose dates
    // do not parse are dropped.
    val txInPeriod = transactions.value.filter { t ->
        val d = parseLocalDateFlexible(t.date) ?: return@filter false
        !d.isBefore(period.startDate) && !d.isAfter(today)
    }
    val trInPeriod = transfers.value.filter { tr ->
        val d = parseLocalDateFlexible(tr.transferDate) ?: return@filter false
        !d.isBefore(period.startDate) && !d.isAfter(today)
    }
    // Eight newest entries across transactions and transfers.
    val recentMerged = remember(txInPeriod, trInPeriod) {
        val items = ArrayList<Pair<ActivityRow, LocalDate>>()
        for (t in txInPeriod) {
            val d = parseLocalDateFlexible(t.date) ?: continue
            items.add(ActivityRow.Tx(t) to d)
        }
        for (tr in trInPeriod) {
            val d = parseLocalDateFlexible(tr.transferDate) ?: continue
            items.add(ActivityRow.Tf(tr) to d)
        }
        items.sortedByDescending { it.second }.take(8).map { it.first }
    }
    // Only the exact type strings INCOME and EXPENSE are summed; entries of any other type affect
    // neither total.
    val income = txInPeriod.filter { it.type == "INCOME" }.sumOf { it.amount }
    val expense = txInPeriod.filter { it.type == "EXPENSE" }.sumOf { it.amount }
    val transferNet = NetSavingsFromTransfers.net(trInPeriod)
    // Example: income 1000, expense 600 and a transfer net of 150 give a remaining budget of 250;
    // a negative transfer net, such as -50, raises it to 450.
    val remaining = income - expense - transferNet
    val dateFormatter = remember { DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM) }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val u = state.user
        // Uses the name when it is not blank, otherwise the part of the email before '@', or the
        // whole email if it has no '@'; the guest greeting is shown only when both are null.
        val displayName = u?.name?.takeIf { it.isNotBlank() } ?: u?.email?.substringBefore('@')
        val helloLine = if (displayName != null) {
            stringResource(R.string.home_hi_named, displayName)
        } else {
            stringResource(R.string.home_hi_guest)
        }
        Text(
            helloLine,
            style = MaterialTheme.typography.headlineSmall,
            color = Slate800,
        )
        Text(stringResource(R.string.home_subtitle), color = Slate500, style = MaterialTheme.typography.bodyMedium)
        // A load error is shown above the cards, which then render their empty states because the
        // catch block cleared all three lists.
        loadError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        CardSection {
            Text(stringResource(R.string.home_period_overview), style = MaterialTheme.typography.titleMedium)
            Text(
                stringResource(
                    R.string.home_period_until_today,
                    period.startDate.format(dateFormatter),
                ),
                color = Slate500,
                style = MaterialTheme.typography.labelSmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                Text(
                    text = stringResource(R.string.home_details),
                    modifier = Modifier
                        .clickable(onClick = onSeeStatistics)
                        .padding(4.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatCell(stringResource(R.string.home_income), formatMoney(income), Emerald600, modifier = Modifier.weight(1f))
                StatCell(stringResource(R.string.home_spending), formatMoney(expense), Red600, modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StatCell(stringResource(R.string.home_to_savings), formatMoney(transferNet), Blue600, modifier = Modifier.weight(1f))
                StatCell(
                    stringResource(R.string.home_budget),
                    formatMoney(remaining),
                    if (remaining >= 0) Emerald600 else Red600,
                    modifier = Modifier.weight(1f),
                    background = if (remaining >= 0) Color(0xFFECFDF5) else Color(0xFFFEF2F2),
                )
            }
            // The income > 0 guard avoids dividing by zero, and the progress bar is hidden
            // entirely when there is no income.
            if (income > 0) {
                Spacer(modifier = Modifier.height(12.dp))
                // Only a positive transfer net counts as outgoing, and the result is capped at
                // 100. Example: income 1000, expense 600 and a net of 150 give 75; the same
                // figures with a net of -50 give 60.
                val ratio = ((expense + max(0.0, transferNet)) / income * 100).coerceAtMost(100.0)
                val progress = ratio.toFloat() / 100f
                Text(
                    stringResource(R.string.home_spending_vs_income, (100 * progress).toInt()),
                    color = Slate500,
                    style = MaterialTheme.typography.labelSmall,
                )
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp)),
                    color = Red600,
                    trackColor = Slate200,
                )
            }
        }

        CardSection {
            Text(stringResource(R.string.home_accounts), style = MaterialTheme.typography.titleMedium)
            // The spinner appears only while the account list is still empty, so a reload keeps
            // the existing accounts on screen instead.
            if (loading.value && accounts.value.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp))
            } else if (accounts.value.isEmpty()) {
                Text(stringResource(R.string.home_no_accounts), color = Slate500, modifier = Modifier.padding(top = 8.dp))
            } else {
                accounts.value.forEach { a ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(a.name, color = Slate800, maxLines = 1, modifier = Modifier.weight(1f))
                        // currentBalance is preferred when present, and the plain balance is used
                        // otherwise.
                        Text(formatMoney(a.currentBalance ?: a.balance), color = Slate800)
                    }
                    HorizontalDivider(color = Slate200)
                }
            }
        }

        CardSection {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(stringResource(R.string.home_recent_activity), style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.home_see_all),
                    modifier = Modifier.clickable(onClick = onSeeAllTransactions).padding(4.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            if (recentMerged.isEmpty()) {
                Text(stringResource(R.string.home_nothing_period), color = Slate500, modifier = Modifier.padding(top = 8.dp))
            } else {
                // Each row passes its own id to the matching callback, so transactions and
                // transfers open different editors.
                recentMerged.forEach { row ->
                    when (row) {
                        is ActivityRow.Tx -> ActivityTxRow(row.t, onClick = { onEditTransaction(row.t.id) })
                        is ActivityRow.Tf -> ActivityTfRow(row.t, onClick = { onEditTransfer(row.t.id) })
                    }
                }
            }
        }
    }
}

@Composable
private fun CardSection(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(16.dp),
    ) {
        content()
    }
}

@Composable
private fun StatCell(
    label: String,
    value: String,
    valueColor: Color,
    modifier: Modifier = Modifier,
    background: Color = Slate50,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(background)
            .padding(12.dp),
    ) {
        Text(label, color = Slate500, style = MaterialTheme.typography.labelSmall)
        Text(value, color = valueColor, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun ActivityTxRow(dto: TransactionWithDetailsDto, onClick: () -> Unit) {
    // If the date does not parse, the raw date string is shown instead of failing.
    val date = parseLocalDateFlexible(dto.date)?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)) ?: dto.date
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Slate50)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Any type other than INCOME, including unknown ones, gets the same minus icon and red
        // tint as an expense.
        val (icon, color) = when (dto.type) {
            "INCOME" -> Icons.Outlined.Add to Emerald600
            "EXPENSE" -> Icons.Outlined.Remove to Red600
            else -> Icons.Outlined.Remove to Red600
        }
        Icon(icon, contentDescription = null, tint = color)
        Spacer(modifier = Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(dto.description, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            Text("${dto.account.name} · $date", color = Slate500, style = MaterialTheme.typography.labelSmall)
            EntryCategoryAndLabels(
                dto.category?.name,
                dto.labels,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        // The amount is shown as given with a sign prefix based only on the type, so a negative
        // amount on an expense would display with two minus signs.
        Text(
            if (dto.type == "INCOME") "+${formatMoney(dto.amount)}" else "-${formatMoney(dto.amount)}",
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only the edit button calls onClick; the rest of the row does not respond to taps.
        IconButton(onClick = onClick) {
            Icon(Icons.Outlined.Edit, contentDescription = "Edit")
        }
    }
}

@Composable
private fun ActivityTfRow(dto: TransferDto, onClick: () -> Unit) {
    val date = parseLocalDateFlexible(dto.transferDate)?.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)) ?: dto.transferDate
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Slate50)
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both the sign and the colour come from signedFlow: positive shows green with a plus,
        // negative shows red with a minus, and zero shows blue with no sign.
        val sign = NetSavingsFromTransfers.signedFlow(dto)
        val toSavings = sign > 0
        val fromSavings = sign < 0
        Icon(
            Icons.Outlined.SwapHoriz,
            contentDescription = null,
            tint = Blue600,
        )
        Spacer(modifier = Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(dto.description, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
            Text(
                "${dto.sourceAccount.name} → ${dto.destinationAccount.name} · $date",
                color = Slate500,
                style = MaterialTheme.typography.labelSmall,
            )
            EntryCategoryAndLabels(
                dto.category?.name,
                dto.labels,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Text(
            when {
                // abs is applied so the displayed sign comes only from the flow direction, never
                // from the sign stored on the amount itself.
                toSavings -> "+${formatMoney(abs(dto.amount))}"
                fromSavings -> "-${formatMoney(abs(dto.amount))}"
                else -> formatMoney(abs(dto.amount))
            },
            color = when {
                toSavings -> Emerald600
                fromSavings -> Red600
                else -> Blue600
            },
            style = MaterialTheme.typography.bodyMedium,
        )
        IconButton(onClick = onClick) {
            Icon(Icons.Outlined.Edit, contentDescription = "Edit")
        }
    }
}

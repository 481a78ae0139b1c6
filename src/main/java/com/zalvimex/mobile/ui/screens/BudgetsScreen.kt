/*
 * Loads and shows the budgets of one ledger period, keeping its data in the screen's own remember
 * slots rather than in the view model. A LaunchedEffect keyed on ledger, period and the view
 * model's refresh generation fills budgets, summary, accounts, categories and labels through
 * loadBudgets. The period bar only changes the period state, which relaunches that load. Cards
 * open the editor or the delete dialog by setting editorTarget or deleteTarget. Saving closes the
 * sheet and reloads through loadBudgetsAction, and deleting goes through deleteBudgetFromScreen,
 * which receives the state holders it may update.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.BudgetWithActualDto
import com.zalvimex.mobile.data.dto.BudgetsSummaryDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.domain.LedgerPeriodMath
import com.zalvimex.mobile.domain.TimePeriod
import com.zalvimex.mobile.ui.LocalAppContainer
import com.zalvimex.mobile.ui.theme.Indigo600
import com.zalvimex.mobile.ui.theme.Slate500
import com.zalvimex.mobile.ui.util.formatMoney
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import com.google.gson.Gson
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Budgets of one ledger period: previous and next period, the summary, a card per budget, the
 * editor sheet for new and existing budgets, and the delete confirmation.
 */
@Composable
fun BudgetsScreen(vm: AppViewModel) {
    // Every state emission recomposes the screen, but only currentLedger and
    // contentRefreshGeneration are read from it here.
    val state by vm.state.collectAsState()
    val ledger = state.currentLedger
    val container = LocalAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // One Gson is kept across recompositions and passed on to deleteBudgetFromScreen.
    val gson = remember { Gson() }

    // A new ledger starts again at its current period.
    val period = remember(ledger?.id) { mutableStateOf(ledger?.let { LedgerPeriodMath.getCurrentPeriod(it) }) }
    // These holders are remembered without keys, so after a ledger switch they keep the previous
    // ledger's values until new ones are assigned.
    val budgets = remember { mutableStateOf<List<BudgetWithActualDto>>(emptyList()) }
    val summary = remember { mutableStateOf<BudgetsSummaryDto?>(null) }
    val accounts = remember { mutableStateOf<List<AccountDto>>(emptyList()) }
    val categories = remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    val labels = remember { mutableStateOf<List<LabelWithUsageCountDto>>(emptyList()) }
    // loading and error are written only by the load effect below and by loadBudgetsAction, which
    // receives them on save.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A non-null editorTarget shows the editor sheet and a non-null deleteTarget shows the delete
    // dialog; setting them back to null is how both close.
    val editorTarget = remember { mutableStateOf<BudgetEditorTarget?>(null) }
    val deleteTarget = remember { mutableStateOf<BudgetWithActualDto?>(null) }
    // deleteWorking disables both dialog buttons and blocks dismissal while a delete runs.
    val deleteWorking = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf("") }

    // A change of ledger id, period or contentRefreshGeneration cancels the running load and
    // starts a new one, so raising the generation reloads the same period.
    LaunchedEffect(ledger?.id, period.value, state.contentRefreshGeneration) {
        val p = period.value
        // Nothing loads until both a ledger and a period exist; in that case the composable below
        // shows the select-ledger text instead.
        if (ledger == null || p == null) return@LaunchedEffect
        loading.value = true
        error.value = null
        try {
            // coroutineScope makes the effect wait for any child coroutines loadBudgets starts,
            // and a failure in any of them arrives here as one exception.
            coroutineScope { loadBudgets(container, p, ledger, budgets, summary, accounts, categories, labels) }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so without this rethrow a relaunch caused by
            // a key change would be caught below and shown as a load error.
            throw e
        } catch (e: Exception) {
            // The exception's own message is shown as is; only an exception without a message gets
            // the localized fallback.
            error.value = e.message ?: ctx.getString(R.string.budgets_failed_load)
        } finally {
            // finally clears the spinner on success, failure and cancellation alike.
            loading.value = false
        }
    }

    val p = period.value
    if (ledger == null || p == null) {
        Column(Modifier.padding(16.dp)) {
            Text(stringResource(R.string.budgets_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.budgets_select_ledger), modifier = Modifier.padding(top = 8.dp))
        }
        return
    }
    // Periods that are already over are read-only: their budgets come back locked.
    val readOnly = p.endDate.isBefore(LocalDate.now())
    // One snapshot of the list for both the item count and the item content.
    val shown = budgets.value
    val itemContent = BudgetItemContent(shown, editorTarget, deleteTarget)

    // The whole header sits in one item, so it scrolls away together with the budget cards.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item {
            Text(stringResource(R.string.budgets_title), style = MaterialTheme.typography.titleLarge)
            Text(
                stringResource(R.string.budgets_intro),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            )
            // The bar's new period is only stored here; the LaunchedEffect keyed on period.value
            // does the loading.
            BudgetsPeriodBar(ledger, p) { period.value = it }
            BudgetsSummaryCard(summary.value)
            // The check uses the device date, so a period whose end date is today still counts as
            // open and keeps the add button.
            if (readOnly) {
                Text(
                    stringResource(R.string.budgets_readonly_period),
                    style = MaterialTheme.typography.bodySmall,
                    color = Slate500,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            } else {
                Button(
                    onClick = { editorTarget.value = BudgetEditorTarget.Create },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                ) {
                    Text(stringResource(R.string.budgets_add))
                }
            }
            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // While loading, the spinner replaces the empty-period text, which otherwise shows
            // whenever the list is empty, even beside a load error.
            if (loading.value) {
                CircularProgressIndicator(Modifier.padding(top = 8.dp))
            } else if (budgets.value.isEmpty()) {
                Text(stringResource(R.string.budgets_none_period), modifier = Modifier.padding(top = 8.dp))
            }
        }
        // Budget ids must be unique as keys or the lazy list throws; stable keys keep each card's
        // item state attached to its budget as the list changes.
        items(shown.size, key = { shown[it].id }) { i -> itemContent(this, i) }
    }

    // On save the sheet closes first, the sheet's label list replaces the screen's, and the reload
    // runs in the screen's scope, which outlives the sheet.
    editorTarget.value?.let { target ->
        BudgetEditorSheet(
            target = target,
            ledger = ledger,
            period = p,
            accounts = accounts.value,
            categories = categories.value,
            labels = labels.value,
            onDismiss = { editorTarget.value = null },
            onSaved = { updatedLabels ->
                editorTarget.value = null
                labels.value = updatedLabels
                scope.launch { loadBudgetsAction(ledger, p, ctx, loading, error, container, budgets, summary) }
            },
        )
    }

    // close also clears deleteError, so opening the dialog for another budget shows no old
    // message.
    deleteTarget.value?.let { toDelete ->
        val close = {
            deleteTarget.value = null
            deleteError.value = ""
        }
        // Dismissing outside the dialog is ignored while deleteWorking is set, so the dialog stays
        // up until the delete finishes.
        AlertDialog(
            onDismissRequest = { if (!deleteWorking.value) close() },
            title = { Text(stringResource(R.string.budgets_delete_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.budgets_delete_body))
                    if (deleteError.value.isNotEmpty()) {
                        Text(deleteError.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleteError.value = ""
                        scope.launch {
                            // The old error is cleared before launching. The call gets the working
                            // flag, error, target, list and summary holders, which it may update
                            // as the delete progresses.
                            deleteBudgetFromScreen(
                                container, ledger, toDelete, gson, ctx, p,
                                deleteWorking, deleteError, deleteTarget, budgets, summary,
                            )
                        }
                    },
                    enabled = !deleteWorking.value,
                ) {
                    DeleteButtonLabel(deleteWorking)
                }
            },
            dismissButton = {
                TextButton(onClick = close, enabled = !deleteWorking.value) { Text(stringResource(R.string.editor_cancel)) }
            },
        )
    }
}

/** Title, date range and current badge of the period, between buttons to the previous and next one. */
@Composable
private fun BudgetsPeriodBar(ledger: LedgerDto, period: TimePeriod, onPeriodChange: (TimePeriod) -> Unit) {
    // The current period is computed again on every recomposition rather than remembered.
    val isCurrent = LedgerPeriodMath.isSamePeriod(period, LedgerPeriodMath.getCurrentPeriod(ledger))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The arrows pass -1 and 1 months to shiftPeriodByMonths with the ledger; the bar itself
        // only reports the new period through onPeriodChange.
        IconButton(onClick = { onPeriodChange(LedgerPeriodMath.shiftPeriodByMonths(ledger, period, -1)) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.budgets_period_prev))
        }
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(LedgerPeriodMath.monthTitle(period), style = MaterialTheme.typography.titleMedium)
                if (isCurrent) {
                    Text(
                        stringResource(R.string.budgets_period_current_badge),
                        style = MaterialTheme.typography.labelSmall,
                        color = Indigo600,
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Indigo600.copy(alpha = 0.12f))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
            Text(LedgerPeriodMath.formatShortDateRange(period), style = MaterialTheme.typography.bodySmall, color = Slate500)
        }
        IconButton(onClick = { onPeriodChange(LedgerPeriodMath.shiftPeriodByMonths(ledger, period, 1)) }) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(R.string.budgets_period_next))
        }
    }
}

/** Planned and actual totals of the period. */
@Composable
private fun BudgetsSummaryCard(summary: BudgetsSummaryDto?) {
    // Until a summary has arrived nothing is drawn, not even an empty card.
    if (summary == null) return
    Card(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(stringResource(R.string.budgets_summary_title), style = MaterialTheme.typography.titleSmall)
            Text(
                stringResource(R.string.budgets_summary_planned_line, formatMoney(summary.plannedTotal)),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 6.dp),
            )
            Text(stringResource(R.string.budgets_summary_actual_line, formatMoney(summary.actualTotal)), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Holds the editor's values for one target and shows BudgetEditorSheetContent in a bottom sheet.
 * onSaved gets the label list, which may have grown in the label picker.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BudgetEditorSheet(
    target: BudgetEditorTarget,
    ledger: LedgerDto,
    period: TimePeriod,
    accounts: List<AccountDto>,
    categories: List<CategoryDto>,
    labels: List<LabelWithUsageCountDto>,
    onDismiss: () -> Unit,
    onSaved: (List<LabelWithUsageCountDto>) -> Unit,
) {
    val container = LocalAppContainer.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val gson = remember { Gson() }
    // A Create target yields null here, which drives every default below and isCreate.
    val editBudget = (target as? BudgetEditorTarget.Edit)?.budget
    // Each holder is keyed on target, so opening the sheet for another budget resets every field;
    // a new budget starts as BY_CATEGORY with empty fields and selections.
    val kind = remember(target) { mutableStateOf(editBudget?.kind ?: "BY_CATEGORY") }
    val name = remember(target) { mutableStateOf(editBudget?.name ?: "") }
    // The amount is edited as text built from maxAmount's toString; a null amount starts as an
    // empty field.
    val maxAmountStr = remember(target) { mutableStateOf(editBudget?.maxAmount?.toString() ?: "") }
    val selectedCategoryIds = remember(target) { mutableStateOf(editBudget?.categoryIds?.toSet() ?: emptySet()) }
    val selectedLabelIds = remember(target) { mutableStateOf(editBudget?.labelIds?.toSet() ?: emptySet()) }
    val targetAccountId = remember(target) { mutableStateOf(editBudget?.targetAccountId) }
    // localLabels starts from the screen's label list and can gain labels the picker creates;
    // onSaved hands the result back to the screen.
    val localLabels = remember(target) { mutableStateOf(labels) }
    val saving = remember(target) { mutableStateOf(false) }
    val formError = remember(target) { mutableStateOf<String?>(null) }
    val accountMenu = remember(target) { mutableStateOf(false) }
    val isCreate = editBudget == null

    // Any dismiss request is ignored while a save runs; skipPartiallyExpanded opens the sheet
    // fully in one step.
    ModalBottomSheet(
        onDismissRequest = { if (!saving.value) onDismiss() },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // canSubmit needs an idle editor and, for any kind other than BY_CATEGORY, a chosen
        // account, so a non-category budget with a null targetAccountId cannot be submitted. The
        // content object is built and invoked again on every recomposition.
        BudgetEditorSheetContent(
            title = stringResource(if (isCreate) R.string.budgets_editor_new else R.string.budgets_edit),
            isCreate = isCreate,
            kind = kind,
            name = name,
            maxAmountStr = maxAmountStr,
            selectedCategoryIds = selectedCategoryIds,
            selectedLabelIds = selectedLabelIds,
            targetAccountId = targetAccountId,
            accounts = accounts,
            // Budgets count spending, so income-only categories are not offered.
            categories = categories.filter { it.type != "INCOME" },
            localLabels = localLabels,
            ledger = ledger,
            saving = saving,
            formError = formError,
            accountMenu = accountMenu,
            editBudget = editBudget,
            target = target,
            confirmLabel = stringResource(if (isCreate) R.string.budgets_create else R.string.budgets_save),
            canSubmit = !saving.value && (kind.value == "BY_CATEGORY" || targetAccountId.value != null),
            periodStartYmd = LedgerPeriodMath.formatYmd(period.startDate),
            onDismiss = onDismiss,
            ctx = ctx,
            container = container,
            gson = gson,
            scope = scope,
            onSaved = { onSaved(localLabels.value) },
        ).invoke()
    }
}

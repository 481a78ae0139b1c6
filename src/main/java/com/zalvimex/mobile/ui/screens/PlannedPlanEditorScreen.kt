/*
 * Form for creating or editing a planned plan in the current ledger. A keyed effect loads the
 * ledger's accounts, categories and labels, and in edit mode the plan itself, into remembered
 * state. The form edits that state, and Save builds a create or update body from it and sends it
 * in a coroutine. A plan books either a transaction (one account and a type) or a transfer (source
 * and destination accounts); the category, dates and labels are shared by both kinds. Without a
 * current ledger the screen only asks for one.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.CreatePlannedPlanBodyDto
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.PlannedPlanTransactionCreateDto
import com.zalvimex.mobile.data.dto.PlannedPlanTransactionUpdateDto
import com.zalvimex.mobile.data.dto.PlannedPlanTransferCreateDto
import com.zalvimex.mobile.data.dto.PlannedPlanTransferUpdateDto
import com.zalvimex.mobile.data.dto.UpdatePlannedPlanBodyDto
import com.zalvimex.mobile.ui.LocalAppContainer
import com.zalvimex.mobile.ui.components.LabelSelector
import com.zalvimex.mobile.ui.transactionTypeLabel
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import com.zalvimex.mobile.util.pickDefaultTransactionAccount
import com.zalvimex.mobile.util.pickDefaultTransferAccounts
import kotlinx.coroutines.launch

/** PlannedPlanDto.planType of a plan that books a transaction or a transfer. */
internal const val PLAN_TYPE_TRANSACTION = "TRANSACTION"
/**
 * planType is compared to these strings directly, so a plan whose type is neither one is treated
 * as a transaction.
 */
internal const val PLAN_TYPE_TRANSFER = "TRANSFER"

/**
 * Creates a plan ([planId] null) or edits one; an existing plan keeps its kind. After a successful
 * save the lists are told to reload and [onDone] closes the editor.
 */
@Composable
fun PlannedPlanEditorScreen(vm: AppViewModel, planId: String?, onDone: () -> Unit) {
    // Used for getString in the effect and the save coroutine, where stringResource cannot be
    // called.
    val context = LocalContext.current
    val state by vm.state.collectAsState()
    val ledger = state.currentLedger
    // Nothing below is composed without a ledger. The remembered form state is therefore dropped,
    // and a ledger chosen later starts from a fresh, loading form.
    if (ledger == null) {
        Text(stringResource(R.string.plans_select_ledger), modifier = Modifier.padding(16.dp))
        return
    }
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()

    // Starts true, so the spinner shows and Save stays disabled until the first load finishes.
    var loading by remember { mutableStateOf(true) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var accounts by remember { mutableStateOf<List<AccountDto>>(emptyList()) }
    var categories by remember { mutableStateOf<List<CategoryDto>>(emptyList()) }
    var labels by remember { mutableStateOf<List<LabelWithUsageCountDto>>(emptyList()) }

    var name by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // A new plan defaults to a transaction of type EXPENSE.
    var planType by remember { mutableStateOf(PLAN_TYPE_TRANSACTION) }
    var transactionType by remember { mutableStateOf("EXPENSE") }
    var startDate by remember { mutableStateOf("") }
    var endDate by remember { mutableStateOf("") }
    var accountId by remember { mutableStateOf<String?>(null) }
    var categoryId by remember { mutableStateOf<String?>(null) }
    var sourceAccountId by remember { mutableStateOf<String?>(null) }
    var destinationAccountId by remember { mutableStateOf<String?>(null) }
    // Label selection is a set, so a repeated id counts once. It is sent as a list.
    var labelIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Keyed on the ledger and the plan id, so switching either one cancels a running load and
    // starts over. The lists are replaced each time. The form fields are reset only from the plan
    // in edit mode, and only to the default accounts in create mode.
    LaunchedEffect(ledger.id, planId) {
        loading = true
        error = null
        try {
            // The three list calls run one after another and throw on failure. If a later call
            // throws, the earlier lists stay set and the load-failed message shows.
            val api = container.apiClient.service()
            accounts = api.getAccounts(ledger.id)
            categories = api.getCategories(ledger.id)
            labels = api.getLabels(ledger.id)
            if (planId == null) {
                // Both kinds get default accounts up front, so switching the kind chip in create
                // mode already has accounts filled in.
                accountId = pickDefaultTransactionAccount(accounts, null)
                val (source, destination) = pickDefaultTransferAccounts(accounts, null)
                sourceAccountId = source
                destinationAccountId = destination
            } else {
                val res = api.getPlannedPlan(ledger.id, planId)
                val plan = res.body()
                // A failed response or an empty body leaves the form at its defaults with the load
                // error shown.
                if (!res.isSuccessful || plan == null) {
                    error = context.getString(R.string.plans_load_failed)
                } else {
                    name = plan.name
                    // Shown through Double.toString, so an amount of 100 appears as 100.0.
                    amount = plan.amount.toString()
                    planType = plan.planType
                    // Keeps only the first ten characters of a stored date; a missing date becomes
                    // an empty field.
                    startDate = plan.startDate?.take(10).orEmpty()
                    endDate = plan.endDate?.take(10).orEmpty()
                    labelIds = plan.labelIds.toSet()
                    // If a plan carried both parts, the transfer's category is written last and
                    // wins.
                    plan.transaction?.let {
                        accountId = it.accountId
                        categoryId = it.categoryId
                        transactionType = it.transactionType
                    }
                    plan.transfer?.let {
                        sourceAccountId = it.sourceAccountId
                        destinationAccountId = it.destinationAccountId
                        categoryId = it.categoryId
                    }
                }
            }
        } catch (_: Exception) {
            // Any exception, including one from a list call, ends in the same message. The finally
            // block hides the spinner either way.
            error = context.getString(R.string.plans_load_failed)
        } finally {
            loading = false
        }
    }

    // Derived on every recomposition from planType, so a chip tap switches the form's fields at
    // once.
    val isTransfer = planType == PLAN_TYPE_TRANSFER
    // A transaction plan offers the categories of its type; a transfer plan offers all of them.
    val categoryOptions = if (isTransfer) categories else categories.filter { it.type == transactionType }
    val parsedAmount = amount.toDoubleOrNull()
    // The category is optional, but the required accounts depend on the kind. For example, a
    // transfer with a source but no destination cannot be saved.
    val canSave = !loading && !saving && name.isNotBlank() && parsedAmount != null &&
        (if (isTransfer) sourceAccountId != null && destinationAccountId != null else accountId != null)
    val accountOptions = accounts.map { it.id to it.name }
    val kindLabel = stringResource(if (isTransfer) R.string.plans_kind_transfer else R.string.plans_kind_transaction)

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(if (planId == null) R.string.plans_editor_title_new else R.string.plans_editor_title_edit),
            style = MaterialTheme.typography.headlineSmall,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.padding(24.dp))
            // While loading, the rest of the column is skipped, leaving only the title, any error
            // and the spinner.
            return@Column
        }

        Text(stringResource(R.string.plans_field_kind), style = MaterialTheme.typography.labelMedium)
        // Only a new plan can switch kind, and switching keeps the chosen category. An existing
        // plan shows its kind as text.
        if (planId == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = !isTransfer,
                    onClick = { planType = PLAN_TYPE_TRANSACTION },
                    label = { Text(stringResource(R.string.plans_kind_transaction)) },
                )
                FilterChip(
                    selected = isTransfer,
                    onClick = { planType = PLAN_TYPE_TRANSFER },
                    label = { Text(stringResource(R.string.plans_kind_transfer)) },
                )
            }
        } else {
            Text(kindLabel, style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.plans_editor_kind_locked), style = MaterialTheme.typography.bodySmall)
        }

        OutlinedTextField(
            value = name,
            onValueChange = { name = it },
            label = { Text(stringResource(R.string.plans_field_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = amount,
            onValueChange = { amount = it },
            label = { Text(stringResource(R.string.plans_field_amount)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        if (isTransfer) {
            PlanPicker(stringResource(R.string.plans_field_source_account), accountOptions, sourceAccountId) {
                sourceAccountId = it
            }
            PlanPicker(stringResource(R.string.plans_field_dest_account), accountOptions, destinationAccountId) {
                destinationAccountId = it
            }
        } else {
            Text(stringResource(R.string.editor_field_type), style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The type chips control which categories the picker below offers.
                listOf("EXPENSE", "INCOME").forEach { opt ->
                    FilterChip(
                        selected = transactionType == opt,
                        onClick = {
                            // A category of the other type would no longer be offered, so it is
                            // cleared.
                            if (transactionType != opt) categoryId = null
                            transactionType = opt
                        },
                        label = { Text(context.transactionTypeLabel(opt)) },
                    )
                }
            }
            PlanPicker(stringResource(R.string.editor_field_account), accountOptions, accountId) { accountId = it }
        }
        // A null id at the head of the list lets the user clear the category.
        PlanPicker(
            stringResource(R.string.editor_field_category),
            listOf<Pair<String?, String>>(null to stringResource(R.string.editor_category_none)) +
                categoryOptions.map { it.id to it.name },
            categoryId,
        ) { categoryId = it }

        // Dates are free text with no format check here. They are trimmed and sent as typed.
        OutlinedTextField(
            value = startDate,
            onValueChange = { startDate = it },
            label = { Text(stringResource(R.string.plans_field_start_optional)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = endDate,
            onValueChange = { endDate = it },
            label = { Text(stringResource(R.string.plans_field_end_optional)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // Labels created or changed in the selector replace the local list. Its errors share the
        // error line at the top.
        LabelSelector(
            labels = labels,
            selectedLabelIds = labelIds,
            onSelectedIdsChange = { labelIds = it },
            onLabelsChanged = { labels = it },
            ledgerId = ledger.id,
            onError = { error = it },
        )

        Spacer(modifier = Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel closes without requesting a refresh.
            TextButton(onClick = onDone) { Text(stringResource(R.string.editor_cancel)) }
            // canSave has already checked the accounts that the double-bang operators below rely
            // on, and the amount is checked for null again. The failure text is resolved before
            // launching, outside the coroutine.
            Button(
                enabled = canSave,
                onClick = {
                    val value = parsedAmount ?: return@Button
                    val failed = context.getString(if (planId == null) R.string.plans_create_failed else R.string.plans_save_failed)
                    // Blank dates are sent as absent.
                    val start = startDate.trim().ifBlank { null }
                    val end = endDate.trim().ifBlank { null }
                    scope.launch {
                        saving = true
                        error = null
                        try {
                            val api = container.apiClient.service()
                            // The update body carries no planType, matching the locked kind on
                            // screen.
                            val res = if (planId == null) {
                                api.createPlannedPlan(
                                    ledger.id,
                                    CreatePlannedPlanBodyDto(
                                        planType = planType,
                                        name = name.trim(),
                                        amount = value,
                                        startDate = start,
                                        endDate = end,
                                        labelIds = labelIds.toList(),
                                        transaction = if (isTransfer) null else PlannedPlanTransactionCreateDto(accountId!!, categoryId, transactionType),
                                        transfer = if (isTransfer) PlannedPlanTransferCreateDto(sourceAccountId!!, destinationAccountId!!, categoryId) else null,
                                    ),
                                )
                            } else {
                                api.updatePlannedPlan(
                                    ledger.id,
                                    planId,
                                    UpdatePlannedPlanBodyDto(
                                        name = name.trim(),
                                        amount = value,
                                        startDate = start,
                                        endDate = end,
                                        labelIds = labelIds.toList(),
                                        transaction = if (isTransfer) null else PlannedPlanTransactionUpdateDto(accountId!!, categoryId, transactionType),
                                        transfer = if (isTransfer) PlannedPlanTransferUpdateDto(sourceAccountId!!, destinationAccountId!!, categoryId) else null,
                                    ),
                                )
                            }
                            // Any non-success status keeps the editor open with the create or save
                            // failure text.
                            if (res.isSuccessful) {
                                vm.bumpContentRefresh()
                                onDone()
                            } else {
                                error = failed
                            }
                        } catch (_: Exception) {
                            error = failed
                        } finally {
                            // Re-enables Save whether the request succeeded, failed or threw.
                            saving = false
                        }
                    }
                },
            ) {
                Text(stringResource(if (planId == null) R.string.plans_create_submit else R.string.editor_save))
            }
        }
    }
}

/** A labelled button showing the chosen option's text; a tap opens the options. */
@Composable
private fun PlanPicker(
    label: String,
    options: List<Pair<String?, String>>,
    selectedId: String?,
    onSelect: (String?) -> Unit,
) {
    // Each picker keeps its own open flag, so only the tapped one expands.
    var open by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Box {
            OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
                // Shows the text of the option whose id equals selectedId, or the select-account
                // prompt when none matches.
                Text(options.firstOrNull { it.first == selectedId }?.second ?: stringResource(R.string.editor_select_account))
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // A tap reports the option's id and closes the menu. The id may be null for the
                // category picker's none entry.
                options.forEach { (id, text) ->
                    DropdownMenuItem(
                        text = { Text(text) },
                        onClick = {
                            onSelect(id)
                            open = false
                        },
                    )
                }
            }
        }
    }
}

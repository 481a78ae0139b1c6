/*
 * Builds the one Compose screen that creates a transaction or transfer, or edits or deletes an
 * existing one. The mode is picked by which id is non-null: transferId first, then transactionId,
 * then the user's chip choice for a new entry. Every form value lives in this screen's remembered
 * state. Each value is wrapped by stateOf and handed to loadCreateTransactionData and
 * saveTransaction, which read and write that state directly. Loading runs in a LaunchedEffect
 * keyed on the ledger and ids, while save and delete run in coroutines started from button clicks.
 * A confirmation dialog sits in front of the delete call.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imeNestedScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.data.dto.TransferDetailResponse
import com.zalvimex.mobile.ui.LocalAppContainer
import com.zalvimex.mobile.ui.transactionTypeLabel
import com.zalvimex.mobile.ui.components.LabelSelector
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Stateless pair of inputs. The caller owns both strings and gets every keystroke through the
 * callbacks, so this one block serves all four modes. The values stay in the screen's shared
 * variables when the user switches between transaction and transfer.
 */
@Composable
private fun AmountDescriptionFields(
    amount: String,
    onAmountChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = amount,
        onValueChange = onAmountChange,
        label = { Text(stringResource(R.string.editor_field_amount)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
    // Every section of the form uses the same 8dp gap between stacked fields, with 12dp before the
    // label selector.
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = description,
        onValueChange = onDescriptionChange,
        label = { Text(stringResource(R.string.editor_field_description)) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Stateless like the amount block. No parsing or format check happens here or in the Save button's
 * enabled condition, so the button can be enabled whatever the date text holds.
 */
@Composable
private fun DateField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    // This is free text. It starts as today's ISO local date, and the same string is later sent
    // as typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(R.string.editor_field_date)) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Hands the load and save functions this screen's own state, read and written through a getter
 * and a setter.
 */
private fun <T> stateOf(get: () -> T, set: (T) -> Unit): MutableState<T> =
    object : MutableState<T> {
        // Every read calls the getter, so nothing is cached in this object and the value always
        // reflects the composable's variable at that moment. A write goes straight to the setter,
        // which assigns a delegated mutableStateOf variable and so schedules recomposition like a
        // direct assignment would.
        override var value: T
            get() = get()
            set(v) = set(v)

        // Lets callers destructure the wrapper as val (value, setValue) = state; the first part
        // reads through the getter each time.
        override fun component1(): T = value

        // Hands back the setter lambda itself rather than a wrapper, so calling it is the same as
        // assigning value.
        override fun component2(): (T) -> Unit = set
    }

/**
 * Full-screen editor for an existing transaction, transfer, or a new entry.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun CreateTransactionScreen(
    vm: AppViewModel,
    transactionId: String?,
    transferId: String?,
    onClose: () -> Unit,
) {
    // Captured here because stringResource is composable-only and can't run inside the coroutines
    // or click handlers below. Those use context.getString and context.transactionTypeLabel
    // instead.
    val context = LocalContext.current
    // Recomposes whenever the view model emits a new state, so a change of current ledger reaches
    // the effect key below.
    val state by vm.state.collectAsState()
    val ledger: LedgerDto? = state.currentLedger

    // Without a ledger there is nothing to load into or save against. The early return skips every
    // remember call and the load effect, so all form state starts fresh once a ledger appears.
    if (ledger == null) {
        Text(
            stringResource(R.string.editor_no_ledger),
            modifier = Modifier.padding(16.dp),
        )
        return
    }

    val container = LocalAppContainer.current
    // Coroutines launched on this scope for save and delete are cancelled when the screen leaves
    // composition, for example after onClose navigates away.
    val scope = rememberCoroutineScope()
    // Starts true so the spinner replaces the form and the bottom buttons stay hidden. In this
    // file only the load function receives a way to set it false.
    var loading by remember { mutableStateOf(true) }
    // saving and deleting each disable both Save and Delete, so only one network operation is
    // started from this screen at a time through the buttons.
    var saving by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Single error slot shown above the form. The load function, the save function, every
    // LabelSelector and the delete flow all write it, and a later message replaces an earlier one.
    var error by remember { mutableStateOf<String?>(null) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Empty until loaded. Until then every account menu opens with no items and the account fields
    // show the select-account placeholder.
    var accounts by remember { mutableStateOf<List<AccountDto>>(emptyList()) }
    var categories by remember { mutableStateOf<List<CategoryDto>>(emptyList()) }

    // amount, description and date are shared by every mode. Text typed as a new transaction is
    // still there after switching the chip to Transfer.
    var amount by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // LocalDate.now uses the device's default time zone, and ISO_LOCAL_DATE gives the
    // year-month-day form with dashes. It is computed only once, when the state is first
    // remembered.
    var date by remember {
        mutableStateOf(
            DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.now()),
        )
    }
    // Holds the raw type code, not a display label. It is compared with CategoryDto.type for
    // filtering and turned into text only through transactionTypeLabel. The dropdowns here offer
    // only "EXPENSE" and "INCOME".
    var transactionType by remember { mutableStateOf("EXPENSE") }
    // Used by both the edit-transaction and new-transaction forms. The new-transfer form uses
    // fromAccountId and toAccountId instead, so switching chips keeps each choice separately.
    var accountId by remember { mutableStateOf<String?>(null) }
    var categoryId by remember { mutableStateOf<String?>(null) }
    // Only the new-transfer form offers these pickers. The edit-transfer form shows the account
    // names from transferDetail as fixed text.
    var fromAccountId by remember { mutableStateOf<String?>(null) }
    var toAccountId by remember { mutableStateOf<String?>(null) }
    // Consulted only when both transactionId and transferId are null: for the title, the form
    // branch and the Save enabled check. It is also handed to saveTransaction.
    var entryKind by remember { mutableStateOf(NewEntryKind.Transaction) }
    // Gates the edit-transfer form. While it is null that form shows nothing and Save stays
    // disabled in transfer-edit mode.
    var transferDetail by remember { mutableStateOf<TransferDetailResponse?>(null) }
    // One list of labels feeds both label selectors. Whatever a selector reports through
    // onLabelsChanged replaces it for both.
    var labels by remember { mutableStateOf<List<LabelWithUsageCountDto>>(emptyList()) }
    // Transactions and transfers keep separate selected-id sets, so picking labels in one
    // new-entry mode does not change the other.
    var transactionLabelIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var transferLabelIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Passed alongside the current sets to both load and save. Nothing on this screen writes them;
    // only those two functions receive setters for them.
    var initialTransactionLabelIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    var initialTransferLabelIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    // The effect runs once per distinct combination of ledger id and the two ids. If any of them
    // changes, the running load is cancelled and started again. Other recompositions do not rerun
    // it.
    LaunchedEffect(ledger.id, transactionId, transferId) {
        loadCreateTransactionData(
            container = container,
            ledger = ledger,
            transferId = transferId,
            ctx = context,
            transactionId = transactionId,
            loading = stateOf({ loading }) { loading = it },
            error = stateOf({ error }) { error = it },
            accounts = stateOf({ accounts }) { accounts = it },
            categories = stateOf({ categories }) { categories = it },
            labels = stateOf({ labels }) { labels = it },
            transferDetail = stateOf({ transferDetail }) { transferDetail = it },
            amountStr = stateOf({ amount }) { amount = it },
            description = stateOf({ description }) { description = it },
            dateStr = stateOf({ date }) { date = it },
            transferLabelIds = stateOf({ transferLabelIds }) { transferLabelIds = it },
            initialTransferLabelIds = stateOf({ initialTransferLabelIds }) { initialTransferLabelIds = it },
            transactionLabelIds = stateOf({ transactionLabelIds }) { transactionLabelIds = it },
            initialTransactionLabelIds = stateOf({ initialTransactionLabelIds }) { initialTransactionLabelIds = it },
            type = stateOf({ transactionType }) { transactionType = it },
            accountId = stateOf({ accountId }) { accountId = it },
            categoryId = stateOf({ categoryId }) { categoryId = it },
            sourceAccountId = stateOf({ fromAccountId }) { fromAccountId = it },
            destinationAccountId = stateOf({ toAccountId }) { toAccountId = it },
        )
    }

    // Recomputed only when the category list or the selected type changes. Example: categories
    // typed EXPENSE, EXPENSE, INCOME with transactionType "INCOME" give a one-item list, and
    // switching to "EXPENSE" gives the other two.
    val filteredCategories = remember(categories, transactionType) {
        categories.filter { it.type == transactionType }
    }

    // Kept outside the form branches so the scroll position survives switching between the
    // Transaction and Transfer chips.
    val inputsScroll = rememberScrollState()

    // Vertical layout: fixed top bar, a scrolling form that takes the leftover height, then a
    // bottom button block that is not part of the scroll.
    Column(Modifier.fillMaxSize()) {
        CenterAlignedTopAppBar(
            title = {
                when {
                    // The order of these checks matches the form branches and the Save enabled
                    // check below. If both ids were given, the screen would act as a transfer
                    // editor everywhere.
                    transferId != null -> Text(stringResource(R.string.editor_title_edit_transfer))
                    transactionId != null -> Text(stringResource(R.string.editor_title_edit_transaction))
                    entryKind == NewEntryKind.Transfer -> Text(stringResource(R.string.editor_title_new_transfer))
                    else -> Text(stringResource(R.string.editor_title_new))
                }
            },
            navigationIcon = {
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.content_desc_back))
                }
            },
        )

        // weight(1f) squeezes the form between the top bar and the buttons instead of pushing the
        // buttons off screen. imeNestedScroll lets scrolling in this column interact with the
        // on-screen keyboard.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(inputsScroll)
                    .imeNestedScroll()
                    .padding(16.dp),
        ) {
            when {
                // While loading, the spinner is the only content. No field is shown, so nothing
                // typed can be lost to values the load writes afterwards.
                loading -> CircularProgressIndicator()
                else -> {
                    // Shown above whichever form is active, so load, save, label and delete
                    // failures all appear in the same place.
                    error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                        Spacer(Modifier.height(8.dp))
                    }
                    when {
                        transferId != null -> {
                            // Copied to a local val so the smart cast to non-null holds inside
                            // this block even though transferDetail is a delegated var.
                            val detail = transferDetail
                            // If the load never provides the detail, this mode shows only the
                            // error text, if one was set, and a disabled Save.
                            if (detail != null) {
                                AmountDescriptionFields(
                                    amount = amount,
                                    onAmountChange = { amount = it },
                                    description = description,
                                    onDescriptionChange = { description = it },
                                )
                                Spacer(Modifier.height(8.dp))
                                // The accounts of an existing transfer are displayed, not
                                // editable. Only amount, description, date and labels can change
                                // here.
                                Text(
                                    "${detail.sourceAccountName} → ${detail.destinationAccountName}",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(Modifier.height(8.dp))
                                DateField(value = date, onValueChange = { date = it })
                                Spacer(Modifier.height(12.dp))
                                // Writes go to the transfer label set. The shared labels list is
                                // replaced through onLabelsChanged, so labels created here show up
                                // in the other selector too.
                                LabelSelector(
                                    labels = labels,
                                    selectedLabelIds = transferLabelIds,
                                    onSelectedIdsChange = { transferLabelIds = it },
                                    onLabelsChanged = { labels = it },
                                    ledgerId = ledger.id,
                                    onError = { error = it },
                                )
                            }
                        }

                        // This edit-transaction form is laid out the same as the new-transaction
                        // form further down. A change to one usually has to be made in both.
                        transactionId != null -> {
                            // Remembered inside this branch, so the open or closed state resets
                            // whenever this branch leaves composition.
                            var typeExpanded by remember { mutableStateOf(false) }
                            ExposedDropdownMenuBox(
                                expanded = typeExpanded,
                                onExpandedChange = { typeExpanded = it },
                            ) {
                                // Read-only text field used as the menu anchor. The displayed
                                // label is derived from the type code on each recomposition.
                                OutlinedTextField(
                                    value = context.transactionTypeLabel(transactionType),
                                    onValueChange = {},
                                    readOnly = true,
                                    label = { Text(stringResource(R.string.editor_field_type)) },
                                    trailingIcon = {
                                        ExposedDropdownMenuDefaults.TrailingIcon(typeExpanded)
                                    },
                                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                                )
                                ExposedDropdownMenu(
                                    expanded = typeExpanded,
                                    onDismissRequest = { typeExpanded = false },
                                ) {
                                    // Picking a type clears the category because
                                    // filteredCategories changes with the type. Example: an
                                    // EXPENSE category stays selected, the user switches to
                                    // INCOME, and categoryId becomes null instead of pointing at a
                                    // category the new list doesn't contain.
                                    listOf("EXPENSE", "INCOME").forEach { opt ->
                                        DropdownMenuItem(
                                            text = { Text(context.transactionTypeLabel(opt)) },
                                            onClick = {
                                                transactionType = opt
                                                categoryId = null
                                                typeExpanded = false
                                            },
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            AmountDescriptionFields(
                                amount = amount,
                                onAmountChange = { amount = it },
                                description = description,
                                onDescriptionChange = { description = it },
                            )
                            Spacer(Modifier.height(8.dp))
                            var accExpanded by remember { mutableStateOf(false) }
                            ExposedDropdownMenuBox(
                                expanded = accExpanded,
                                onExpandedChange = { accExpanded = it },
                            ) {
                                // Falls back to the placeholder when accountId is null or matches
                                // no loaded account, for example before accounts arrive.
                                OutlinedTextField(
                                    value =
                                        accounts.firstOrNull { it.id == accountId }?.name
                                            ?: stringResource(R.string.editor_select_account),
                                    onValueChange = {},
                                    readOnly = true,
                                    label = { Text(stringResource(R.string.editor_field_account)) },
                                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                                )
                                ExposedDropdownMenu(
                                    expanded = accExpanded,
                                    onDismissRequest = { accExpanded = false },
                                ) {
                                    // Each account is listed with its icon, or the bank emoji when
                                    // icon is null, followed by its name.
                                    accounts.forEach { acc ->
                                        DropdownMenuItem(
                                            text = { Text("${acc.icon ?: "🏦"} ${acc.name}") },
                                            onClick = {
                                                accountId = acc.id
                                                accExpanded = false
                                            },
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            var catExpanded by remember { mutableStateOf(false) }
                            ExposedDropdownMenuBox(
                                expanded = catExpanded,
                                onExpandedChange = { catExpanded = it },
                            ) {
                                // The lookup only searches filteredCategories, so a categoryId
                                // whose type differs from transactionType shows the optional
                                // placeholder. The category is never required by the Save enabled
                                // check.
                                OutlinedTextField(
                                    value =
                                        filteredCategories.firstOrNull { it.id == categoryId }?.name
                                            ?: stringResource(R.string.editor_category_optional),
                                    onValueChange = {},
                                    readOnly = true,
                                    label = { Text(stringResource(R.string.editor_field_category)) },
                                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                                )
                                ExposedDropdownMenu(
                                    expanded = catExpanded,
                                    onDismissRequest = { catExpanded = false },
                                ) {
                                    filteredCategories.forEach { cat ->
                                        DropdownMenuItem(
                                            text = { Text(cat.name) },
                                            onClick = {
                                                categoryId = cat.id
                                                catExpanded = false
                                            },
                                        )
                                    }
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            DateField(value = date, onValueChange = { date = it })
                            Spacer(Modifier.height(12.dp))
                            // Uses the transaction label set. Errors from label operations go into
                            // the same error slot as everything else.
                            LabelSelector(
                                labels = labels,
                                selectedLabelIds = transactionLabelIds,
                                onSelectedIdsChange = { transactionLabelIds = it },
                                onLabelsChanged = { labels = it },
                                ledgerId = ledger.id,
                                onError = { error = it },
                            )
                        }

                        else -> {
                            // Mode chips for a new entry. Each has weight(1f), so the two split
                            // the row evenly with an 8dp gap.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Switching kind changes only entryKind. Amount, description and
                                // date carry over, while account choices and label sets stay
                                // separate per kind.
                                FilterChip(
                                    selected = entryKind == NewEntryKind.Transaction,
                                    onClick = { entryKind = NewEntryKind.Transaction },
                                    label = { Text(stringResource(R.string.editor_mode_transaction)) },
                                    modifier = Modifier.weight(1f),
                                )
                                FilterChip(
                                    selected = entryKind == NewEntryKind.Transfer,
                                    onClick = { entryKind = NewEntryKind.Transfer },
                                    label = { Text(stringResource(R.string.editor_mode_transfer)) },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                            Spacer(Modifier.height(12.dp))

                            // The new-transaction branch below repeats the edit-transaction form,
                            // bound to the same variables.
                            when (entryKind) {
                                NewEntryKind.Transaction -> {
                                    var typeExpanded by remember { mutableStateOf(false) }
                                    ExposedDropdownMenuBox(
                                        expanded = typeExpanded,
                                        onExpandedChange = { typeExpanded = it },
                                    ) {
                                        OutlinedTextField(
                                            value = context.transactionTypeLabel(transactionType),
                                            onValueChange = {},
                                            readOnly = true,
                                            label = { Text(stringResource(R.string.editor_field_type)) },
                                            trailingIcon = {
                                                ExposedDropdownMenuDefaults.TrailingIcon(typeExpanded)
                                            },
                                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                                        )
                                        ExposedDropdownMenu(
                                            expanded = typeExpanded,
                                            onDismissRequest = { typeExpanded = false },
                                        ) {
                                            // Same options and category reset as the edit form's
                                            // type menu.
                                            listOf("EXPENSE", "INCOME").forEach { opt ->
                                                DropdownMenuItem(
                                                    text = { Text(context.transactionTypeLabel(opt)) },
                                                    onClick = {
                                                        transactionType = opt
                                                        categoryId = null
                                                        typeExpanded = false
                                                    },
                                                )
                                            }
                                        }
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    AmountDescriptionFields(
                                        amount = amount,
                                        onAmountChange = { amount = it },
                                        description = description,
                                        onDescriptionChange = { description = it },
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    var accExpanded by remember { mutableStateOf(false) }
                                    ExposedDropdownMenuBox(
                                        expanded = accExpanded,
                                        onExpandedChange = { accExpanded = it },
                                    ) {
                                        OutlinedTextField(
                                            value =
                                                accounts.firstOrNull { it.id == accountId }?.name
                                                    ?: stringResource(R.string.editor_select_account),
                                            onValueChange = {},
                                            readOnly = true,
                                            label = { Text(stringResource(R.string.editor_field_account)) },
                                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                                        )
                                        ExposedDropdownMenu(
                                            expanded = accExpanded,
                                            onDismissRequest = { accExpanded = false },
                                        ) {
                                            accounts.forEach { acc ->
                                                DropdownMenuItem(
                                                    text = { Text("${acc.icon ?: "🏦"} ${acc.name}") },
                                                    onClick = {
                                                        accountId = acc.id
                                                        accExpanded = false
                                                    },
                                                )
                                            }
                                        }
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    var catExpanded by remember { mutableStateOf(false) }
                                    ExposedDropdownMenuBox(
                                        expanded = catExpanded,
                                        onExpandedChange = { catExpanded = it },
                                    ) {
                                        OutlinedTextField(
                                            value =
                                                filteredCategories.firstOrNull { it.id == categoryId }?.name
                                                    ?: stringResource(R.string.editor_category_optional),
                                            onValueChange = {},
                                            readOnly = true,
                                            label = { Text(stringResource(R.string.editor_field_category)) },
                                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                                        )
                                        ExposedDropdownMenu(
                                            expanded = catExpanded,
                                            onDismissRequest = { catExpanded = false },
                                        ) {
                                            filteredCategories.forEach { cat ->
                                                DropdownMenuItem(
                                                    text = { Text(cat.name) },
                                                    onClick = {
                                                        categoryId = cat.id
                                                        catExpanded = false
                                                    },
                                                )
                                            }
                                        }
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    DateField(value = date, onValueChange = { date = it })
                                    Spacer(Modifier.height(12.dp))
                                    LabelSelector(
                                        labels = labels,
                                        selectedLabelIds = transactionLabelIds,
                                        onSelectedIdsChange = { transactionLabelIds = it },
                                        onLabelsChanged = { labels = it },
                                        ledgerId = ledger.id,
                                        onError = { error = it },
                                    )
                                }

                                // New transfers have no type or category. They have two account
                                // pickers and use the transfer label set.
                                NewEntryKind.Transfer -> {
                                    AmountDescriptionFields(
                                        amount = amount,
                                        onAmountChange = { amount = it },
                                        description = description,
                                        onDescriptionChange = { description = it },
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    var fromExpanded by remember { mutableStateOf(false) }
                                    ExposedDropdownMenuBox(
                                        expanded = fromExpanded,
                                        onExpandedChange = { fromExpanded = it },
                                    ) {
                                        OutlinedTextField(
                                            value =
                                                accounts.firstOrNull { it.id == fromAccountId }?.name
                                                    ?: stringResource(R.string.editor_select_account),
                                            onValueChange = {},
                                            readOnly = true,
                                            label = { Text(stringResource(R.string.editor_field_source_account)) },
                                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                                        )
                                        ExposedDropdownMenu(
                                            expanded = fromExpanded,
                                            onDismissRequest = { fromExpanded = false },
                                        ) {
                                            // Both pickers list every account, including the one
                                            // chosen in the other picker. Picking the same account
                                            // twice is caught only by the Save enabled check.
                                            accounts.forEach { acc ->
                                                DropdownMenuItem(
                                                    text = { Text("${acc.icon ?: "🏦"} ${acc.name}") },
                                                    onClick = {
                                                        fromAccountId = acc.id
                                                        fromExpanded = false
                                                    },
                                                )
                                            }
                                        }
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    var toExpanded by remember { mutableStateOf(false) }
                                    ExposedDropdownMenuBox(
                                        expanded = toExpanded,
                                        onExpandedChange = { toExpanded = it },
                                    ) {
                                        OutlinedTextField(
                                            value =
                                                accounts.firstOrNull { it.id == toAccountId }?.name
                                                    ?: stringResource(R.string.editor_select_account),
                                            onValueChange = {},
                                            readOnly = true,
                                            label = { Text(stringResource(R.string.editor_field_destination_account)) },
                                            modifier = Modifier.menuAnchor().fillMaxWidth(),
                                        )
                                        ExposedDropdownMenu(
                                            expanded = toExpanded,
                                            onDismissRequest = { toExpanded = false },
                                        ) {
                                            // Sets the destination only. The source is never
                                            // changed from here.
                                            accounts.forEach { acc ->
                                                DropdownMenuItem(
                                                    text = { Text("${acc.icon ?: "🏦"} ${acc.name}") },
                                                    onClick = {
                                                        toAccountId = acc.id
                                                        toExpanded = false
                                                    },
                                                )
                                            }
                                        }
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    DateField(value = date, onValueChange = { date = it })
                                    Spacer(Modifier.height(12.dp))
                                    LabelSelector(
                                        labels = labels,
                                        selectedLabelIds = transferLabelIds,
                                        onSelectedIdsChange = { transferLabelIds = it },
                                        onLabelsChanged = { labels = it },
                                        ledgerId = ledger.id,
                                        onError = { error = it },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

        // The buttons stay hidden while loading, so Save and Delete can't act on a form the load
        // hasn't filled yet.
        if (!loading) {
            // navigationBarsPadding and imePadding keep the buttons above the system navigation
            // bar and above the keyboard when it is open.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .imePadding()
                        .padding(16.dp),
            ) {
                Spacer(Modifier.height(16.dp))
                // Delete appears only when editing something that already exists. The dialog's
                // forced unwrap of transactionId relies on this check.
                if (transactionId != null || transferId != null) {
                    OutlinedButton(
                        onClick = { showDeleteDialog = true },
                        enabled = !saving && !deleting,
                        modifier = Modifier.fillMaxWidth(),
                        colors =
                            ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.error,
                            ),
                    ) {
                        Text(stringResource(R.string.editor_delete))
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // Save clears any old error and marks saving before launching. The save coroutine
                // receives the saving wrapper, so resetting it and closing the screen through
                // onClose are left to saveTransaction.
                Button(
                    onClick = {
                        saving = true
                        error = null
                        val parsedAmount = amount.toDoubleOrNull() ?: return@Button
                        scope.launch {
                            // The current values are passed as state wrappers, not copies, so
                            // saveTransaction reads whatever the fields hold when it runs and can
                            // write results such as error or saving back to them.
                            saveTransaction(
                                container = container,
                                transferId = transferId,
                                amount = parsedAmount,
                                ctx = context,
                                onClose = onClose,
                                transactionId = transactionId,
                                ledger = ledger,
                                description = stateOf({ description }) { description = it },
                                dateStr = stateOf({ date }) { date = it },
                                error = stateOf({ error }) { error = it },
                                transferLabelIds = stateOf({ transferLabelIds }) { transferLabelIds = it },
                                initialTransferLabelIds = stateOf({ initialTransferLabelIds }) { initialTransferLabelIds = it },
                                accountId = stateOf({ accountId }) { accountId = it },
                                type = stateOf({ transactionType }) { transactionType = it },
                                categoryId = stateOf({ categoryId }) { categoryId = it },
                                transactionLabelIds = stateOf({ transactionLabelIds }) { transactionLabelIds = it },
                                initialTransactionLabelIds = stateOf({ initialTransactionLabelIds }) { initialTransactionLabelIds = it },
                                newEntryKind = stateOf({ entryKind }) { entryKind = it },
                                sourceAccountId = stateOf({ fromAccountId }) { fromAccountId = it },
                                destinationAccountId = stateOf({ toAccountId }) { toAccountId = it },
                                saving = stateOf({ saving }) { saving = it },
                            )
                        }
                    },
                    enabled =
                        !saving &&
                            !deleting &&
                            amount.toDoubleOrNull() != null &&
                            description.isNotBlank() &&
                            when {
                                // Same order as the title. Example: a new transfer with amount
                                // "25", a non-blank description and the same account as source and
                                // destination evaluates to false, so Save stays disabled until one
                                // account changes.
                                transferId != null -> transferDetail != null
                                transactionId != null -> accountId != null
                                entryKind == NewEntryKind.Transfer ->
                                    fromAccountId != null &&
                                        toAccountId != null &&
                                        fromAccountId != toAccountId
                                else -> accountId != null
                            },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // A small spinner sits inside the button next to the label while a save is in
                    // progress.
                    if (saving) {
                        CircularProgressIndicator(
                            modifier = Modifier.padding(end = 8.dp).height(18.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                    Text(stringResource(R.string.editor_save))
                }
            }
        }
    }

    // The dialog cannot be dismissed by tapping outside or pressing back while a delete is
    // running. Both of its buttons are disabled then as well.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { if (!deleting) showDeleteDialog = false },
            title = { Text(stringResource(R.string.editor_confirm_delete_title)) },
            text = {
                Text(
                    if (transferId != null) {
                        // The message follows the same rule as the title: a transfer id means a
                        // transfer is being deleted.
                        stringResource(R.string.editor_confirm_delete_transfer)
                    } else {
                        stringResource(R.string.editor_confirm_delete_transaction)
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = true
                        error = null
                        scope.launch {
                            // Only the failure cause is kept. A null value means the delete call
                            // returned a successful status.
                            val resultError =
                                if (transferId != null) {
                                    // check turns an unsuccessful HTTP response into an
                                    // IllegalStateException that carries the localized message.
                                    // runCatching also catches network exceptions, and
                                    // exceptionOrNull keeps only the cause.
                                    runCatching {
                                        container.apiClient.service().deleteTransfer(transferId)
                                            .also { check(it.isSuccessful) { context.getString(R.string.editor_delete_failed) } }
                                    }.exceptionOrNull()
                                } else {
                                    runCatching {
                                        // transactionId is non-null here because the delete button
                                        // is shown only when one of the two ids is set, and
                                        // transferId is null in this branch.
                                        container.apiClient.service().deleteTransaction(transactionId!!)
                                            .also { check(it.isSuccessful) { context.getString(R.string.editor_delete_failed) } }
                                    }.exceptionOrNull()
                                }
                            // On success the flags are reset before onClose so the dialog doesn't
                            // stay open if the screen remains briefly in composition.
                            if (resultError == null) {
                                deleting = false
                                showDeleteDialog = false
                                onClose()
                            } else {
                                // On failure the dialog closes and the message appears in the
                                // form's error slot. The fallback string covers exceptions whose
                                // localizedMessage is null, and the user stays on the screen to
                                // retry.
                                error = resultError.localizedMessage ?: context.getString(R.string.editor_delete_failed)
                                deleting = false
                                showDeleteDialog = false
                            }
                        }
                    },
                    enabled = !deleting,
                ) {
                    Text(
                        stringResource(R.string.editor_delete),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteDialog = false },
                    enabled = !deleting,
                ) {
                    // Cancel only closes the dialog. No state other than showDeleteDialog changes.
                    Text(stringResource(R.string.editor_cancel))
                }
            },
        )
    }
}

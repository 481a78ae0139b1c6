/*
 * A budget create-or-edit sheet, drawn as a composable function object: a header with a close
 * button, a scrolling form, and a footer with Cancel and Confirm. Every editable value lives in a
 * MutableState that the caller owns and passes in. The composable only reads and writes those
 * holders, so the caller both sees and drives the form's state. The kind string decides which
 * fields appear: the category checklist or the target account dropdown. Confirm parses the amount,
 * marks saving, clears the error and launches budgetEditorSave on the caller's scope, passing the
 * same state holders.
 */
package com.zalvimex.mobile.ui.screens

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imeNestedScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.AccountDto
import com.zalvimex.mobile.data.dto.BudgetWithActualDto
import com.zalvimex.mobile.data.dto.CategoryDto
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.data.dto.LedgerDto
import com.zalvimex.mobile.ui.components.LabelSelector
import com.zalvimex.mobile.ui.theme.Slate500
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BudgetEditorSheetContent(
    private val title: String,
    private val isCreate: Boolean,
    private val kind: MutableState<String>,
    private val name: MutableState<String>,
    private val maxAmountStr: MutableState<String>,
    private val selectedCategoryIds: MutableState<Set<String>>,
    private val selectedLabelIds: MutableState<Set<String>>,
    private val targetAccountId: MutableState<String?>,
    private val accounts: List<AccountDto>,
    private val categories: List<CategoryDto>,
    private val localLabels: MutableState<List<LabelWithUsageCountDto>>,
    private val ledger: LedgerDto,
    private val saving: MutableState<Boolean>,
    private val formError: MutableState<String?>,
    private val accountMenu: MutableState<Boolean>,
    private val editBudget: BudgetWithActualDto?,
    private val target: BudgetEditorTarget,
    private val confirmLabel: String,
    private val canSubmit: Boolean,
    private val periodStartYmd: String,
    private val onDismiss: () -> Unit,
    private val ctx: Context,
    private val container: AppContainer,
    private val gson: Gson,
    private val scope: CoroutineScope,
    private val onSaved: () -> Unit,
) : @Composable () -> Unit {

    /**
     * ExposedDropdownMenuBox needs the Material3 opt-in, and imeNestedScroll needs the layout
     * opt-in.
     */
    @OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
    @Composable
    override fun invoke() {
            // The layout runs top to bottom as header, divider, a weighted scrolling body,
            // divider, then the footer buttons.
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        title,
                        Modifier
                            .weight(1f)
                            .padding(start = 8.dp),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The close button is disabled while saving, and the click handler checks
                    // saving again, so the sheet cannot be dismissed in the middle of a save.
                    IconButton(
                        onClick = { if (!saving.value) onDismiss() },
                        enabled = !saving.value,
                    ) {
                        budgetEditorCloseIcon()
                    }
                }
                HorizontalDivider()
                // Giving the body weight(1f) lets it take only the height left over from the
                // header and footer, so the buttons stay on screen while the fields scroll. The
                // imeNestedScroll modifier links that scrolling to the soft keyboard.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .imeNestedScroll()
                        .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 12.dp),
                ) {
                    // The budget kind can be picked only when creating; when editing, the kind is
                    // shown as fixed text.
                    if (isCreate) {
                        Text(stringResource(R.string.budgets_editor_kind_heading), style = MaterialTheme.typography.labelLarge)
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .border(
                                    1.dp,
                                    MaterialTheme.colorScheme.outline.copy(alpha = 0.35f),
                                    RoundedCornerShape(10.dp),
                                )
                                .padding(4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Choosing the category kind clears the target account, so an account
                            // picked earlier is not carried into a category budget.
                            FilterChip(
                                selected = kind.value == "BY_CATEGORY",
                                onClick = { kind.value = "BY_CATEGORY"; targetAccountId.value = null },
                                label = { budgetEditorChipCategoryLabel() },
                                modifier = Modifier.weight(1f),
                            )
                            // Choosing the account kind clears the selected categories, for the
                            // same reason in the other direction.
                            FilterChip(
                                selected = kind.value == "BY_ACCOUNT",
                                onClick = { kind.value = "BY_ACCOUNT"; selectedCategoryIds.value = emptySet() },
                                label = { budgetEditorChipAccountLabel() },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    } else {
                        // Any kind value other than "BY_CATEGORY" gets the account badge here.
                        Text(
                            stringResource(R.string.budgets_editor_kind_locked, if (kind.value == "BY_CATEGORY") stringResource(R.string.budgets_kind_badge_category) else stringResource(R.string.budgets_kind_badge_account)),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                    OutlinedTextField(
                        value = name.value,
                        onValueChange = { name.value = it },
                        label = { budgetEditorNameLabel() },
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                    )
                    // The amount stays a raw string until Confirm. The Decimal keyboard only
                    // suggests which keys to show and does not stop other characters being typed.
                    OutlinedTextField(
                        value = maxAmountStr.value,
                        onValueChange = { maxAmountStr.value = it },
                        label = { budgetEditorMaxAmountLabel() },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                    )
                    // Kinds are compared as literal strings. A value that is neither "BY_CATEGORY"
                    // nor "BY_ACCOUNT" shows neither the categories section nor the account
                    // section.
                    if (kind.value == "BY_CATEGORY") {
                        Text(
                            stringResource(R.string.budgets_section_categories),
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(top = 14.dp),
                        )
                        Text(
                            stringResource(R.string.budgets_categories_hint),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // With no categories, a message replaces the checklist, and the selection
                        // cannot change from this screen.
                        if (categories.isEmpty()) {
                            Text(
                                stringResource(R.string.budgets_no_expense_categories),
                                style = MaterialTheme.typography.bodySmall,
                                color = Slate500,
                                modifier = Modifier.padding(top = 6.dp),
                            )
                        } else {
                            // Each category gets a row, and a click anywhere on the row toggles
                            // it, not only a click on the checkbox.
                            for (c in categories) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            // The set is copied and a new set is assigned, because
                                            // changing the old set in place would not give the
                                            // MutableState a new value. For example, with {a}
                                            // selected, tapping a gives {}, and tapping b gives
                                            // {a, b}.
                                            selectedCategoryIds.value = selectedCategoryIds.value.toMutableSet().apply {
                                                if (contains(c.id)) remove(c.id) else add(c.id)
                                            }
                                        },
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The checkbox builds a new set with + or -, while the row
                                    // click toggles by copying. Both paths act on the same state,
                                    // so they always agree.
                                    Checkbox(
                                        checked = selectedCategoryIds.value.contains(c.id),
                                        onCheckedChange = { checked ->
                                            selectedCategoryIds.value =
                                                if (checked) selectedCategoryIds.value + c.id else selectedCategoryIds.value - c.id
                                        },
                                    )
                                    Text(c.name, style = MaterialTheme.typography.bodyMedium)
                                }
                            }
                        }
                    }
                    if (kind.value == "BY_ACCOUNT") {
                        Text(
                            stringResource(R.string.budgets_section_target_account),
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(top = 14.dp),
                        )
                        // The menu opens only while editBudget is null, so an existing budget's
                        // account cannot be changed. The menu content gets the same holders, so a
                        // pick lands in targetAccountId.
                        ExposedDropdownMenuBox(
                            expanded = accountMenu.value,
                            onExpandedChange = { if (editBudget == null) accountMenu.value = !accountMenu.value },
                        ) {
                            budgetEditorAccountMenu(
                                accounts = accounts,
                                editBudget = editBudget,
                                targetAccountId = targetAccountId,
                                accountMenu = accountMenu,
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        stringResource(R.string.budgets_labels_hint),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(4.dp))
                    // LabelSelector writes its selection and its possibly changed label list back
                    // into the caller's state. Its errors go to formError, the same slot that save
                    // errors use.
                    LabelSelector(
                        labels = localLabels.value,
                        selectedLabelIds = selectedLabelIds.value,
                        onSelectedIdsChange = { selectedLabelIds.value = it },
                        onLabelsChanged = { localLabels.value = it },
                        ledgerId = ledger.id,
                        onError = { formError.value = it },
                    )
                    // A message from the label selector or from the save call shows here, and it
                    // is removed only when formError is set back to null.
                    if (formError.value != null) {
                        Text(formError.value!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp))
                    }
                    Spacer(Modifier.height(24.dp))
                }
                HorizontalDivider()
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel calls onDismiss directly; it is disabled while saving, like the close
                    // button.
                    TextButton(onClick = onDismiss, enabled = !saving.value) { budgetEditorCancelLabel() }
                    Spacer(Modifier.width(8.dp))
                    // Whether the button is enabled depends only on canSubmit, which the caller
                    // works out. If the amount does not parse as a Double, the click returns early
                    // and nothing changes. For example, "12.50" gives 12.5, but "12,50" or ""
                    // gives null, so the tap does nothing. After a good parse, saving is set
                    // before the coroutine starts, so close and cancel are disabled at once. The
                    // old error is cleared so a stale message does not stay during the new
                    // attempt.
                    Button(
                        onClick = {
                            val maxAmount = maxAmountStr.value.toDoubleOrNull() ?: return@Button
                            saving.value = true
                            formError.value = null
                            scope.launch {
                                // The save gets the state holders rather than their values, so it
                                // reads the selections as they are when it runs. It also has the
                                // holders it needs to report an error or change the saving flag.
                                budgetEditorSave(
                                    container = container,
                                    target = target,
                                    ledger = ledger,
                                    gson = gson,
                                    ctx = ctx,
                                    onSaved = onSaved,
                                    amount = maxAmount,
                                    periodStartYmd = periodStartYmd,
                                    kindState = kind,
                                    selectedCategoryIdsState = selectedCategoryIds,
                                    selectedLabelIdsState = selectedLabelIds,
                                    targetAccountIdState = targetAccountId,
                                    formErrorState = formError,
                                    nameState = name,
                                    savingState = saving,
                                )
                            }
                        },
                        enabled = canSubmit,
                    ) {
                        // The button content gets the saving state as well as the label text.
                        BudgetEditorConfirmButton(confirmLabel, saving)
                    }
                }
            }
    }
}

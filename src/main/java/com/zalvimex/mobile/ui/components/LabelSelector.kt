/*
 * Shows the labels picked for an entry as pills and lets the user change them in a modal bottom
 * sheet, which can also create a new label on the server. LabelSelector only tracks whether the
 * sheet is shown and a counter used as the sheet's key. LabelPickerBottomSheet copies the
 * selection and the label list into local state and edits those copies. It hands both copies back
 * to the caller only when the sheet is dismissed. createLabelInline sends the create request from
 * a coroutine and reports progress, success or failure through callbacks, while CreateLabelButton
 * shows that progress and ignores clicks during a request.
 */
package com.zalvimex.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.CreateLabelRequest
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import com.zalvimex.mobile.ui.LocalAppContainer
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.Locale

/**
 * The caller owns the selection and the label list, which come in as parameters. Changes go back
 * out through onSelectedIdsChange and onLabelsChanged, and both are called together when the sheet
 * closes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LabelSelector(
    labels: List<LabelWithUsageCountDto>,
    selectedLabelIds: Set<String>,
    onSelectedIdsChange: (Set<String>) -> Unit,
    onLabelsChanged: (List<LabelWithUsageCountDto>) -> Unit,
    ledgerId: String,
    onError: (String) -> Unit,
) {
    var showSheet by remember { mutableStateOf(false) }
    // Bumped on every open so the sheet starts from fresh state.
    var openerKey by remember { mutableIntStateOf(0) }

    Text(
        text = stringResource(R.string.editor_section_labels),
        style = MaterialTheme.typography.labelMedium,
    )
    Spacer(modifier = Modifier.height(4.dp))

    // Keeps the order of the selected ids; ids without a known label are skipped.
    val selectedLabels =
        remember(selectedLabelIds, labels) {
            // Each id is found with a linear search through labels. The result is recomputed only
            // when the id set or the label list changes.
            selectedLabelIds.mapNotNull { id -> labels.firstOrNull { it.id == id } }
        }

    // An empty result also covers ids that are selected but match no known label, so the
    // placeholder text can show while selectedLabelIds is not empty.
    if (selectedLabels.isEmpty()) {
        Text(
            text = stringResource(R.string.editor_labels_none_selected),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    } else {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            selectedLabels.forEach { label ->
                EntryLabelPill(
                    label.name,
                    label.color,
                    Modifier.clickable {
                        // Tapping any pill opens the same sheet as the button below. The sheet
                        // does not start with that label focused.
                        openerKey++
                        showSheet = true
                    },
                )
            }
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    TextButton(
        onClick = {
            openerKey++
            showSheet = true
        },
    ) {
        Text(stringResource(R.string.editor_section_labels))
    }

    if (showSheet) {
        // The sheet's single callback is split into the caller's two callbacks, with the selection
        // reported first and then the label list, which may now include labels created in the
        // sheet.
        LabelPickerBottomSheet(
            key = openerKey,
            selectedLabelIds = selectedLabelIds,
            labels = labels,
            ledgerId = ledgerId,
            onSelectedIdsChange = { ids, updatedLabels ->
                onSelectedIdsChange(ids)
                onLabelsChanged(updatedLabels)
            },
            onError = onError,
            onDismiss = { showSheet = false },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun LabelPickerBottomSheet(
    key: Int,
    selectedLabelIds: Set<String>,
    labels: List<LabelWithUsageCountDto>,
    ledgerId: String,
    onSelectedIdsChange: (Set<String>, List<LabelWithUsageCountDto>) -> Unit,
    onError: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val container = LocalAppContainer.current
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Each of these remembered values is keyed on key, so a new opener value reseeds it from the
    // parameters. While the sheet stays open, later changes to selectedLabelIds or labels are not
    // picked up.
    var localSelectedIds by remember(key) { mutableStateOf(selectedLabelIds.toSet()) }
    var filterText by remember(key) { mutableStateOf("") }
    var creatingLabel by remember(key) { mutableStateOf(false) }
    var localLabels by remember(key) { mutableStateOf(labels) }

    // For example, "  Work " becomes "work", so surrounding spaces and letter case never affect
    // matching.
    val normalizedFilter = filterText.trim().lowercase(Locale.ROOT)

    val filteredLabels =
        remember(localLabels, normalizedFilter) {
            if (normalizedFilter.isEmpty()) {
                localLabels
            } else {
                // This is a case-insensitive substring match, so "or" keeps "Work" and "Doors".
                localLabels.filter { it.name.lowercase(Locale.ROOT).contains(normalizedFilter) }
            }
        }

    // The chip row is hidden only when a non-empty filter matches nothing. For example, "xyz"
    // against "Work" and "Home" hides the row.
    val showCreateButton =
        normalizedFilter.isNotEmpty() && filteredLabels.isEmpty()
    // Any exact match also contains the filter as a substring, so searching filteredLabels is
    // enough. Typing "work" when "Work" exists sets this to true and hides the create button.
    val typedLabelExists =
        normalizedFilter.isNotEmpty() &&
            filteredLabels.any { it.name.lowercase(Locale.ROOT) == normalizedFilter }

    // Dismissal is the only path that reports back. Chip toggles and newly created labels stay
    // local until this runs.
    ModalBottomSheet(
        onDismissRequest = {
            onSelectedIdsChange(localSelectedIds, localLabels)
            onDismiss()
        },
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = filterText,
                onValueChange = { filterText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.editor_labels_filter_hint)) },
                singleLine = true,
            )
            if (!showCreateButton) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    filteredLabels.forEach { label ->
                        val selected = label.id in localSelectedIds
                        FilterChip(
                            selected = selected,
                            onClick = {
                                localSelectedIds =
                                    if (selected) {
                                        // Both branches build a new set, so assigning it changes
                                        // the state value and the chips recompose with the new
                                        // selection.
                                        localSelectedIds - label.id
                                    } else {
                                        localSelectedIds + label.id
                                    }
                            },
                            label = { Text(label.name) },
                        )
                    }
                }
            }
            // The create button shows whenever no label name equals the filter exactly. Typing
            // "wor" with only "Work" present shows the "Work" chip and a button to create "wor".
            if (normalizedFilter.isNotEmpty() && !typedLabelExists) {
                // The name sent to the server keeps the user's casing, unlike the lowercased
                // filter used for matching.
                val newName = filterText.trim()
                CreateLabelButton(
                    filterText = newName,
                    creating = creatingLabel,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        scope.launch {
                            // The scope comes from rememberCoroutineScope in this sheet, so a
                            // pending create is cancelled if the sheet leaves composition. On
                            // success the label is added to the local list and selected. If its
                            // name equals the typed text, typedLabelExists becomes true and the
                            // button goes away. Any failure is shown to the user only as the
                            // generic error string.
                            createLabelInline(
                                container = container,
                                name = newName,
                                ledgerId = ledgerId,
                                onCreating = { creatingLabel = it },
                                onSuccess = { newLabel ->
                                    localLabels = localLabels + newLabel
                                    localSelectedIds = localSelectedIds + newLabel.id
                                },
                                onError = {
                                    onError(context.getString(R.string.editor_error_generic))
                                },
                            )
                        }
                    },
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * Shows either a progress text or a "create" text built from filterText, and is disabled while
 * creating is true.
 */
@Composable
internal fun CreateLabelButton(
    filterText: String,
    creating: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    FilledTonalButton(
        onClick = {
            if (!creating) {
                // creating is also checked here, so onClick is not invoked during a request
                // whatever the button's enabled state is.
                onClick()
            }
        },
        modifier = modifier,
        enabled = !creating,
    ) {
        Text(
            if (creating) {
                stringResource(R.string.editor_labels_creating)
            } else {
                stringResource(R.string.editor_labels_create_named, filterText)
            },
        )
    }
}

/**
 * Runs one create request with `onCreating` set to true around it. `onSuccess` is called only for
 * a successful HTTP response, and `onError` for any other status or a request that fails.
 */
internal suspend fun createLabelInline(
    container: AppContainer,
    name: String,
    ledgerId: String,
    onCreating: (Boolean) -> Unit,
    onSuccess: (LabelWithUsageCountDto) -> Unit,
    onError: () -> Unit,
) {
    // The flag is raised before the try block, so the finally block always lowers it again,
    // whether the call succeeds, fails or throws.
    onCreating(true)
    try {
        val api = container.apiClient.service()
        val response =
            api.createLabel(
                CreateLabelRequest(name, ledgerId, null, null),
            )
        if (response.isSuccessful) {
            // The body of a successful response is taken as non-null and passed on as the new
            // label.
            onSuccess(response.body()!!)
        } else {
            onError()
        }
    } catch (e: IOException) {
        onError()
    } finally {
        onCreating(false)
    }
}

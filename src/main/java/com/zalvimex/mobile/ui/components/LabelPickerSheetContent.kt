/*
 * Renders the body of a label picker: a filter text field, then either a single create-label
 * action or the list of labels with a tick on the selected ones. All state lives in the
 * MutableState handles passed to the constructor, so edits here (the filter text and the set of
 * selected label ids in draft) are seen by whoever owns those states. The derived inputs
 * (filtered, normalizedFilter, exactMatch, canCreateFromFilter) are fixed for this instance, so
 * the caller must rebuild it when the filter or labels change. Label creation is handed to
 * createLabelFromFilter in a coroutine on scope, along with the same state handles.
 */
package com.zalvimex.mobile.ui.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the label picker bottom sheet: a filter field, the list of matching labels
 * and a button that creates a label from the filter text.
 */
internal class LabelPickerSheetContent(
        private val filter: MutableState<String>,
        private val canCreateFromFilter: Boolean,
        private val scope: CoroutineScope,
        private val container: AppContainer,
        private val ledgerId: String,
        private val creating: MutableState<Boolean>,
        private val localLabels: MutableState<List<LabelWithUsageCountDto>>,
        private val draft: MutableState<Set<String>>,
        private val onError: (String) -> Unit,
        private val ctx: Context,
        private val filtered: List<LabelWithUsageCountDto>,
        private val normalizedFilter: String,
        private val exactMatch: Boolean,
    ) {
        /**
         * Builds the whole sheet body from the constructor state; the columnScope argument is not
         * read.
         */
        @Composable
        operator fun invoke(columnScope: ColumnScope) {
            Column(
                    modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each keystroke writes straight into the shared filter state, so the caller
                    // recomposes and can recompute the derived values passed into this class.
                    OutlinedTextField(
                        value = filter.value,
                        onValueChange = { filter.value = it },
                        label = { Text(stringResource(R.string.editor_labels_filter_hint)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(8.dp))
                    // When canCreateFromFilter is true, only the create button is shown and the
                    // label list is hidden entirely; the list and its second create button appear
                    // only in the else branch.
                    if (canCreateFromFilter) {
                        // The button gets the trimmed filter text, so a filter of "  Food " is
                        // passed as "Food". It also gets the current creating flag.
                        CreateLabelButton(
                            filter.value.trim(),
                            creating.value,
                            Modifier.fillMaxWidth(),
                            {
                                // The work runs in a coroutine launched on scope, so the click
                                // handler returns at once. Concurrent taps are not blocked here,
                                // only by whatever the button does with the creating flag.
                                scope.launch {
                                    createLabelFromFilter(
                                        container = container,
                                        ledgerId = ledgerId,
                                        filter = filter,
                                        creating = creating,
                                        localLabels = localLabels,
                                        draft = draft,
                                        onError = onError,
                                        ctx = ctx,
                                    )
                                }
                            },
                        )
                    } else {
                        // The empty hint depends on localLabels, not on filtered. If labels exist
                        // but none match the filter, the LazyColumn below renders with no rows
                        // instead of the hint.
                        if (localLabels.value.isEmpty()) {
                            Text(
                                stringResource(R.string.editor_labels_empty_hint),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        } else {
                            // The height cap keeps a long label list from taking over the sheet;
                            // beyond 360dp the list scrolls.
                            LazyColumn(
                                modifier = Modifier.heightIn(max = 360.dp),
                            ) {
                                // The id keys let rows keep their identity when filtered changes.
                                // Compose requires these keys to be unique, so filtered must not
                                // hold two labels with the same id.
                                items(
                                    filtered,
                                    key = { it.id },
                                ) { label ->
                                    val isSelected = label.id in draft.value
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // Selection changes are ignored while creating is
                                                // true, so draft is not edited while a creation is
                                                // in flight.
                                                if (!creating.value) {
                                                    // draft is replaced with a new set rather than
                                                    // mutated, which is what makes the MutableState
                                                    // notify readers. For example, with draft {a, b},
                                                    // tapping b gives {a} and tapping c gives {a, b, c}.
                                                    draft.value = if (isSelected) {
                                                        draft.value - label.id
                                                    } else {
                                                        draft.value + label.id
                                                    }
                                                }
                                            }
                                            .padding(vertical = 4.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // The weight lets the name fill the row, which keeps the
                                        // check icon pinned to the right edge.
                                        Text(
                                            text = label.name,
                                            modifier = Modifier.weight(1f),
                                            style = MaterialTheme.typography.bodyMedium,
                                        )
                                        // isSelected is read from draft during composition, so the
                                        // tick updates on the recomposition that follows a tap.
                                        if (isSelected) {
                                            Icon(Icons.Default.Check, contentDescription = null)
                                        }
                                    }
                                }
                            }
                            // Offer creating the typed label when no existing label matches it exactly
                            if (normalizedFilter.isNotEmpty() && !exactMatch) {
                                Spacer(Modifier.height(8.dp))
                                // This button is reachable only when canCreateFromFilter is false.
                                // The two create buttons are in separate branches, so at most one
                                // is shown at a time.
                                CreateLabelButton(
                                    filter.value.trim(),
                                    creating.value,
                                    Modifier.fillMaxWidth(),
                                    {
                                        // This path is used when matching labels are listed, and
                                        // creates the label the same way as the button above.
                                        scope.launch {
                                            // This call passes the same state handles as the first
                                            // create button.
                                            createLabelFromFilter(
                                                container = container,
                                                ledgerId = ledgerId,
                                                filter = filter,
                                                creating = creating,
                                                localLabels = localLabels,
                                                draft = draft,
                                                onError = onError,
                                                ctx = ctx,
                                            )
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
        }
    }

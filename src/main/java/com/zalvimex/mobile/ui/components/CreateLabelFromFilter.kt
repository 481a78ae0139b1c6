package com.zalvimex.mobile.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.AppContainer
import com.zalvimex.mobile.R
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Creates a label named after the trimmed filter text. On success the new label is added to the
 * local list and to the draft selection, and the filter is cleared.
 */
internal suspend fun createLabelFromFilter(
    container: AppContainer,
    ledgerId: String,
    filter: MutableState<String>,
    creating: MutableState<Boolean>,
    localLabels: MutableState<List<LabelWithUsageCountDto>>,
    draft: MutableState<Set<String>>,
    onError: (String) -> Unit,
    ctx: Context,
) {
    createLabelInline(
        container,
        filter.value.trim(),
        ledgerId,
        { creating.value = it },
        { lab ->
            localLabels.value = localLabels.value + lab
            // Reads the current draft when the result arrives, so labels picked meanwhile are kept
            // and the new label shows as selected.
            draft.value = draft.value + lab.id
            // The filter is cleared only on success, so after a failure the typed name stays for
            // another try.
            filter.value = ""
        },
        { onError(ctx.getString(R.string.ledger_entity_create_failed)) },
    )
}

/** Starts [createLabelFromFilter] in [scope]. */
internal fun launchCreateLabelFromFilter(
    scope: CoroutineScope,
    container: AppContainer,
    ledgerId: String,
    filter: MutableState<String>,
    creating: MutableState<Boolean>,
    localLabels: MutableState<List<LabelWithUsageCountDto>>,
    draft: MutableState<Set<String>>,
    onError: (String) -> Unit,
    ctx: Context,
) {
    // The work runs in the given scope and ends when that scope is cancelled.
    scope.launch {
        createLabelFromFilter(container, ledgerId, filter, creating, localLabels, draft, onError, ctx)
    }
}

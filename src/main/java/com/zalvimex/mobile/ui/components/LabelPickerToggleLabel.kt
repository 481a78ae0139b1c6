package com.zalvimex.mobile.ui.components

import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto

/** Adds the label to the draft selection, or removes it if it was already selected. */
internal fun toggleLabel(draft: MutableState<Set<String>>, lab: LabelWithUsageCountDto) {
    val next = draft.value.toMutableSet()
    // add returns false when the id is already present, so that case removes it instead.
    if (!next.add(lab.id)) {
        next.remove(lab.id)
    }
    draft.value = next
}

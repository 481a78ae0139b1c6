package com.zalvimex.mobile.ui.components

import androidx.compose.runtime.MutableState
import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto

/** Applies a checkbox change to the draft selection; ignored while a label is being created. */
internal fun setLabelChecked(
    lab: LabelWithUsageCountDto,
    creating: MutableState<Boolean>,
    draft: MutableState<Set<String>>,
    checked: Boolean,
) {
    // Nothing is assigned when the box already matches the selection, so a repeated event leaves
    // the draft as it is.
    if (!creating.value && checked != draft.value.contains(lab.id)) {
        val next = draft.value.toMutableSet()
        if (checked) {
            next.add(lab.id)
        } else {
            next.remove(lab.id)
        }
        draft.value = next
    }
}

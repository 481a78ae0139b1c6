/*
 * Renders one label row of a picker and edits a shared set of selected label ids. The row click
 * toggles the label's id, and the checkbox sets it from the checked value it requests. Both are
 * blocked while creating is true: the row is disabled, and the checkbox callback ignores changes.
 */
package com.zalvimex.mobile.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvimex.mobile.data.dto.LabelWithUsageCountDto

/**
 * Toggles the id. With draft {a, b}, id b gives {a} and id c gives {a, b, c}. A new set is
 * assigned rather than mutated, so the state sees a changed value.
 */
private class LabelDraftClick(
    private val draft: MutableState<Set<String>>,
    private val dto: LabelWithUsageCountDto,
) : () -> Unit {
    override fun invoke() {
        val cur = draft.value
        draft.value = if (dto.id in cur) cur - dto.id else cur + dto.id
    }
}

private class LabelCheckChange(
    private val creating: MutableState<Boolean>,
    private val draft: MutableState<Set<String>>,
    private val dto: LabelWithUsageCountDto,
) : (Boolean) -> Unit {
    /**
     * The checkbox is never disabled, so this guard alone stops edits while creating is true.
     */
    override fun invoke(checked: Boolean) {
        if (!creating.value) {
            val cur = draft.value
            draft.value = if (checked) cur + dto.id else cur - dto.id
        }
    }
}

/**
 * Row content for one label in the picker list: a checkbox bound to the draft selection
 * followed by the label pill. Clicking the row is disabled while a label is being created.
 */
internal class LabelPickerItemContent(
    private val items: List<LabelWithUsageCountDto>,
    private val draft: MutableState<Set<String>>,
    private val creating: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this access throws.
        val dto = items[index]
        // Keyed on draft and dto, so recompositions reuse one callback until either changes.
        val onRowClick = remember(draft, dto) { LabelDraftClick(draft, dto) }
        val rowModifier = Modifier
            .fillMaxWidth()
            .clickable(
                enabled = !creating.value,
                onClick = onRowClick,
            )
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Read on each composition, so a write by either callback updates the check mark.
            val checked = draft.value.contains(dto.id)
            val onCheckedChange = remember(creating, draft, dto) {
                LabelCheckChange(creating, draft, dto)
            }
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange,
            )
            Spacer(Modifier.width(8.dp))
            EntryLabelPill(dto.name, dto.color)
        }
    }
}

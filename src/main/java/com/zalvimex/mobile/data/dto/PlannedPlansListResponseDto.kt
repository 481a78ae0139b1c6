/*
 * Wraps the returned plans in a single list field, and that list may be empty.
 */
package com.zalvimex.mobile.data.dto

data class PlannedPlansListResponseDto(
    val plans: List<PlannedPlanDto>,
)

package com.zalvimex.mobile.domain

import java.time.LocalDate

/**
 * A computed accounting period.
 */
data class TimePeriod(
    val startDate: LocalDate,
    val endDate: LocalDate,
    val displayMonth: Int,
    val displayYear: Int,
)

package com.zalvimex.mobile.domain

import java.time.LocalDate

/**
 * Berechneter Buchungszeitraum.
 */
data class TimePeriod(
    val startDate: LocalDate,
    val endDate: LocalDate,
    val displayMonth: Int,
    val displayYear: Int,
)

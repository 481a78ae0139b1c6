/*
 * Carries a required period start string and a period end string that may be null.
 */
package com.zalvimex.mobile.data.dto

data class EnsurePlannedPlansForPeriodBody(
    val periodStart: String,
    val periodEnd: String?
)

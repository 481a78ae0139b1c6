/*
 * Formats amounts as euros with German number formatting, and reads a date from the start of a
 * timestamp string.
 */
package com.zalvimex.mobile.ui.util

import java.text.NumberFormat
import java.time.LocalDate
import java.util.Currency
import java.util.Locale

private val euroFormat: NumberFormat =
  NumberFormat.getCurrencyInstance(Locale.GERMANY).apply {
    currency = Currency.getInstance("EUR")
  }

fun formatMoney(amount: Double): String = euroFormat.format(amount)

fun parseLocalDateFlexible(raw: String): LocalDate? =
  runCatching {
    // Keeps only an ISO yyyy-MM-dd prefix and drops any time part; if parsing throws, runCatching
    // turns that into null.
    val datePart = raw.take(10)
    LocalDate.parse(datePart)
  }.getOrNull()

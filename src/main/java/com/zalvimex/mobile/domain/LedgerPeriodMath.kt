package com.zalvimex.mobile.domain

import com.zalvimex.mobile.data.dto.LedgerDto
import java.text.DateFormatSymbols
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object LedgerPeriodMath {

    private val ymd = DateTimeFormatter.ISO_LOCAL_DATE
    private val shortDe = DateTimeFormatter.ofPattern("dd.MM.yyyy", Locale.GERMAN)

    fun formatYmd(d: LocalDate): String = d.format(ymd)

    fun formatShortDateRange(period: TimePeriod): String =
        "${period.startDate.format(shortDe)} – ${period.endDate.format(shortDe)}"

    fun getPeriodForDate(ledger: LedgerDto, anchor: LocalDate): TimePeriod {
        val startDay = ledger.periodStartDay
        var yy = anchor.year
        var mm = anchor.monthValue
        val anchorDayOfMonth = anchor.dayOfMonth

        // An anchor day before the start day (clamped to the anchor's month) belongs to the period
        // that began in the previous month.
        if (anchorDayOfMonth < minOf(startDay, anchor.lengthOfMonth())) {
            mm -= 1
            if (mm < 1) {
                mm = 12
                yy -= 1
            }
        }

        val currentYm = YearMonth.of(yy, mm)
        // Clamps the start day to short months: a start day of 31 gives 28 or 29 in February.
        val effStart = LocalDate.of(yy, mm, minOf(startDay, currentYm.lengthOfMonth()))
        val nextYm = YearMonth.from(effStart.plusMonths(1))
        val nextEffStart = LocalDate.of(nextYm.year, nextYm.monthValue, minOf(startDay, nextYm.lengthOfMonth()))
        // The period ends the day before the next start. With start day 25, that is 25 January to
        // 24 February.
        val endDate = nextEffStart.minusDays(1)

        // When most of the period falls into the following month, that month is shown as the title.
        var displayMonth = currentYm.monthValue
        val threshold = currentYm.lengthOfMonth() - startDay + 1
        // Example: start day 20 in a 30-day month puts 11 days in this month and 19 in the next,
        // so the next month is the title.
        if (startDay - 1 > threshold) {
            displayMonth = if (displayMonth == 12) 1 else displayMonth + 1
            if (displayMonth == 1) yy += 1
        }

        return TimePeriod(effStart, endDate, displayMonth, yy)
    }

    fun getCurrentPeriod(ledger: LedgerDto, today: LocalDate = LocalDate.now(ZoneId.systemDefault())): TimePeriod =
        getPeriodForDate(ledger, today)

    fun shiftPeriodByMonths(ledger: LedgerDto, period: TimePeriod, monthDelta: Long): TimePeriod {
        // Shifts the start's month and clamps the start day again, so a start clamped in a short
        // month (31 -> 28 February) moves on to the 31st of the next one.
        val ym = YearMonth.from(period.startDate).plusMonths(monthDelta)
        val newDate = ym.atDay(minOf(ledger.periodStartDay, ym.lengthOfMonth()))
        return getPeriodForDate(ledger, newDate)
    }

    /**
     * Periods are compared only by start date.
     */
    fun isSamePeriod(a: TimePeriod, b: TimePeriod): Boolean = a.startDate == b.startDate

    fun monthTitle(period: TimePeriod): String {
        // displayMonth runs 1 to 12, while the months array is zero-based.
        val month = DateFormatSymbols(Locale.GERMAN).months[period.displayMonth - 1]
        return "$month ${period.displayYear}"
    }
}

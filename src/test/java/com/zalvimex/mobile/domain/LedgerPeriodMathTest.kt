/*
 * Checks how LedgerPeriodMath places dates in periods whose start day may not exist in a month,
 * how it titles and formats a period, and how it moves periods by whole months.
 */
package com.zalvimex.mobile.domain

import com.zalvimex.mobile.data.dto.LedgerDto
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class LedgerPeriodMathTest {
    private fun ledger(startDay: Int) = LedgerDto(id = "l", name = "L", periodStartDay = startDay, createdAt = "", updatedAt = "")
    private fun d(s: String) = LocalDate.parse(s)
    private fun period(startDay: Int, anchor: String) = LedgerPeriodMath.getPeriodForDate(ledger(startDay), d(anchor))

    @Test
    fun startDayIsClampedToShortMonths() {
        // February 2024 has 29 days, so start day 31 opens on the 29th; the period ends the day
        // before 31 March.
        val feb = period(31, "2024-03-15")
        assertEquals(d("2024-02-29") to d("2024-03-30"), feb.startDate to feb.endDate)
        // The clamped start day itself opens that period.
        assertEquals(feb, period(31, "2024-02-29"))
        // 28 February falls before that start, so it belongs to January's period.
        val jan = period(31, "2024-02-28")
        assertEquals(d("2024-01-31") to d("2024-02-28"), jan.startDate to jan.endDate)
    }

    @Test
    fun titleIsTheMonthHoldingMostOfThePeriod() {
        assertEquals("Juni 2024", LedgerPeriodMath.monthTitle(period(1, "2024-06-10")))
        // 10 June to 9 July: mostly June.
        assertEquals("Juni 2024", LedgerPeriodMath.monthTitle(period(10, "2024-06-12")))
        // 20 June to 19 July: mostly July.
        assertEquals("Juli 2024", LedgerPeriodMath.monthTitle(period(20, "2024-06-25")))
        // 25 December to 24 January: the title moves into the next year.
        val p = period(25, "2024-12-28")
        // The period has 7 December days against 24 January days.
        assertEquals("Januar 2025", LedgerPeriodMath.monthTitle(p))
        assertEquals("25.12.2024 – 24.01.2025", LedgerPeriodMath.formatShortDateRange(p))
    }

    @Test
    fun shiftingMovesWholePeriods() {
        val l = ledger(31)
        val jan = period(31, "2024-01-31")
        val feb = LedgerPeriodMath.shiftPeriodByMonths(l, jan, 1)
        // Each shift clamps afresh from start day 31, so March opens on the 31st, not on the 29th
        // carried over from February.
        val mar = LedgerPeriodMath.shiftPeriodByMonths(l, feb, 1)
        assertEquals(listOf(d("2024-02-29"), d("2024-03-31")), listOf(feb.startDate, mar.startDate))
        // April's start clamps to the 30th, so March's period ends on the 29th.
        assertEquals(d("2024-04-29"), mar.endDate)
        assertEquals(true, LedgerPeriodMath.isSamePeriod(jan, LedgerPeriodMath.shiftPeriodByMonths(l, mar, -2)))
        // With start day 1, a shift from December crosses into the next year.
        val next = LedgerPeriodMath.shiftPeriodByMonths(ledger(1), period(1, "2024-12-05"), 1)
        assertEquals(d("2025-01-01") to d("2025-01-31"), next.startDate to next.endDate)
    }
}

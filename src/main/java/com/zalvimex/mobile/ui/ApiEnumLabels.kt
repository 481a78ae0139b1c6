/*
 * Extension functions on Context that map API enum codes to localized string resources; any
 * unmatched code is returned as-is, so new codes still show as raw text.
 */
package com.zalvimex.mobile.ui

import android.content.Context
import com.zalvimex.mobile.R

fun Context.transactionTypeLabel(code: String): String =
    when (code) {
        "INCOME" -> getString(R.string.enum_transaction_income)
        "EXPENSE" -> getString(R.string.enum_transaction_expense)
        else -> code
    }

/**
 * Income and expense reuse the transaction-type strings; only BOTH has a resource of its own.
 */
fun Context.categoryTypeLabel(code: String): String =
    when (code) {
        "INCOME" -> getString(R.string.enum_transaction_income)
        "EXPENSE" -> getString(R.string.enum_transaction_expense)
        "BOTH" -> getString(R.string.enum_category_both)
        else -> code
    }

fun Context.accountTypeLabel(code: String): String =
    when (code) {
        "CHECKING" -> getString(R.string.enum_account_checking)
        "INVESTMENT" -> getString(R.string.enum_account_investment)
        "SAVINGS" -> getString(R.string.enum_account_savings)
        "CASH" -> getString(R.string.enum_account_cash)
        "CREDIT" -> getString(R.string.enum_account_credit)
        else -> code
    }

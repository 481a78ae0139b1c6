/*
 * Picks whether a new entry is a transaction or a transfer.
 */
package com.zalvimex.mobile.ui.screens

internal enum class NewEntryKind { Transaction, Transfer }

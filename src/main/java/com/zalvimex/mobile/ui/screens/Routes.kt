/*
 * Route strings for each screen, where braced segments stand for path arguments such as an item
 * id.
 */
package com.zalvimex.mobile.ui.screens

/** Navigation routes. */
private object Routes {
    const val HOME = "home"
    const val TRANSACTIONS = "transactions"
    const val BUDGETS = "budgets"
    const val PLANS = "plans"
    const val STATISTICS = "statistics"
    const val SETTINGS = "settings"
    const val EDITOR_CREATE = "editor/create"
    /**
     * Transaction and transfer editors share the editor prefix and differ only by the tx or tf
     * segment before the id.
     */
    const val EDITOR_TX = "editor/tx/{id}"
    const val EDITOR_TF = "editor/tf/{id}"
    const val PLANS_EDITOR_CREATE = "plans/editor/create"
    const val PLANS_EDITOR_PLAN = "plans/editor/{planId}"
    const val LEDGER_MANAGEMENT = "ledgerManagement"
    const val SELECT_LEDGER = "selectLedger"
}

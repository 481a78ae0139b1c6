/*
 * Glue between navigation destinations and screens: each entry turns a screen's callbacks into
 * route navigations or back-stack pops. The editor entries read the id argument from the current
 * back-stack entry. They share one close action that requests a content refresh before popping.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.zalvimex.mobile.ui.viewmodel.AppViewModel

// The destinations MainShellContent registers; each hands its screen the navigation it declares.

@Composable
internal fun HomeEntry(vm: AppViewModel, nav: NavHostController) {
    // Transactions and transfers open under different editor routes, each with the item's id
    // appended.
    HomeScreen(
        vm,
        onSeeAllTransactions = { nav.navigate("transactions") },
        onSeeStatistics = { nav.navigate("statistics") },
        onEditTransaction = { nav.navigate("editor/tx/$it") },
        onEditTransfer = { nav.navigate("editor/tf/$it") },
    )
}

@Composable
internal fun TransactionsEntry(vm: AppViewModel, nav: NavHostController) {
    // Uses the same editor routes as Home, passed positionally.
    TransactionsScreen(vm, { nav.navigate("editor/tx/$it") }, { nav.navigate("editor/tf/$it") })
}

@Composable
internal fun StatisticsEntry(vm: AppViewModel) = StatisticsScreen(vm)

@Composable
internal fun BudgetsEntry(vm: AppViewModel) = BudgetsScreen(vm)

@Composable
internal fun PlansEntry(vm: AppViewModel, nav: NavHostController) {
    PlannedPlansScreen(vm, { nav.navigate("plans/editor/create") }, { nav.navigate("plans/editor/$it") })
}

@Composable
internal fun PlanEditorCreateEntry(vm: AppViewModel, nav: NavHostController) {
    // A null planId makes the editor create a plan. The editor already requests a refresh after
    // saving, so closing here only pops.
    PlannedPlanEditorScreen(vm, null) { nav.popBackStack() }
}

@Composable
internal fun LedgerManagementEntry(vm: AppViewModel, nav: NavHostController) {
    LedgerManagementScreen(vm) { nav.popBackStack() }
}

@Composable
internal fun SelectLedgerEntry(vm: AppViewModel, nav: NavHostController) {
    SelectLedgerScreen(vm) { nav.popBackStack() }
}

@Composable
internal fun EditorCreateEntry(vm: AppViewModel, nav: NavHostController) {
    // Both ids null means create mode. The two entries below pass the route's id in the second or
    // the third slot instead.
    CreateTransactionScreen(vm, null, null, editorClose(vm, nav))
}

@Composable
internal fun EditorTxEntry(vm: AppViewModel, nav: NavHostController) {
    CreateTransactionScreen(vm, editorId(nav), null, editorClose(vm, nav))
}

@Composable
internal fun EditorTfEntry(vm: AppViewModel, nav: NavHostController) {
    CreateTransactionScreen(vm, null, editorId(nav), editorClose(vm, nav))
}

// Read once, so the id stays while the entry animates out after a pop.
@Composable
private fun editorId(nav: NavHostController): String? =
    remember { nav.currentBackStackEntry?.arguments?.getString("id") }

// The editor closes after a save or delete (and on back): the lists reload, then the editor pops.
private fun editorClose(vm: AppViewModel, nav: NavHostController): () -> Unit = {
    vm.bumpContentRefresh()
    nav.popBackStack()
}

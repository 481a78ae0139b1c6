/*
 * Returns a composable lambda that takes content padding and draws a pull-to-refresh box wrapping
 * the app's navigation graph, which starts at "home". Every route gets the shared view model, and
 * most also get the nav controller so their screens can navigate or pop back. A refresh indicator
 * is drawn over the graph, and its spinning state comes from the view model's UI state.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.zalvimex.mobile.ui.viewmodel.AppUiState
import com.zalvimex.mobile.ui.viewmodel.AppViewModel

/**
 * The padding is applied before pullRefresh, so the gesture area excludes the padded insets; when
 * pullRefreshEnabled is false, pulls are ignored.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MainShellContent(
    pullRefreshState: PullRefreshState,
    pullRefreshEnabled: Boolean,
    navController: NavHostController,
    vm: AppViewModel,
    state: State<AppUiState>,
): @Composable (PaddingValues) -> Unit = { pad ->
    Box(
        Modifier.fillMaxSize().padding(pad).pullRefresh(pullRefreshState, pullRefreshEnabled),
        contentAlignment = Alignment.TopStart,
    ) {
        // The NavHost is declared before the indicator, so the Box draws the indicator on top of
        // every screen.
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.fillMaxSize(),
        ) {
            composable("home") { HomeEntry(vm, navController) }
            composable("transactions") { TransactionsEntry(vm, navController) }
            composable("statistics") { StatisticsEntry(vm) }
            composable("budgets") { BudgetsEntry(vm) }
            composable("plans") { PlansEntry(vm, navController) }
            composable("plans/editor/create") { PlanEditorCreateEntry(vm, navController) }
            composable("plans/editor/{planId}", arguments = listOf(navArgument("planId") { type = NavType.StringType })) {
                // If the planId argument is absent, this destination renders nothing instead of
                // throwing; the editor's done callback pops back to the previous entry.
                val pid = it.arguments?.getString("planId") ?: return@composable
                PlannedPlanEditorScreen(vm, pid) { navController.popBackStack() }
            }
            composable("settings") {
                // Opening ledger management pushes it onto the back stack above settings.
                SettingsScreen(vm) { navController.navigate("ledgerManagement") }
            }
            composable("ledgerManagement") { LedgerManagementEntry(vm, navController) }
            composable("selectLedger") { SelectLedgerEntry(vm, navController) }

            composable("editor/create") { EditorCreateEntry(vm, navController) }
            // Each of these two routes matches any single string segment as its id.
            composable("editor/tx/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { EditorTxEntry(vm, navController) }
            composable("editor/tf/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) { EditorTfEntry(vm, navController) }
        }
        // Reading state.value here subscribes this scope to UI state changes, so the spinner
        // tracks pullRefreshInProgress.
        PullRefreshIndicator(
            refreshing = state.value.pullRefreshInProgress,
            state = pullRefreshState,
            modifier = Modifier.align(Alignment.TopCenter),
        )
    }
}

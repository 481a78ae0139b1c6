/*
 * Pieces of the main shell around the navigation host: the drawer's contents, the top app bar and
 * the create button. All navigation goes by route strings on the shared NavHostController. The
 * drawer is opened and closed through DrawerState calls launched in the caller's coroutine scope,
 * because those calls suspend while the drawer animates. The top bar reads the current ledger and
 * the workspace error from AppUiState, so it updates whenever the caller passes a new state.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalvimex.mobile.R
import com.zalvimex.mobile.ui.viewmodel.AppUiState
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The drawer's sections, the ledger entries and log out. */
@Composable
internal fun drawerNavItems(
    scope: CoroutineScope,
    drawerState: DrawerState,
    navController: NavHostController,
    route: String,
    vm: AppViewModel,
    uiState: AppUiState,
) {
    Text(stringResource(R.string.nav_menu), Modifier.padding(16.dp), style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.nav_section_navigate), Modifier.padding(16.dp), style = MaterialTheme.typography.labelMedium)
    // Binds the arguments every entry shares, so each line below gives only a string resource id,
    // a route and an icon. DrawerNavItem also receives the current route, the drawer state and the
    // scope.
    val item = @Composable { label: Int, to: String, icon: androidx.compose.ui.graphics.vector.ImageVector ->
        DrawerNavItem(stringResource(label), to, icon, route, navController, drawerState, scope)
    }
    // Each route must match a destination registered in the navigation graph, because navigating
    // to an unknown route throws IllegalArgumentException.
    item(R.string.nav_home, "home", Icons.Outlined.Home)
    item(R.string.nav_transactions, "transactions", Icons.Outlined.Receipt)
    item(R.string.nav_statistics, "statistics", Icons.Outlined.BarChart)
    item(R.string.nav_budgets, "budgets", Icons.Outlined.AccountBalanceWallet)
    item(R.string.nav_plans, "plans", Icons.Outlined.Event)
    item(R.string.nav_settings, "settings", Icons.Outlined.Settings)
    HorizontalDivider(Modifier.padding(vertical = 8.dp))
    // The ledger entries sit below the divider, apart from the main sections.
    item(R.string.nav_ledger, "ledgerManagement", Icons.Outlined.Book)
    item(R.string.nav_choose_ledger, "selectLedger", Icons.Outlined.SwapHoriz)
    // Log out is never shown as selected. It starts closing the drawer and calls logout at once,
    // without waiting for the close animation.
    NavigationDrawerItem(
        label = { Text(stringResource(R.string.nav_log_out)) },
        selected = false,
        onClick = {
            scope.launch { drawerState.close() }
            vm.logout()
        },
        icon = { Icon(Icons.AutoMirrored.Outlined.Logout, null) },
    )
}

/** Menu button, the current ledger's name (tap to choose another) and the workspace error, if any. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun mainShellTopBar(
    navController: NavHostController,
    uiState: AppUiState,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    Column {
        // Tapping the title opens ledger selection. launchSingleTop keeps repeated taps from
        // stacking another copy when that screen is already on top.
        TopAppBar(
            title = {
                Text(
                    uiState.currentLedger?.name ?: stringResource(R.string.nav_no_ledger),
                    Modifier.clickable { navController.navigate("selectLedger") { launchSingleTop = true } },
                )
            },
            navigationIcon = {
                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    // The menu icon carries a content description, since it has no visible label.
                    Icon(Icons.Filled.Menu, stringResource(R.string.content_desc_menu))
                }
            },
        )
        // The error line below the bar is composed only while workspaceError is non-null.
        uiState.workspaceError?.let {
            Text(it, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.error)
        }
    }
}

/** The create button, shown on Home and Transactions. */
@Composable
internal fun mainShellBottomCta(show: Boolean, navController: NavHostController) {
    // The caller decides which screens show the button; when show is false nothing is composed.
    if (show) {
        // The content overload keeps the label in the button's semantics.
        ExtendedFloatingActionButton(onClick = { navController.navigate("editor/create") }) {
            // The icon has no content description, since the text next to it names the action.
            Icon(Icons.Outlined.Add, null)
            Text(stringResource(R.string.nav_create_transaction), Modifier.padding(start = 12.dp))
        }
    }
}

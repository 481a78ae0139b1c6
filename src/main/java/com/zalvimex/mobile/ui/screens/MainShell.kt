/*
 * Hosts the app's main screen. It observes the view model state and shows a centered spinner until
 * the workspace is loaded, then wraps a Scaffold in a modal navigation drawer. The current
 * navigation route decides whether the floating call-to-action appears and whether a pull gesture
 * calls vm.pullRefresh. DrawerNavItem draws one drawer entry; clicking it closes the drawer and
 * navigates, keeping "home" as the root of the back stack.
 */
package com.zalvimex.mobile.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.zalvimex.mobile.ui.viewmodel.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun MainShell(vm: AppViewModel) {
    val uiState by vm.state.collectAsState()
    val navController = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val backStack by navController.currentBackStackEntryAsState()
    // Before the nav graph has a back stack entry, the route falls back to "home".
    val route = backStack?.destination?.route ?: "home"
    // The call-to-action shows only on the "home" and "transactions" routes.
    val showBottomCta = (route == "home" || route == "transactions") && !route.startsWith("editor/")
    // Pull-to-refresh is disabled while an editor screen is open.
    val pullEnabled = !route.startsWith("editor/") && !route.startsWith("plans/editor/")
    val pullState =
        rememberPullRefreshState(
            refreshing = uiState.pullRefreshInProgress,
            onRefresh = remember(pullEnabled, vm) { { if (pullEnabled) vm.pullRefresh() } },
        )

    // Every remember call above runs before this early return, so it runs on each composition
    // whether or not the workspace is loaded.
    if (!uiState.workspaceLoaded) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                drawerNavItems(scope, drawerState, navController, route, vm, uiState)
            }
        },
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Scaffold(
                topBar = { mainShellTopBar(navController, uiState, scope, drawerState) },
                floatingActionButton = { mainShellBottomCta(showBottomCta, navController) },
            ) { padding ->
                MainShellContent(pullState, pullEnabled, navController, vm, rememberUpdatedState(uiState))(padding)
            }
        }
    }
}

@Composable
internal fun DrawerNavItem(
    label: String,
    route: String,
    icon: ImageVector,
    currentRoute: String,
    controller: NavHostController,
    state: DrawerState,
    scope: CoroutineScope,
) {
    val selected = currentRoute == route
    val onClickItem = remember(state, scope, route, controller) {
        {
            // Closing the drawer is launched on the scope, so navigation below does not wait for
            // the close animation.
            scope.launch { state.close() }
            if (route == "home") {
                // This returns to an existing "home" entry without popping "home" itself. It
                // navigates only when "home" is not on the back stack.
                if (!controller.popBackStack("home", false)) {
                    controller.navigate("home") { launchSingleTop = true }
                }
            } else {
                // For example, going from "home" to "transactions" to another drawer route leaves
                // only "home" beneath it. The popped screen's state is saved, and it is restored
                // when that screen is chosen again.
                controller.navigate(route) {
                    popUpTo("home") { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
    }
    NavigationDrawerItem(
        label = { Text(label) },
        selected = selected,
        onClick = onClickItem,
        icon = { Icon(icon, null) },
    )
}

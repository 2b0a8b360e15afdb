/*
 * Hosts the app's navigation graph inside a Scaffold whose top bar and bottom tabs appear only on
 * the routes in ROUTES_WITH_BARS. Start-up runs from Splash. The splash hand-off and each sign-in
 * and sign-out go through navigateClearing, so back never crosses them. Tab switches go through
 * onTab, which keeps the dashboard at the bottom of the stack and saves and restores each tab's
 * own stack. The top bar's menu pushes Renew on top, switches to Profile as a tab, or logs out.
 */
package `in`.ralrovex.member.ui.navigation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import `in`.ralrovex.member.SunshineMemberApp
import `in`.ralrovex.member.ui.components.BOTTOM_TABS
import `in`.ralrovex.member.ui.components.BottomNavBar
import `in`.ralrovex.member.ui.components.MobileTopAppBar
import `in`.ralrovex.member.ui.screens.activation.MemberActivationScreen
import `in`.ralrovex.member.ui.screens.dashboard.DashboardScreen
import `in`.ralrovex.member.ui.screens.login.LoginScreen
import `in`.ralrovex.member.ui.screens.onboarding.LocationOnboardingScreen
import `in`.ralrovex.member.ui.screens.profile.ProfileScreen
import `in`.ralrovex.member.ui.screens.splash.SplashScreen
import `in`.ralrovex.member.ui.theme.ivoryBackground
import kotlinx.coroutines.launch

/** Routes drawn inside the top bar and the bottom tabs: the four tabs and renew. */
private val ROUTES_WITH_BARS = BOTTOM_TABS.map { it.route }.toSet() + Screen.Renew.route

/** True when the member has granted precise location, which the SOS flow needs. */
fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

/** Navigates to [route] and drops everything before it from the back stack. */
private fun NavHostController.navigateClearing(route: String) {
    // popUpTo the graph's id with inclusive = true pops every entry, so the new route is left
    // alone on the back stack; launchSingleTop adds no second copy of it.
    navigate(route) {
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
    }
}

@Composable
fun AppNavigation() {
    val navController = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Until the first entry exists, the route falls back to Splash, which is not in
    // ROUTES_WITH_BARS, so the bars stay hidden at start-up.
    val currentRoute = backStackEntry?.destination?.route ?: Screen.Splash.route
    val showBars = currentRoute in ROUTES_WITH_BARS
    var menuOpen by remember { mutableStateOf(false) }

    // After sign-in or activation: the dashboard, or the location step first when not yet allowed.
    val onSignedIn: () -> Unit = {
        navController.navigateClearing(
            if (hasLocationPermission(context)) Screen.Dashboard.route else Screen.LocationOnboarding.route
        )
    }
    // Example: with Dashboard and Care on the stack, choosing Documents pops up to Dashboard,
    // saving Care's state, then pushes Documents. Choosing Care later restores what was saved for
    // it.
    val onTab: (String) -> Unit = { route ->
        // Renew is no tab: drop it unsaved, so no tab's saved state brings it back.
        navController.popBackStack(Screen.Renew.route, inclusive = true)
        navController.navigate(route) {
            // The pop to Dashboard is not inclusive, so Dashboard stays at the bottom and back
            // from any tab returns to it. restoreState brings back a tab's saved stack, and
            // launchSingleTop avoids a second copy of the tab already showing.
            popUpTo(Screen.Dashboard.route) { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }

    // padding(inner) keeps the screens clear of the bars, and consumeWindowInsets marks those
    // insets as used, so screens that pad for window insets do not add them a second time.
    Scaffold(
        containerColor = ivoryBackground,
        topBar = {
            if (showBars) {
                Box {
                    MobileTopAppBar(onMenuClick = { menuOpen = true })
                    // Zero-size anchor at the bar's bottom-right corner, so the menu drops below the button.
                    Box(modifier = Modifier.align(Alignment.BottomEnd)) {
                        // Each item sets menuOpen to false before it acts, so the menu is closed
                        // whatever the action does next.
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            // Renew is pushed on top of whichever tab is showing, so back returns
                            // to that tab. The pop at the start of onTab keeps Renew out of any
                            // tab's saved state.
                            DropdownMenuItem(
                                text = { Text("Renew Membership") },
                                onClick = {
                                    menuOpen = false
                                    navController.navigate(Screen.Renew.route) { launchSingleTop = true }
                                }
                            )
                            // My Profile goes through onTab, so it behaves like a tab switch:
                            // Renew is dropped and the current tab's state is saved.
                            DropdownMenuItem(
                                text = { Text("My Profile") },
                                onClick = {
                                    menuOpen = false
                                    onTab(Screen.Profile.route)
                                }
                            )
                            DropdownMenuItem(
                                text = { Text("Logout") },
                                onClick = {
                                    menuOpen = false
                                    scope.launch {
                                        // logout is awaited inside the coroutine before
                                        // navigateClearing, so Login is reached only after logout
                                        // returns. If logout throws, the navigation line is never
                                        // reached.
                                        SunshineMemberApp.instance.authRepository.logout()
                                        navController.navigateClearing(Screen.Login.route)
                                    }
                                }
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            if (showBars) {
                // The bottom bar receives currentRoute and reports taps through onTab, the same
                // path the My Profile menu item uses.
                BottomNavBar(currentRoute = currentRoute, onNavigate = onTab)
            }
        }
    ) { inner ->
        NavHost(
            navController = navController,
            startDestination = Screen.Splash.route,
            modifier = Modifier.padding(inner).consumeWindowInsets(inner)
        ) {
            composable(Screen.Splash.route) {
                // Splash picks the next route itself; clearing the stack means back from that
                // route never returns to Splash.
                SplashScreen(onNavigate = { route -> navController.navigateClearing(route) })
            }
            composable(Screen.Login.route) {
                LoginScreen(
                    onLoginSuccess = onSignedIn,
                    onActivate = { navController.navigate(Screen.Activation.route) { launchSingleTop = true } }
                )
            }
            composable(Screen.Activation.route) {
                // Activation was pushed above Login, not cleared, so its back action can pop to
                // Login with inclusive = false and leave Login in place.
                MemberActivationScreen(
                    onActivationComplete = onSignedIn,
                    onBackToLogin = { navController.popBackStack(Screen.Login.route, inclusive = false) }
                )
            }
            composable(Screen.LocationOnboarding.route) {
                // Leaving location onboarding also clears the stack, so back from the dashboard
                // does not reopen the permission step.
                LocationOnboardingScreen(onDone = { navController.navigateClearing(Screen.Dashboard.route) })
            }
            composable(Screen.Dashboard.route) {
                // Dashboard links push their route with a plain navigate rather than onTab, so no
                // tab state is saved or restored for them.
                DashboardScreen(onNavigate = { route -> navController.navigate(route) { launchSingleTop = true } })
            }
            composable(Screen.Profile.route) {
                // Signing out from Profile clears the stack down to Login, the same way the menu's
                // Logout does.
                ProfileScreen(onLoggedOut = { navController.navigateClearing(Screen.Login.route) })
            }
            // These three routes take prebuilt content lambdas from ComposableSingletons instead
            // of inline blocks. Renew among them is still drawn with the bars.
            composable(Screen.Care.route, content = ComposableSingletons.careScreenContent)
            composable(Screen.Documents.route, content = ComposableSingletons.documentsScreenContent)
            composable(Screen.Renew.route, content = ComposableSingletons.renewScreenContent)
        }
    }
}

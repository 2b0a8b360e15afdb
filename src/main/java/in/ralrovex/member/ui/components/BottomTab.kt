/*
 * Defines the closed set of bottom-nav tabs, each tying a Screen route to a label and Material
 * icon; BottomNavBar marks a tab selected when currentRoute equals its route and sends that route
 * to onNavigate on tap.
 */
package `in`.ralrovex.member.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.MedicalServices
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector
import `in`.ralrovex.member.ui.navigation.Screen

// Bottom Navigation Bar
// -----------------------------------------------------------------------------

/**
 * Definition for one item in the mobile bottom nav.
 */
sealed class BottomTab(
    val route: String,
    val title: String,
    val icon: ImageVector
) {
    /**
     * The Home tab carries the Dashboard route, so only that route highlights it.
     */
    object Home : BottomTab(Screen.Dashboard.route, "Home",    Icons.Default.Home)
    object Care : BottomTab(Screen.Care.route,      "Care",    Icons.Default.MedicalServices)
    object Docs : BottomTab(Screen.Documents.route, "Docs",    Icons.Default.Description)
    object Profile : BottomTab(Screen.Profile.route, "Profile", Icons.Default.Person)
}

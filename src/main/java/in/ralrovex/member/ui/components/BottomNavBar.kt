package `in`.ralrovex.member.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.ralrovex.member.ui.theme.navyDark
import `in`.ralrovex.member.ui.theme.textSecondary

// Bottom Navigation Bar
// -----------------------------------------------------------------------------

/**
 * The four mobile tabs in display order. Changing order changes the on-screen
 * order — [BottomNavBar] iterates this list and renders a [NavigationBarItem]
 * per entry, so this is the single source of truth for both order and tap
 * targets.
 */
val BOTTOM_TABS = listOf(
    BottomTab.Home,
    BottomTab.Care,
    BottomTab.Docs,
    BottomTab.Profile
)

/**
 * Mobile bottom navigation bar: white surface, navy icons + label for the
 * selected tab, secondary text for unselected, and a translucent navy
 * indicator pill.
 */
@Composable
fun BottomNavBar(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The bar sits on a fixed white container rather than a theme surface colour, so its colour
    // does not follow the theme.
    NavigationBar(
        modifier = modifier,
        containerColor = Color.White,
        tonalElevation = 8.dp
    ) {
        // A tab shows as selected only when currentRoute equals its route exactly. A route
        // carrying arguments, such as "care/42", or any route not in the list, leaves no tab
        // highlighted.
        BOTTOM_TABS.forEach { tab ->
            val selected = currentRoute == tab.route
            // onClick fires even for the tab that is already selected, so repeat taps reach
            // onNavigate with the current route.
            NavigationBarItem(
                selected = selected,
                onClick = { onNavigate(tab.route) },
                icon = {
                    Icon(
                        imageVector = tab.icon,
                        contentDescription = tab.title,
                        modifier = Modifier.size(24.dp)
                    )
                },
                label = {
                    Text(
                        text = tab.title,
                        fontSize = 11.sp,
                        // Selected label is bold.
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                    )
                },
                // Always show the label — bottom nav without labels is hard to
                // tell apart at a glance.
                alwaysShowLabel = true,
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = navyDark,
                    selectedTextColor = navyDark,
                    // Indicator pill is navy at ~10% alpha.
                    indicatorColor = navyDark.copy(alpha = 0.1f),
                    unselectedIconColor = textSecondary,
                    unselectedTextColor = textSecondary
                )
            )
        }
    }
}

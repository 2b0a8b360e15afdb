/*
 * Draws the compact top app bar: a Material 3 TopAppBar on the ivory theme colour whose title slot
 * holds the brand logo cropped into a 52 dp circle, and whose action slot holds a navy more-menu
 * icon. The bar keeps no state; tapping the icon only invokes the caller's onMenuClick, so what
 * the menu shows is up to the caller. TopAppBar is an experimental Material 3 API, hence the
 * opt-in on the function.
 */
package `in`.ralrovex.member.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import `in`.ralrovex.member.R
import `in`.ralrovex.member.ui.theme.ivoryBackground
import `in`.ralrovex.member.ui.theme.navyDark

// -----------------------------------------------------------------------------
// Mobile (compact) top app bar — logo on ivory background
// -----------------------------------------------------------------------------

/**
 * App bar with an ivory background, the round brand logo as title and a
 * more-menu button as action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MobileTopAppBar(
    onMenuClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the container colour is overridden; the other bar colours keep their TopAppBarDefaults
    // values, and the navy tint is set on the icon itself.
    TopAppBar(
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = ivoryBackground
        ),
        title = {
            // BottomCenter keeps the logo close to the bottom edge of the bar.
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.BottomCenter
            ) {
                // Round brand mark.
                Image(
                    painter = painterResource(R.drawable.app_logo),
                    contentDescription = "Meadowlane",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                )
            }
        },
        modifier = modifier,
        actions = {
            // More-menu button.
            IconButton(
                onClick = onMenuClick,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(44.dp)
            ) {
                // The 26 dp icon sits inside a 44 dp button with 4 dp end padding, so the touch
                // target is larger than the glyph and sits 4 dp in from the end of the actions
                // row.
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = "More",
                    tint = navyDark,
                    modifier = Modifier.size(26.dp)
                )
            }
        }
    )
}

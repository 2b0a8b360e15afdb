/*
 * Shows a centred, static screen explaining that membership renewal happens on an external
 * website, with one button that opens that site. The composable reads the current Context during
 * composition and passes it to launchRenewal when the button is clicked. launchRenewal first tries
 * a Custom Tab, and if that throws, it starts a plain view intent for the same address. The screen
 * holds no state, and nothing comes back from the launch.
 */
package `in`.ralrovex.member.ui.screens.renew

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.ralrovex.member.ui.theme.goldButtonColors
import `in`.ralrovex.member.ui.theme.goldPrimary
import `in`.ralrovex.member.ui.theme.ivoryBackground
import `in`.ralrovex.member.ui.theme.navyDark
import `in`.ralrovex.member.ui.theme.textSecondary

/**
 * Both launch paths use this one address, so changing it moves the Custom Tab and the fallback
 * browser together.
 */
private const val OFFICIAL_RENEWAL_URL = "https://www.member-portal.example/dashboard/renew"

@Composable
fun RenewScreen() {
    // The Context is captured here because the click lambda runs outside composition, where
    // CompositionLocals can't be read. Both launchUrl and startActivity are then called on this
    // Context.
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ivoryBackground)
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The badge clips and borders with the same 18dp shape, so the background corners and
            // the 2dp gold outline line up.
            Box(
                modifier = Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(ivoryBackground)
                    .border(2.dp, goldPrimary, RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services skip it and the title below carries the meaning.
                Icon(
                    Icons.Filled.Shield,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = goldPrimary
                )
            }

            Spacer(Modifier.height(16.dp))

            Text(
                "Official Website Renewal",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                color = navyDark
            )

            Spacer(Modifier.height(8.dp))

            Text(
                "Membership renewal, plan selection, duration options, and secure Razorpay payment processing are managed directly on the official Harbor Senior Services website.",
                fontSize = 12.sp,
                color = textSecondary,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
                modifier = Modifier.padding(horizontal = 8.dp)
            )

            Spacer(Modifier.height(24.dp))

            // The app only hands off to the website; it gets no result back from the renewal.
            Button(
                onClick = { launchRenewal(context) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(14.dp),
                colors = goldButtonColors()
            ) {
                Text(
                    "Renew Membership",
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.sp
                )
            }
        }
    }
}

/**
 * The function returns nothing and sets no state, so the screen looks the same after the user
 * comes back.
 */
private fun launchRenewal(context: Context) {
    try {
        // A default Builder sets no toolbar colour, animations or session, so the tab uses the
        // browser's own styling.
        val customTabsIntent = CustomTabsIntent.Builder().build()
        // Catching Exception means any failure here sends control to the fallback, including no
        // app supporting Custom Tabs.
        customTabsIntent.launchUrl(context, Uri.parse(OFFICIAL_RENEWAL_URL))
    } catch (e: Exception) {
        // Fall back to the default browser when Custom Tabs can't be launched
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_RENEWAL_URL)).apply {
            // Assigning flags replaces any existing ones. NEW_TASK is needed when the Context
            // passed in is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(browserIntent)
    }
}

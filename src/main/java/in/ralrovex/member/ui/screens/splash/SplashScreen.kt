package `in`.ralrovex.member.ui.screens.splash

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import `in`.ralrovex.member.R
import `in`.ralrovex.member.SunshineMemberApp
import `in`.ralrovex.member.ui.navigation.Screen
import `in`.ralrovex.member.ui.navigation.hasLocationPermission
import `in`.ralrovex.member.ui.theme.ivoryBackground
import `in`.ralrovex.member.ui.theme.navyDark
import kotlinx.coroutines.delay

/** Shows the brand for about a second, then hands the next route to [onNavigate]. */
@Composable
fun SplashScreen(onNavigate: (String) -> Unit) {
    val context = LocalContext.current

    LaunchedEffect(Unit) {
        delay(1000)
        val route = when {
            !SunshineMemberApp.instance.authRepository.isAuthenticated() -> Screen.Login.route
            hasLocationPermission(context) -> Screen.Dashboard.route
            else -> Screen.LocationOnboarding.route
        }
        onNavigate(route)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ivoryBackground)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(R.drawable.sunshine_logo),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineSmall.copy(
                color = navyDark,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        )
    }
}

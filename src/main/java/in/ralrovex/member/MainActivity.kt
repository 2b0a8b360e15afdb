/*
 * Hosts the whole app's UI in a single activity. It first lets content draw behind the system
 * bars, then sets Compose content with AppNavigation inside SunshineTheme.
 */
package `in`.ralrovex.member

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import `in`.ralrovex.member.ui.navigation.AppNavigation
import `in`.ralrovex.member.ui.theme.SunshineTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            SunshineTheme {
                AppNavigation()
            }
        }
    }
}

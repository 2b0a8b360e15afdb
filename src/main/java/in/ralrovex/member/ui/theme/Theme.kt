package `in`.ralrovex.member.ui.theme

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val SunshineColors = lightColorScheme(
    primary = navyDark,
    onPrimary = Color.White,
    secondary = goldPrimary,
    onSecondary = navyDark,
    background = ivoryBackground,
    onBackground = textPrimary,
    surface = cardBackground,
    onSurface = textPrimary,
    onSurfaceVariant = textSecondary,
    outline = borderSubtle,
    error = sosRed,
)

@Composable
fun SunshineTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = SunshineColors, content = content)
}

/** Navy filled button with white text; disabled it turns a pale grey so the state shows. */
@Composable
fun navyButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = navyDark,
    contentColor = Color.White,
    disabledContainerColor = borderSubtle,
    disabledContentColor = textSecondary,
)

/** Gold filled button with navy text. */
@Composable
fun goldButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = goldPrimary,
    contentColor = navyDark,
    disabledContainerColor = borderSubtle,
    disabledContentColor = textSecondary,
)

/*
 * Fills the contact section's save button row based on the isSaving flag of the observed
 * ProfileUiState. While a save is running, a small white spinner replaces the icon and label.
 * Otherwise it shows a gold save icon, an 8dp gap and a white label. Nothing is written back to
 * the state.
 */
package `in`.ralrovex.member.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `in`.ralrovex.member.ui.theme.goldLight

@Composable
internal fun RowScope.SaveContactButtonContent(
    state: State<ProfileUiState>,
) {
    // Reading state.value here makes this content recompose for each new ProfileUiState, so the
    // spinner shows exactly while isSaving is true.
    if (state.value.isSaving) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        // With a null content description the icon is decorative, and the label that follows
        // carries the meaning.
        Icon(Icons.Default.Save, null, Modifier.size(16.dp), tint = goldLight)
        Spacer(Modifier.width(8.dp))
        Text(
            "Save Contact Details to Sunshine",
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

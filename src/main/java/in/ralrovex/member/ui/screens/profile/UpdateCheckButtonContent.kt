/*
 * Draws the inside of the update-check button as a refresh icon followed by a bold label. The
 * label changes while an update check runs. The class keeps the shared update State, and invoke
 * reads it during composition, so Compose redraws the label whenever the status changes.
 */
package `in`.ralrovex.member.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `in`.ralrovex.member.data.repository.AppUpdateState
import `in`.ralrovex.member.data.repository.UpdateStatus
import `in`.ralrovex.member.ui.theme.navyDark

/** Content lambda passed to the "Check for Updates Now" / "Checking..." button. */
internal class UpdateCheckButtonContent(private val updateState: State<AppUpdateState>) {
  /**
   * Runs inside the button's RowScope, so the icon, spacer and text below sit left to right in one
   * row.
   */
  @Composable
  operator fun invoke(scope: RowScope) {
    // No content description is given because the text beside the icon already names the action.
    Icon(
      imageVector = Icons.Default.Refresh,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
      tint = navyDark,
    )
    // Puts a fixed 6dp gap between the 16dp icon and the label.
    Spacer(modifier = Modifier.width(6.dp))
    // Only CHECKING shows "Checking...". Every other UpdateStatus value falls back to the default
    // call to action.
    Text(
      text =
        if (updateState.value.status == UpdateStatus.CHECKING) "Checking..."
        else "Check for Updates Now",
      color = navyDark,
      fontSize = 12.sp,
      fontWeight = FontWeight.Bold,
    )
  }
}

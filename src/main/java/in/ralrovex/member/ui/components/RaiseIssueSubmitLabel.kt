/*
 * Shows the submit button's content in a row: a small white spinner while submitting, otherwise a
 * send icon, an 8 dp gap and the label.
 */
package `in`.ralrovex.member.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import `in`.ralrovex.member.ui.theme.goldLight

@Composable
fun RowScope.RaiseIssueSubmitLabel(isSubmitting: Boolean) {
    if (isSubmitting) {
        // With no text beside it, the spinner alone fills the row while isSubmitting is true.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        // The icon is decorative, so it has no content description, and the label text carries the
        // meaning.
        Icon(Icons.Default.Send, contentDescription = null, tint = goldLight)
        Spacer(modifier = Modifier.width(8.dp))
        Text("Submit Ticket for Review", color = Color.White, fontWeight = FontWeight.Bold)
    }
}

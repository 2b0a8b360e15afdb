package `in`.ralrovex.member.ui.screens.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of the dashboard's retry button: refresh icon followed by a "Retry" label.
internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(12.dp),
        tint = Color.White
    )
    Spacer(Modifier.width(4.dp))
    Text(
        text = "Retry",
        color = Color.White,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold
    )
}

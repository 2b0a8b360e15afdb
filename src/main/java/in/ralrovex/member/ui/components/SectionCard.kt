/*
 * Draws a full-width rounded card with a light shadow, whose column stacks an optional bold title
 * above the caller's content, 6 dp apart.
 */
package `in`.ralrovex.member.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.ralrovex.member.ui.theme.cardBackground
import `in`.ralrovex.member.ui.theme.navyDark

/** White rounded card with an optional navy title, in the style of the other screens. */
@Composable
fun SectionCard(
    title: String?,
    containerColor: Color = cardBackground,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        // spacedBy(6.dp) spaces every child the caller adds as well as the title, so the content
        // needs no spacers of its own for that gap.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null title draws nothing, so the content starts right at the top padding. An empty
            // string would still add a Text and its 6 dp gap.
            if (title != null) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = navyDark)
            }
            content()
        }
    }
}

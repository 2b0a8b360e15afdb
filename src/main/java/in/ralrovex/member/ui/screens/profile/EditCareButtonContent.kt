/*
 * Fills a button row for the care section with an icon and a short label, both chosen from one
 * shared Boolean flag: false shows an edit icon and "Edit Care Details", true shows a close icon
 * and "Cancel".
 */
package `in`.ralrovex.member.ui.screens.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import `in`.ralrovex.member.ui.theme.navyDark

/**
 * Reading isEditingCare.value here makes this content recompose on each write to the state, so
 * icon and label always switch together; this function only reads the flag.
 */
@Composable
internal fun RowScope.EditCareButtonContent(
    isEditingCare: MutableState<Boolean>,
) {
    // With a null content description the icon is decorative, and the label beside it carries the
    // meaning.
    Icon(
        if (isEditingCare.value) Icons.Default.Close else Icons.Default.Edit,
        null,
        Modifier.size(12.dp),
        tint = navyDark,
    )
    Spacer(Modifier.width(4.dp))
    Text(
        if (isEditingCare.value) "Cancel" else "Edit Care Details",
        color = navyDark,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}

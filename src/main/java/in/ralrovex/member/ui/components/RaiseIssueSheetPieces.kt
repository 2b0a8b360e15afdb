package `in`.ralrovex.member.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import `in`.ralrovex.member.ui.theme.navyDark

// The fixed pieces of the raise-issue sheet that RaiseIssueSheetLambdas wraps as its title,
// subjectLabel and descriptionLabel. A compiled `@Composable () -> Unit` is a
// (Composer, Int) -> Unit at run time, so each class below hands its call straight to one of these.

private val sheetTitle: @Composable () -> Unit = {
    Text(
        "Report an Issue",
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.Serif,
        color = navyDark
    )
}

private val subjectLabel: @Composable () -> Unit = { Text("Subject") }

private val descriptionLabel: @Composable () -> Unit = { Text("Description") }

@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
private fun asFunction(piece: @Composable () -> Unit): (Composer, Int) -> Unit =
    piece as (Composer, Int) -> Unit

/** The sheet's title. */
internal class RaiseIssueSheetTitle : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = asFunction(sheetTitle)(composer, changed)

    companion object {
        @JvmField
        val INSTANCE = RaiseIssueSheetTitle()
    }
}

/** The subject field's label. */
internal class RaiseIssueSubjectLabel : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = asFunction(subjectLabel)(composer, changed)

    companion object {
        @JvmField
        val INSTANCE = RaiseIssueSubjectLabel()
    }
}

/** The description field's label. */
internal class RaiseIssueDescriptionLabel : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = asFunction(descriptionLabel)(composer, changed)

    companion object {
        @JvmField
        val INSTANCE = RaiseIssueDescriptionLabel()
    }
}

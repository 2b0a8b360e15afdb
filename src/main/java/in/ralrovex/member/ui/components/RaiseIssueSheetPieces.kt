package `in`.ralrovex.member.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import `in`.ralrovex.member.ui.theme.navyDark

// The fixed pieces of the raise-issue sheet that `ComposableSingletons$RaiseIssueBottomSheetKt`
// wraps as its lambda-1..3. A compiled `@Composable () -> Unit` is a (Composer, Int) -> Unit at
// run time, so each class below hands its call straight to one of these.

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
internal class `ComposableSingletons$RaiseIssueBottomSheetKt$1` : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = asFunction(sheetTitle)(composer, changed)

    companion object {
        @JvmField
        val INSTANCE = `ComposableSingletons$RaiseIssueBottomSheetKt$1`()
    }
}

/** The subject field's label. */
internal class `ComposableSingletons$RaiseIssueBottomSheetKt$2` : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = asFunction(subjectLabel)(composer, changed)

    companion object {
        @JvmField
        val INSTANCE = `ComposableSingletons$RaiseIssueBottomSheetKt$2`()
    }
}

/** The description field's label. */
internal class `ComposableSingletons$RaiseIssueBottomSheetKt$3` : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) = asFunction(descriptionLabel)(composer, changed)

    companion object {
        @JvmField
        val INSTANCE = `ComposableSingletons$RaiseIssueBottomSheetKt$3`()
    }
}

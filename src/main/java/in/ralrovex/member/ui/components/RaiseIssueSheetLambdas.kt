package `in`.ralrovex.member.ui.components

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the raise-issue bottom sheet.
object RaiseIssueSheetLambdas {
  /**
   * Each lambda is built once here and reused, so recompositions receive the same instance rather
   * than a new allocation.
   */
  internal val title: ComposableLambda =
      composableLambdaInstance(-569829430, false, RaiseIssueSheetTitle.INSTANCE)

  /**
   * The integer is the group key; false marks it untracked, since the singleton body captures no
   * state.
   */
  internal val subjectLabel: ComposableLambda =
      composableLambdaInstance(96006755, false, RaiseIssueSubjectLabel.INSTANCE)

  internal val descriptionLabel: ComposableLambda =
      composableLambdaInstance(-1993186022, false, RaiseIssueDescriptionLabel.INSTANCE)
}

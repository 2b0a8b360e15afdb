package `in`.ralrovex.member.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambdas used by the raise-issue bottom sheet.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$RaiseIssueBottomSheetKt` {
  /**
   * Each lambda is built once here and reused, so recompositions receive the same instance rather
   * than a new allocation.
   */
  internal val `lambda-1`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-569829430, false, `ComposableSingletons$RaiseIssueBottomSheetKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

  /**
   * The integer is the group key; false marks it untracked, since the singleton body captures no
   * state.
   */
  internal val `lambda-2`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(96006755, false, `ComposableSingletons$RaiseIssueBottomSheetKt$2`.INSTANCE) as Function2<Composer, Int, Unit>

  internal val `lambda-3`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1993186022, false, `ComposableSingletons$RaiseIssueBottomSheetKt$3`.INSTANCE) as Function2<Composer, Int, Unit>
}

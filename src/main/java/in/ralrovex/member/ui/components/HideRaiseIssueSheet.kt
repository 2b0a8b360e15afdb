/*
 * Suspends while the given sheet state animates the sheet hidden.
 */
package `in`.ralrovex.member.ui.components

import androidx.compose.material3.SheetState

suspend fun hideRaiseIssueSheet(sheetState: SheetState) {
    sheetState.hide()
}

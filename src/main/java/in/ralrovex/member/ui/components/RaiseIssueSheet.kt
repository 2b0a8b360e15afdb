/*
 * Shows a modal bottom sheet in which a member picks an issue category, types a subject and a
 * description, and submits them. The caller owns showSheet, which decides whether anything is
 * drawn, and submittedMessage. The form's own state is remembered here. It is handed as
 * MutableState holders, together with the repository and refreshComplaints, to submitRaiseIssue,
 * which runs in this composable's coroutine scope. The title and both field labels come from
 * RaiseIssueSheetLambdas; everything else is built inline.
 */
package `in`.ralrovex.member.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.ralrovex.member.data.repository.MemberRepository
import `in`.ralrovex.member.ui.theme.cardBackground
import `in`.ralrovex.member.ui.theme.navyButtonColors
import `in`.ralrovex.member.ui.theme.navyDark
import `in`.ralrovex.member.ui.theme.sosRed
import `in`.ralrovex.member.ui.theme.textSecondary
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The list order is the dropdown's order, and the first entry is the category preselected when the
 * form state is first created.
 */
private val ISSUE_CATEGORIES = listOf("Service Quality", "Care Staff", "Billing", "App / Technical", "Other")

/**
 * The typed text lives outside the sheet, so it survives a failed submit and a dismissal; a
 * successful submit clears it (see submitRaiseIssue).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RaiseIssueBottomSheet(
    repository: MemberRepository,
    showSheet: MutableState<Boolean>,
    submittedMessage: MutableState<String>,
    refreshComplaints: () -> Job
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height, with no half-height
    // stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // These remember calls sit above the early return, so their slots stay in composition while
    // the sheet is hidden and the typed text is still there when it reopens. Placed below the
    // return, they would be dropped on every hide.
    val selectedCategory = remember { mutableStateOf(ISSUE_CATEGORIES.first()) }
    val subject = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val submitError = remember { mutableStateOf("") }
    val categoryMenuOpen = remember { mutableStateOf(false) }

    if (!showSheet.value) return

    // Dismissal waits for hideRaiseIssueSheet to return before it clears showSheet. Clearing it
    // first would let the early return remove the sheet at the next recomposition, before the
    // sheet had been hidden.
    ModalBottomSheet(
        onDismissRequest = {
            scope.launch {
                hideRaiseIssueSheet(sheetState)
                showSheet.value = false
            }
        },
        sheetState = sheetState,
        containerColor = cardBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .padding(bottom = 24.dp)
        ) {
            // The fixed pieces come from the cached singletons, called with this composer.
            RaiseIssueSheetLambdas.title(currentComposer, 0)
            Spacer(Modifier.height(4.dp))
            Text(
                "Tell our care team what went wrong. We will contact you about it.",
                fontSize = 12.sp,
                color = textSecondary
            )
            Spacer(Modifier.height(16.dp))

            Text("Category", fontSize = 12.sp, color = textSecondary)
            // The Box makes the button the DropdownMenu's anchor, so the menu opens against the
            // button.
            Box {
                OutlinedButton(
                    onClick = { categoryMenuOpen.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // weight(1f) gives the category text the free width of the button's row, which
                    // pushes the arrow icon to the end.
                    Text(selectedCategory.value, color = navyDark, modifier = Modifier.weight(1f))
                    Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = navyDark)
                }
                DropdownMenu(
                    expanded = categoryMenuOpen.value,
                    onDismissRequest = { categoryMenuOpen.value = false }
                ) {
                    // Picking a category stores it and closes the menu in the same click;
                    // dismissing the menu without picking keeps the previous choice.
                    ISSUE_CATEGORIES.forEach { category ->
                        DropdownMenuItem(
                            text = { Text(category) },
                            onClick = {
                                selectedCategory.value = category
                                categoryMenuOpen.value = false
                            }
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // Both fields are locked while isSubmitting is true, so their text cannot change while
            // a submit is running.
            OutlinedTextField(
                value = subject.value,
                onValueChange = { subject.value = it },
                label = { RaiseIssueSheetLambdas.subjectLabel(currentComposer, 0) },
                singleLine = true,
                enabled = !isSubmitting.value,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = description.value,
                onValueChange = { description.value = it },
                label = { RaiseIssueSheetLambdas.descriptionLabel(currentComposer, 0) },
                minLines = 4,
                enabled = !isSubmitting.value,
                modifier = Modifier.fillMaxWidth()
            )

            // An empty string means no error. The click handler clears it before each submit, so
            // an old failure is not shown beside a new attempt.
            if (submitError.value.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(submitError.value, color = sosRed, fontSize = 13.sp)
            }
            // The button below checks isNotEmpty, so a field holding only spaces already counts as
            // filled. The button also stays disabled while isSubmitting is true.
            Spacer(Modifier.height(20.dp))

            // The portal judges what is written; the button only waits for something in both fields.
            Button(
                onClick = {
                    isSubmitting.value = true
                    submitError.value = ""
                    scope.launch {
                        // The holders are passed rather than their values, which lets
                        // submitRaiseIssue read and write them from inside the coroutine.
                        // isSubmitting was set to true before the launch, so the button and fields
                        // are disabled from the next recomposition.
                        submitRaiseIssue(
                            repository, selectedCategory, subject, description, refreshComplaints,
                            sheetState, isSubmitting, submittedMessage, showSheet, submitError
                        )
                    }
                },
                enabled = !isSubmitting.value && subject.value.isNotEmpty() && description.value.isNotEmpty(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = navyButtonColors()
            ) {
                // The label receives only the isSubmitting flag, so what it shows changes at the
                // moment the click sets that flag.
                RaiseIssueSubmitLabel(isSubmitting.value)
            }
        }
    }
}

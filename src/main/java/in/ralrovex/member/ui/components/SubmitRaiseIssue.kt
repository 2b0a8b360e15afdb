/*
 * Submits the form's category, subject and description through the repository and writes the
 * result into caller-owned state, and both outcomes clear the submitting flag.
 */
package `in`.ralrovex.member.ui.components

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import `in`.ralrovex.member.data.repository.MemberRepository
import kotlinx.coroutines.Job

suspend fun submitRaiseIssue(
    repository: MemberRepository,
    selectedCategory: MutableState<String>,
    subject: MutableState<String>,
    description: MutableState<String>,
    refreshComplaints: () -> Job,
    sheetState: SheetState,
    isSubmitting: MutableState<Boolean>,
    submittedMessage: MutableState<String>,
    showSheet: MutableState<Boolean>,
    submitError: MutableState<String>
) {
    repository.submitComplaint(
        category = selectedCategory.value,
        subject = subject.value,
        description = description.value
    ).onSuccess { resp ->
        isSubmitting.value = false
        submittedMessage.value = "Ticket ${resp.complaintNumber} logged successfully. Our Care Officer will review and contact you."

        // Only the text fields are cleared, so the selected category carries over to the next
        // ticket.
        subject.value = ""
        description.value = ""

        // The returned Job isn't joined, so the reload runs while the sheet hides.
        refreshComplaints()
        sheetState.hide()
        // This runs only after hide returns, so the sheet is removed once its animation is done.
        showSheet.value = false
    }.onFailure { e ->
        isSubmitting.value = false
        submitError.value = e.message ?: "Failed to submit ticket. Please check your network."
    }
}

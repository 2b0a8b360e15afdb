/*
 * Loads the member's complaints into shared state, holding a loading flag true for the duration of
 * the repository call.
 */
package `in`.ralrovex.member.ui.components

import androidx.compose.runtime.MutableState
import `in`.ralrovex.member.data.model.MemberComplaintDto
import `in`.ralrovex.member.data.repository.MemberRepository

suspend fun loadComplaints(
    repository: MemberRepository,
    isLoadingComplaints: MutableState<Boolean>,
    complaints: MutableState<List<MemberComplaintDto>>
) {
    isLoadingComplaints.value = true
    // On failure the previous list stays as it was, and the flag below is still cleared.
    repository.getComplaints().onSuccess { complaints.value = it }
    isLoadingComplaints.value = false
}

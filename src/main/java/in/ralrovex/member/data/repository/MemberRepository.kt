/*
 * Wraps each member API call so it runs on the IO dispatcher and returns a Kotlin Result instead
 * of throwing. Every method follows the same path. A call succeeds only when the HTTP status is
 * successful and the body's success flag is true. Otherwise the failure message comes from the
 * body's error field when the HTTP status was successful, or from ApiErrorParser.parse when it was
 * not. Thrown exceptions become messages through ApiErrorParser.mapThrowable, and callers read
 * every failure as the message of a plain Exception.
 */
package `in`.ralrovex.member.data.repository

import `in`.ralrovex.member.data.api.ApiClient
import `in`.ralrovex.member.data.api.ApiErrorParser
import `in`.ralrovex.member.data.model.DashboardResponse
import `in`.ralrovex.member.data.model.DocumentsResponse
import `in`.ralrovex.member.data.model.MemberComplaintDto
import `in`.ralrovex.member.data.model.ProfileResponse
import `in`.ralrovex.member.data.model.ProfileUpdateRequest
import `in`.ralrovex.member.data.model.SubmitComplaintRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemberRepository {

    /**
     * The service is read from ApiClient once, when the repository is created, and every method
     * below shares it.
     */
    private val api = ApiClient.service

    /**
     * The whole request, including error parsing, runs inside withContext(Dispatchers.IO), and the
     * caller suspends until a Result is ready.
     */
    suspend fun getDashboard(): Result<DashboardResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.getDashboard()
            // Both checks are needed because a 2xx response can still report failure. A body with
            // success false and error "x" yields a failure with message "x", and one with no error
            // yields the default text.
            if (response.isSuccessful && response.body()?.success == true) {
                // The non-null assertion holds because success == true above could only match a
                // non-null body.
                Result.success(response.body()!!)
            } else {
                val msg = if (response.isSuccessful) {
                    response.body()?.error ?: "Failed to fetch dashboard"
                } else {
                    // For non-2xx statuses the typed body is not used, and ApiErrorParser builds
                    // the message from the raw response, falling back to the given default.
                    ApiErrorParser.parse(response, "Failed to fetch dashboard")
                }
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Exceptions from the call land here, and the fallback text differs from the one used
            // for server-reported failures.
            Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Failed to load dashboard data.")))
        }
    }

    suspend fun getProfile(): Result<ProfileResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.getProfile()
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!)
            } else {
                val msg =
                    if (response.isSuccessful) response.body()?.error ?: "Failed to fetch profile"
                    else ApiErrorParser.parse(response, "Failed to fetch profile")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Failed to load profile.")))
        }
    }

    suspend fun updateProfile(request: ProfileUpdateRequest): Result<String> =
        withContext(Dispatchers.IO) {
            try {
                val response = api.updateProfile(request)
                if (response.isSuccessful && response.body()?.success == true) {
                    // Only the server's message string is returned, not the body, and a missing
                    // message becomes the fixed success text.
                    Result.success(response.body()?.message ?: "Profile updated successfully")
                } else {
                    val msg =
                        if (response.isSuccessful) response.body()?.error
                            ?: "Failed to save profile changes"
                        else ApiErrorParser.parse(response, "Failed to save profile changes")
                    Result.failure(Exception(msg))
                }
            } catch (e: Exception) {
                Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Failed to update profile.")))
            }
        }

    suspend fun getDocuments(): Result<DocumentsResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.getDocuments()
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(response.body()!!)
            } else {
                val msg =
                    if (response.isSuccessful) response.body()?.error ?: "Failed to load documents"
                    else ApiErrorParser.parse(response, "Failed to load documents")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Failed to load documents.")))
        }
    }

    suspend fun getComplaints(): Result<List<MemberComplaintDto>> = withContext(Dispatchers.IO) {
        try {
            val response = api.getComplaints()
            if (response.isSuccessful && response.body()?.success == true) {
                // A successful response whose complaints field is null is treated as an empty list
                // rather than a failure.
                Result.success(response.body()?.complaints ?: emptyList())
            } else {
                val msg =
                    if (response.isSuccessful) response.body()?.error ?: "Failed to load complaints"
                    else ApiErrorParser.parse(response, "Failed to load complaints")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Failed to load complaints.")))
        }
    }

    suspend fun submitComplaint(
        category: String,
        subject: String,
        description: String
    ): Result<MemberComplaintDto> = withContext(Dispatchers.IO) {
        try {
            val response = api.submitComplaint(
                SubmitComplaintRequest(category, subject, description)
            )
            // Unlike the other calls, success here also requires the created complaint in the
            // body. A 2xx response with success true but no complaint falls to the else branch and
            // reports the body's error or the default text.
            if (response.isSuccessful && response.body()?.success == true && response.body()?.complaint != null) {
                // Both assertions hold because the condition above already checked the body and
                // its complaint.
                Result.success(response.body()!!.complaint!!)
            } else {
                val msg =
                    if (response.isSuccessful) response.body()?.error ?: "Failed to submit complaint"
                    else ApiErrorParser.parse(response, "Failed to submit complaint")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Failed to submit complaint.")))
        }
    }
}

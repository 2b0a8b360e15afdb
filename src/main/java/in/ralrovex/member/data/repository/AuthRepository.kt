/*
 * Wraps the remote login and the three account-activation calls (initiate, verify OTP, set
 * password) so that each runs on the IO dispatcher and returns a Result instead of throwing. A
 * call counts as successful only if the HTTP status is 2xx, the body is non-null and its success
 * flag is set. Non-2xx replies, rejected bodies and thrown exceptions all become failures carrying
 * a readable message. Successful login and set-password store the session in SecureSessionManager,
 * logout clears it, and the cached getters read it back with defaults.
 */
package `in`.ralrovex.member.data.repository

import android.util.Log
import `in`.ralrovex.member.data.api.ApiClient
import `in`.ralrovex.member.data.api.ApiErrorParser
import `in`.ralrovex.member.data.model.InitiateActivationRequest
import `in`.ralrovex.member.data.model.InitiateActivationResponse
import `in`.ralrovex.member.data.model.LoginRequest
import `in`.ralrovex.member.data.model.LoginResponse
import `in`.ralrovex.member.data.model.SetPasswordRequest
import `in`.ralrovex.member.data.model.SetPasswordResponse
import `in`.ralrovex.member.data.model.VerifyActivationRequest
import `in`.ralrovex.member.data.model.VerifyActivationResponse
import `in`.ralrovex.member.data.security.SecureSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository {

    private val TAG = "AuthRepository"
    /**
     * Fetched once per repository instance, so every method here uses the same service object.
     */
    private val api = ApiClient.service

    suspend fun login(
        memberId: String,
        password: String
    ): Result<LoginResponse> = withContext(Dispatchers.IO) {
        try {
            // The ID is trimmed and upper-cased the same way in every call, so " ab12 " is sent as
            // "AB12".
            val normalizedId = memberId.trim().uppercase()
            
            Log.d(TAG, "Initiating login request for member ID: $normalizedId")
            
            val response = api.login(
                LoginRequest(
                    memberId = normalizedId,
                    password = password
                )
            )
            
            Log.d(TAG, "Login API response code: ${response.code()}")
            
            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx reply with a missing body or success=false is treated as a rejection, not
                // as a login.
                if (body != null && body.success) {
                    val member = body.member
                    // Token fallback chain: the token in the response, else whatever token is
                    // already stored, else a fixed literal, so saveSession always gets a non-null
                    // token.
                    val token = body.token ?: SecureSessionManager.getAuthToken() ?: "token-active"
                    // Missing member details fall back to the normalized ID typed by the user and
                    // a default display name.
                    val finalMemberId = member?.memberId ?: normalizedId
                    val finalName = member?.name ?: "Sunshine Member"
                    
                    SecureSessionManager.saveSession(
                        token = token,
                        memberId = finalMemberId,
                        memberName = finalName,
                        gender = member?.gender,
                        email = member?.email,
                        phone = member?.phone
                    )
                    Log.d(TAG, "Login successful for member: ${member?.name}")
                    Result.success(body)
                } else {
                    val errorMsg = body?.error ?: "Invalid Member ID or password."
                    // The exception type is chosen by status or message text. A 403, or any
                    // message containing "activation" (for example "Activation pending"), yields
                    // AccountNotActivatedException, so callers can tell it apart from a plain
                    // Exception.
                    val isNotActivated = response.code() == 403 ||
                        errorMsg.contains("not activated", ignoreCase = true) ||
                        errorMsg.contains("activation", ignoreCase = true)
                    Log.w(TAG, "Login rejected: $errorMsg (requiresActivation=$isNotActivated)")
                    if (isNotActivated) {
                        Result.failure(AccountNotActivatedException(errorMsg))
                    } else {
                        Result.failure(Exception(errorMsg))
                    }
                }
            } else {
                // For non-2xx replies the message comes from ApiErrorParser, with "Login failed"
                // passed as the fallback text.
                val errorMsg = ApiErrorParser.parse(response, "Login failed")
                val isNotActivated = response.code() == 403 ||
                    errorMsg.contains("not activated", ignoreCase = true) ||
                    errorMsg.contains("activation", ignoreCase = true)
                Log.w(TAG, "Login rejected: $errorMsg (requiresActivation=$isNotActivated)")
                if (isNotActivated) {
                    Result.failure(AccountNotActivatedException(errorMsg))
                } else {
                    Result.failure(Exception(errorMsg))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Login failure: ${e.javaClass.simpleName} - ${e.message}", e)
            // Any exception thrown during the request or while saving the session ends up here.
            // Only the mapped message survives, inside a plain Exception, so the original
            // exception type is not passed on to callers.
            Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Login failed. Please verify credentials.")))
        }
    }

    /**
     * Follows the same success and failure pattern as login but leaves the stored session
     * untouched.
     */
    suspend fun initiateActivation(memberId: String): Result<InitiateActivationResponse> = withContext(Dispatchers.IO) {
        try {
            val normalizedId = memberId.trim().uppercase()
            val response = api.initiateActivation(InitiateActivationRequest(memberId = normalizedId))
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.success) {
                    Result.success(body)
                } else {
                    Result.failure(Exception(body?.error ?: "Failed to initiate activation"))
                }
            } else {
                Result.failure(Exception(ApiErrorParser.parse(response, "Failed to initiate activation")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "initiateActivation failure: ${e.message}", e)
            Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Unable to connect to the activation service. Please try again later.")))
        }
    }

    suspend fun verifyActivation(
        memberId: String,
        otp: String
    ): Result<VerifyActivationResponse> = withContext(Dispatchers.IO) {
        try {
            val normalizedId = memberId.trim().uppercase()
            // The OTP and ID are trimmed, but passwords are never trimmed in this class, so
            // leading or trailing spaces in a password are sent as typed.
            val trimmedOTP = otp.trim()
            val response = api.verifyActivation(VerifyActivationRequest(memberId = normalizedId, otp = trimmedOTP))
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.success) {
                    Result.success(body)
                } else {
                    Result.failure(Exception(body?.error ?: "Invalid or expired OTP"))
                }
            } else {
                Result.failure(Exception(ApiErrorParser.parse(response, "Invalid or expired OTP")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "verifyActivation failure: ${e.message}", e)
            Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Invalid or expired OTP. Please check and try again.")))
        }
    }

    /**
     * The caller supplies activationToken. It is sent trimmed along with the new password, and on
     * success the member is signed in directly.
     */
    suspend fun setPassword(memberId: String, activationToken: String, password: String): Result<SetPasswordResponse> = withContext(Dispatchers.IO) {
        try {
            val normalizedId = memberId.trim().uppercase()
            val trimmedToken = activationToken.trim()
            val response = api.setPassword(SetPasswordRequest(memberId = normalizedId, activationToken = trimmedToken, password = password))
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.success) {
                    // Unlike login, this path does not consult the stored token before falling
                    // back to a literal.
                    val token = body.token ?: "member-session-active"
                    val member = body.member
                    val finalMemberId = member?.memberId ?: normalizedId
                    val finalName = member?.name ?: "Sunshine Member"
                    SecureSessionManager.saveSession(
                        token = token,
                        memberId = finalMemberId,
                        memberName = finalName,
                        gender = member?.gender,
                        email = member?.email
                    )
                    Result.success(body)
                } else {
                    Result.failure(Exception(body?.error ?: "Failed to set password"))
                }
            } else {
                Result.failure(Exception(ApiErrorParser.parse(response, "Failed to set password")))
            }
        } catch (e: Exception) {
            Log.e(TAG, "setPassword failure: ${e.message}", e)
            Result.failure(Exception(ApiErrorParser.mapThrowable(e, "Failed to set password. Please try again.")))
        }
    }

    /**
     * The server response is not inspected and any exception it throws is ignored. Because
     * clearSession runs in finally, the local session is cleared in every case and the result is
     * always success.
     */
    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            api.logout()
        } catch (e: Exception) {
            // Ignore on client
        } finally {
            SecureSessionManager.clearSession()
        }
        Result.success(Unit)
    }

    /**
     * Delegates entirely to SecureSessionManager, so it reflects whatever the last saveSession or
     * clearSession left behind.
     */
    fun isAuthenticated(): Boolean = SecureSessionManager.isAuthenticated()
    
    /**
     * Falls back to "Member" when no name is stored, for example after logout.
     */
    fun getCachedMemberName(): String = SecureSessionManager.getMemberName() ?: "Member"
    
    /**
     * When no ID is stored, a fixed placeholder string is returned instead of null.
     */
    fun getCachedMemberId(): String = SecureSessionManager.getMemberId() ?: "SEC/MEMBER"

    /**
     * Unlike the other getters, this returns null when no gender is stored.
     */
    fun getCachedMemberGender(): String? = SecureSessionManager.getMemberGender()
}

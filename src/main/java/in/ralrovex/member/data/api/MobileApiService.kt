/*
 * Declares the member app's HTTP endpoints for Retrofit as suspend functions. Each one returns a
 * Response wrapper, so callers read status codes and error bodies themselves instead of catching
 * HTTP exceptions. Paths have no leading slash, so they resolve under the base URL configured on
 * the Retrofit instance.
 */
package `in`.ralrovex.member.data.api

import `in`.ralrovex.member.data.model.AppManifestResponse
import `in`.ralrovex.member.data.model.DashboardResponse
import `in`.ralrovex.member.data.model.DocumentsResponse
import `in`.ralrovex.member.data.model.GenericApiResponse
import `in`.ralrovex.member.data.model.InitiateActivationRequest
import `in`.ralrovex.member.data.model.InitiateActivationResponse
import `in`.ralrovex.member.data.model.LoginRequest
import `in`.ralrovex.member.data.model.LoginResponse
import `in`.ralrovex.member.data.model.MemberComplaintsResponse
import `in`.ralrovex.member.data.model.ProfileResponse
import `in`.ralrovex.member.data.model.ProfileUpdateRequest
import `in`.ralrovex.member.data.model.SetPasswordRequest
import `in`.ralrovex.member.data.model.SetPasswordResponse
import `in`.ralrovex.member.data.model.SosTriggerRequest
import `in`.ralrovex.member.data.model.SosTriggerResponse
import `in`.ralrovex.member.data.model.SubmitComplaintRequest
import `in`.ralrovex.member.data.model.SubmitComplaintResponse
import `in`.ralrovex.member.data.model.TelemetryRequest
import `in`.ralrovex.member.data.model.TelemetryResponse
import `in`.ralrovex.member.data.model.VerifyActivationRequest
import `in`.ralrovex.member.data.model.VerifyActivationResponse
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface MobileApiService {

    @GET("api/apps/member-app/manifest")
    suspend fun getAppUpdateManifest(): Response<AppManifestResponse>

    /**
     * This path contains auth/login, so AuthInterceptor reads its Set-Cookie headers on success
     * and does not clear the session on a 401 here.
     */
    @POST("api/member/auth/login")
    suspend fun login(
        @Body request: LoginRequest
    ): Response<LoginResponse>

    @POST("api/member/auth/initiate-activation")
    suspend fun initiateActivation(
        @Body request: InitiateActivationRequest
    ): Response<InitiateActivationResponse>

    @POST("api/member/auth/verify-activation")
    suspend fun verifyActivation(
        @Body request: VerifyActivationRequest
    ): Response<VerifyActivationResponse>

    @POST("api/member/auth/set-password")
    suspend fun setPassword(
        @Body request: SetPasswordRequest
    ): Response<SetPasswordResponse>

    /**
     * A null ifNoneMatch leaves the header out. When an ETag is passed the server may answer 304,
     * which Retrofit treats as unsuccessful, so isSuccessful is false and body() is null.
     */
    @GET("api/member/dashboard")
    suspend fun getDashboard(
        @Header("If-None-Match") ifNoneMatch: String? = null
    ): Response<DashboardResponse>

    @GET("api/member/documents")
    suspend fun getDocuments(): Response<DocumentsResponse>

    @GET("api/member/profile")
    suspend fun getProfile(): Response<ProfileResponse>

    @PUT("api/member/profile")
    suspend fun updateProfile(
        @Body request: ProfileUpdateRequest
    ): Response<GenericApiResponse>

    /**
     * The logout path does not contain auth/login, so a 401 here makes AuthInterceptor clear the
     * stored session.
     */
    @POST("api/member/auth/logout")
    suspend fun logout(): Response<GenericApiResponse>

    @GET("api/member/complaints")
    suspend fun getComplaints(): Response<MemberComplaintsResponse>

    @POST("api/member/complaints")
    suspend fun submitComplaint(
        @Body request: SubmitComplaintRequest
    ): Response<SubmitComplaintResponse>

    /**
     * Returns the raw ResponseBody with no conversion, and the caller must read or close it;
     * receiptId is URL-encoded into the {id} segment.
     */
    @GET("api/receipts/{id}/download")
    suspend fun downloadReceipt(
        @Path("id") receiptId: String
    ): Response<ResponseBody>

    @POST("api/emergency/sos")
    suspend fun triggerSos(
        @Body request: SosTriggerRequest
    ): Response<SosTriggerResponse>

    @POST("api/emergency/telemetry")
    suspend fun sendTelemetry(
        @Body request: TelemetryRequest
    ): Response<TelemetryResponse>
}

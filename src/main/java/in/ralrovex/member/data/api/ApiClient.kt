/*
 * Builds the process-wide OkHttp client and Retrofit instance and exposes the resulting
 * MobileApiService. init must run before service is used. Calling init again with another URL
 * rebuilds both objects and replaces service, and baseUrl also feeds getReceiptDownloadUrl.
 */
package `in`.ralrovex.member.data.api

import android.content.Context
import `in`.ralrovex.member.AppConfig
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClient {
    private lateinit var retrofit: Retrofit
    private lateinit var okHttpClient: OkHttpClient
    
    // Default base URL from app configuration: the member.server.url setting, else production
    val DEFAULT_BASE_URL: String = AppConfig.DEFAULT_API_URL

    var baseUrl: String = DEFAULT_BASE_URL
        private set

    /**
     * ignoreUnknownKeys drops extra server fields, and coerceInputValues lets a null or unknown
     * enum value fall back to the property's default. encodeDefaults writes default-valued fields
     * into request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        encodeDefaults = true
    }

    lateinit var service: MobileApiService
        private set

    /**
     * Appends api/receipts/{receiptId}/download to the base URL.
     */
    fun getReceiptDownloadUrl(receiptId: String): String {
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return "${base}api/receipts/$receiptId/download"
    }

    /**
     * The default argument reuses the current baseUrl, so calling init without a URL rebuilds the
     * client against the same host.
     */
    fun init(context: Context, url: String = baseUrl) {
        baseUrl = if (url.endsWith("/")) url else "$url/"

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        // Initialize OkHttpClient
        val builder = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor())
            .addInterceptor(ApiResponseInterceptor()) // Rejects HTML as fake success
            .addInterceptor(loggingInterceptor)
            .retryOnConnectionFailure(true)
            .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)

        // Application interceptors run in the order they are added. ApiResponseInterceptor
        // therefore checks a response only after the logging interceptor, which is nearer the
        // network, has logged it.
        okHttpClient = builder.build()

        // Initialize Retrofit
        retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

        service = retrofit.create(MobileApiService::class.java)
    }
}

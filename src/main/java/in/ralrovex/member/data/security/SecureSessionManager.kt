/*
 * Keeps the signed-in member's token and identity in one private preferences file. The token is
 * sealed with an AES-GCM key held in the Android Keystore and stored as Base64 of the IV followed
 * by the ciphertext, while identity fields and a JSON profile are stored as plain strings. encrypt
 * and decrypt both get their key from getOrCreateSecretKey, so they resolve the same alias. init
 * must run first. Before it runs, the getters return null and the writers log an error, because
 * the uninitialized-property exception falls into their catch blocks. clearSession drops only the
 * token and cached profile, while clearAll empties the whole file.
 */
package `in`.ralrovex.member.data.security

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import `in`.ralrovex.member.data.model.FullProfileDto
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json

/**
 * Secures the member's authentication token and profile identity.
 * Encrypts the auth token utilizing the Android Hardware Keystore AES-GCM encryption engine.
 * Persists the encrypted token and member details in standard SharedPreferences.
 */
object SecureSessionManager {

    private const val TAG = "SecureSessionManager"

    private const val KEY_ALIAS = "SunshineMemberKey_v1"
    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val PREFS_NAME = "sunshine_secure_session_store"

    private const val KEY_ENCRYPTED_TOKEN = "enc_auth_token"
    private const val KEY_MEMBER_ID = "member_id"
    private const val KEY_MEMBER_NAME = "member_name"
    private const val KEY_MEMBER_GENDER = "member_gender"
    private const val KEY_MEMBER_EMAIL = "member_email"
    private const val KEY_MEMBER_PHONE = "member_phone"
    private const val KEY_CACHED_PROFILE_JSON = "cached_profile_json"

    /**
     * Units differ: the IV length is in bytes, and decrypt assumes encrypt prepended exactly this
     * many; the tag length is in bits, so 16 bytes.
     */
    private const val GCM_IV_LENGTH = 12
    private const val GCM_TAG_LENGTH = 128

    /**
     * ignoreUnknownKeys lets a cached profile with extra fields still decode, and encodeDefaults
     * writes default-valued fields into the cached JSON too.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; encodeDefaults = true }
    /**
     * Assigned only by init; every read and write of session data goes through it.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Initialize SecureSessionManager with application context.
     */
    fun init(context: Context) {
        // The preferences are opened before any key work, so a Keystore failure below still leaves
        // the store usable.
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        try {
            // Creates the key eagerly; a failure is only logged, and encrypt or decrypt call
            // getOrCreateSecretKey again on each use.
            getOrCreateSecretKey()
            Log.d(TAG, "Hardware KeyStore initialized successfully")
        } catch (e: Exception) {
            Log.w(TAG, "Hardware KeyStore initialization warning, will lazy-init on demand", e)
        }
    }

    /**
     * Retrieve or securely generate a hardware Keystore backed AES SecretKey.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER)
        // The AndroidKeyStore provider must be loaded, with no stream or password, before aliases
        // can be queried.
        keyStore.load(null)

        try {
            if (keyStore.containsAlias(KEY_ALIAS)) {
                // If the entry under the alias is not a secret key, the cast yields null and a new
                // key is generated under the same alias.
                val entry = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
                if (entry != null) {
                    return entry.secretKey
                }
            }
        } catch (e: Exception) {
            // After the unreadable entry is deleted, a new key replaces it, so tokens sealed with
            // the old key fail GCM in decrypt and fall to its fallback path.
            Log.w(TAG, "Existing KeyStore entry read failed, regenerating key", e)
            try {
                keyStore.deleteEntry(KEY_ALIAS)
            } catch (ex: Exception) {}
        }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        // The spec has to match TRANSFORMATION: GCM block mode with no padding. The key is 256-bit
        // and usable without a user-authentication prompt.
        val keyGenSpec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(false) 
            .build()

        keyGenerator.init(keyGenSpec)
        return keyGenerator.generateKey()
    }

    /**
     * Encrypts raw plaintext token string into a Base64 encoded string (IV followed by ciphertext).
     * Falls back to plain Base64 encoding if the Keystore is unavailable.
     */
    private fun encrypt(plainText: String): String {
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed, so the cipher picks a fresh one for each call, read back from
            // cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
            val iv = cipher.iv
            val encryptedBytes = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))

            // Layout is IV then ciphertext, with doFinal appending the 16-byte tag. A 20-byte
            // token gives 12 + 20 + 16 = 48 bytes, which is 64 Base64 characters.
            val buffer = ByteArray(iv.size + encryptedBytes.size)
            System.arraycopy(iv, 0, buffer, 0, iv.size)
            System.arraycopy(encryptedBytes, 0, buffer, iv.size, encryptedBytes.size)

            Base64.encodeToString(buffer, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Hardware KeyStore encryption failed, applying fallback", e)
            // This output has no IV prefix; decrypt tells it apart only because the GCM path then
            // fails on it.
            Base64.encodeToString(plainText.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        }
    }

    /**
     * Decrypts Base64 encoded token back into plaintext string.
     */
    private fun decrypt(encryptedBase64: String): String? {
        return try {
            val encryptedBytes = Base64.decode(encryptedBase64, Base64.NO_WRAP)
            
            // Data shorter than an IV cannot be sealed output, so it is returned as text directly;
            // a 10-byte plain token comes back here unchanged.
            if (encryptedBytes.size < GCM_IV_LENGTH) {
                return String(encryptedBytes, Charsets.UTF_8)
            }
            val iv = ByteArray(GCM_IV_LENGTH)
            System.arraycopy(encryptedBytes, 0, iv, 0, iv.size)

            // For the 48-byte example, the ciphertext is 36 bytes: 20 bytes of token plus the
            // 16-byte tag.
            val ciphertext = ByteArray(encryptedBytes.size - GCM_IV_LENGTH)
            System.arraycopy(encryptedBytes, GCM_IV_LENGTH, ciphertext, 0, ciphertext.size)

            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The tag length must equal the one encrypt used. doFinal throws when the tag check
            // fails, for a wrong key or altered bytes, which sends control to the catch.
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, iv)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), spec)
            val plainBytes = cipher.doFinal(ciphertext)

            String(plainBytes, Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "Hardware KeyStore decryption failed, checking fallback decoding", e)
            try {
                val fallbackBytes = Base64.decode(encryptedBase64, Base64.NO_WRAP)
                // Plain tokens of 12 to 15 bytes fail both the GCM path and the 16-character check
                // below, so they read back as null.
                val str = String(fallbackBytes, Charsets.UTF_8)
                // Only a token that encrypt stored as plain text reads back byte for byte. A sealed
                // one whose key is gone does not, and counts as no token.
                if (str.length >= 16 && str.toByteArray(Charsets.UTF_8).contentEquals(fallbackBytes)) str else null
            } catch (ex: Exception) {
                // Null here means no token, so isAuthenticated reports false.
                null
            }
        }
    }

    /**
     * Saves encrypted authentication credentials and identity to SharedPreferences.
     * A blank email or phone keeps the previously stored value.
     */
    fun saveSession(
        token: String,
        memberId: String,
        memberName: String,
        gender: String?,
        email: String? = null,
        phone: String? = null
    ) {
        try {
            // encrypt catches its own failures and always returns a string, so a token is always
            // written.
            val secureToken = encrypt(token)
            // Email and phone are read from prefs before this edit commits, so a blank argument
            // rewrites the old value. A null gender is stored as an empty string, so
            // getMemberGender then returns "" rather than null. apply writes to disk
            // asynchronously.
            prefs.edit()
                .putString(KEY_ENCRYPTED_TOKEN, secureToken)
                .putString(KEY_MEMBER_ID, memberId)
                .putString(KEY_MEMBER_NAME, memberName)
                .putString(KEY_MEMBER_GENDER, gender ?: "")
                .putString(KEY_MEMBER_EMAIL, if (email.isNullOrBlank()) prefs.getString(KEY_MEMBER_EMAIL, "") ?: "" else email)
                .putString(KEY_MEMBER_PHONE, if (phone.isNullOrBlank()) prefs.getString(KEY_MEMBER_PHONE, "") ?: "" else phone)
                .apply()
            Log.d(TAG, "Session persisted successfully for member ID: $memberId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to persist session to preferences", e)
        }
    }

    /**
     * Saves only the member's profile details; blank optional fields are left unchanged.
     */
    fun saveMemberDetails(memberId: String, memberName: String, phone: String? = null, gender: String? = null, email: String? = null) {
        try {
            // Unlike saveSession, a blank gender leaves the stored one in place, and the token is
            // not touched.
            val editor = prefs.edit()
                .putString(KEY_MEMBER_ID, memberId)
                .putString(KEY_MEMBER_NAME, memberName)
            if (!phone.isNullOrBlank()) editor.putString(KEY_MEMBER_PHONE, phone)
            if (!gender.isNullOrBlank()) editor.putString(KEY_MEMBER_GENDER, gender)
            if (!email.isNullOrBlank()) editor.putString(KEY_MEMBER_EMAIL, email)
            editor.apply()
            Log.d(TAG, "Member details updated in session store: $memberId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update member details", e)
        }
    }

    /**
     * Cache the authenticated user's full profile JSON.
     */
    fun saveCachedProfile(profile: FullProfileDto) {
        try {
            val profileJson = json.encodeToString(FullProfileDto.serializer(), profile)
            val editor = prefs.edit().putString(KEY_CACHED_PROFILE_JSON, profileJson)
            // The profile's phone is mirrored into the identity key so getMemberPhone reflects the
            // latest profile.
            if (!profile.phone.isNullOrBlank()) editor.putString(KEY_MEMBER_PHONE, profile.phone)
            editor.apply()
            Log.d(TAG, "Full member profile cached locally in secure store")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache member profile", e)
        }
    }

    /**
     * Retrieves cached profile from secure store.
     */
    fun getCachedProfile(): FullProfileDto? {
        return try {
            val profileJson = prefs.getString(KEY_CACHED_PROFILE_JSON, null) ?: return null
            // A blank stored string counts as no profile. A decode failure also returns null but
            // leaves the stale entry in place.
            if (profileJson.isBlank()) return null
            json.decodeFromString(FullProfileDto.serializer(), profileJson)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to decode cached member profile", e)
            null
        }
    }

    /**
     * Returns null when no token was saved, when init has not run, or when decrypt rejects the
     * stored value.
     */
    fun getAuthToken(): String? {
        return try {
            val secureToken = prefs.getString(KEY_ENCRYPTED_TOKEN, null) ?: return null
            decrypt(secureToken)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to retrieve auth token", e)
            null
        }
    }

    /**
     * This getter and the four after it share one pattern: null if the key was never written or
     * prefs is not yet initialised.
     */
    fun getMemberId(): String? {
        return try {
            prefs.getString(KEY_MEMBER_ID, null)
        } catch (e: Exception) {
            null
        }
    }

    fun getMemberName(): String? {
        return try {
            prefs.getString(KEY_MEMBER_NAME, null)
        } catch (e: Exception) {
            null
        }
    }

    fun getMemberGender(): String? {
        return try {
            prefs.getString(KEY_MEMBER_GENDER, null)
        } catch (e: Exception) {
            null
        }
    }

    fun getMemberEmail(): String? {
        return try {
            prefs.getString(KEY_MEMBER_EMAIL, null)
        } catch (e: Exception) {
            null
        }
    }

    fun getMemberPhone(): String? {
        return try {
            prefs.getString(KEY_MEMBER_PHONE, null)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Decrypts on every call; an empty or whitespace token counts as signed out.
     */
    fun isAuthenticated(): Boolean {
        val token = getAuthToken()
        return !token.isNullOrBlank()
    }

    /**
     * Clears ONLY the authentication token and cached profile.
     * Preserves member identity details (ID, name, gender, email, phone) in SharedPreferences.
     */
    fun clearSession() {
        // Identity keys stay, so the member getters still answer after this call while
        // isAuthenticated turns false.
        try {
            prefs.edit()
                .remove(KEY_ENCRYPTED_TOKEN)
                .remove(KEY_CACHED_PROFILE_JSON)
                .apply()
            Log.d(TAG, "Session token cleared successfully (emergency identity retained)")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear session", e)
        }
    }

    /**
     * Completely wipes all data.
     */
    fun clearAll() {
        try {
            // Removes every key in this preferences file, but not the Keystore key; the next
            // encrypt reuses that key.
            prefs.edit().clear().apply()
            Log.d(TAG, "All session data cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear all session data", e)
        }
    }
}

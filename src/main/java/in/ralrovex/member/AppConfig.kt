package `in`.ralrovex.member

/**
 * App-wide configuration constants.
 */
object AppConfig {
    /**
     * Production web/API origin.
     */
    const val PROD_API_URL = "https://www.member-portal.example/"

    /**
     * Default API base URL, with trailing slash.
     */
    val DEFAULT_API_URL: String = "https://www.member-portal.example/"
}

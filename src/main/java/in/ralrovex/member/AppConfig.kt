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
     * The one setting for where the portal and the update host are: the system property
     * member.server.url (the start and the tests point it at the stand-in in stubs/); unset, the
     * URLs the app names are used.
     */
    val SERVER_URL_SETTING: String? = System.getProperty("member.server.url")?.let { if (it.endsWith("/")) it else "$it/" }

    /**
     * Default API base URL, with trailing slash.
     */
    val DEFAULT_API_URL: String = SERVER_URL_SETTING ?: PROD_API_URL
}

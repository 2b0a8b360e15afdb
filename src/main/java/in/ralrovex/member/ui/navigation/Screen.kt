package `in`.ralrovex.member.ui.navigation

/**
 * Sealed class representing all navigation routes in the app
 */
sealed class Screen(val route: String) {
    /**
     * Splash screen
     */
    object Splash : Screen("splash")
    
    /**
     * Login screen
     */
    object Login : Screen("login")
    
    /**
     * Activation screen
     */
    object Activation : Screen("activation")
    
    /**
     * Dashboard screen
     */
    object Dashboard : Screen("dashboard")
    
    /**
     * Profile screen
     */
    object Profile : Screen("profile")
    
    /**
     * Location Onboarding screen
     */
    object LocationOnboarding : Screen("location_onboarding")
    
    /**
     * Care screen
     */
    object Care : Screen("care")
    
    /**
     * Documents screen
     */
    object Documents : Screen("documents")
    
    /**
     * Renew screen
     */
    object Renew : Screen("renew")
}

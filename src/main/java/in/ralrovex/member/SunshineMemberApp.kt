/*
 * Application entry point that sets up the app-wide singletons once per process, exposes itself
 * through instance and holds the shared authRepository. It also supplies WorkManager's
 * configuration. By counting started activities, it turns the activity lifecycle into app
 * foreground and background signals for LiveRefreshManager and AppUpdateManager.
 */
package `in`.ralrovex.member

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration
import `in`.ralrovex.member.data.api.ApiClient
import `in`.ralrovex.member.data.repository.AppUpdateManager
import `in`.ralrovex.member.data.repository.AuthRepository
import `in`.ralrovex.member.data.repository.LiveRefreshManager
import `in`.ralrovex.member.data.repository.SosOutboxManager
import `in`.ralrovex.member.data.security.SecureSessionManager

class SunshineMemberApp : Application(), Configuration.Provider {
    lateinit var authRepository: AuthRepository
        private set

    /**
     * Number of activities between onStart and onStop; 0 means no activity is visible, which is
     * treated as the app being in the background.
     */
    private var startedActivitiesCount = 0

    // WorkManager initialises itself on demand from this, for the SOS backup and update workers.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Set before any of the init calls below, so code they reach can already read instance.
        instance = this

        // Initialize Secure Session Manager at application level
        SecureSessionManager.init(this)

        // Initialize ApiClient with the default base URL
        ApiClient.init(this)

        // Repositories
        authRepository = AuthRepository()

        // Initialize SOS offline queue manager
        SosOutboxManager.init(this)

        AppUpdateManager.init(this)

        // Track foreground/background transitions by counting started activities
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // Only the 0 to 1 step counts as foregrounding, so switching between activities
                // sends no signal: the next activity starts before the previous one stops.
                startedActivitiesCount++
                if (startedActivitiesCount == 1) {
                    LiveRefreshManager.onAppForegrounded()
                    AppUpdateManager.onAppForegrounded()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivitiesCount--
                if (startedActivitiesCount <= 0) {
                    // The clamp keeps an unmatched stop from leaving the count negative, which
                    // would stop the next start from reading as 1. Only LiveRefreshManager gets a
                    // background call.
                    startedActivitiesCount = 0
                    LiveRefreshManager.onAppBackgrounded()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

            override fun onActivityResumed(activity: Activity) {}

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        lateinit var instance: SunshineMemberApp
            private set
    }
}

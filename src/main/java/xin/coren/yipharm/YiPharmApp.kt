/*
 * Builds the app-wide services once in onCreate and wires the API client's callbacks to the stored
 * preferences. Preferences, storage, API client and router are created first because the study
 * engine holder takes all four. The callbacks then read and write those preferences: credentials
 * are offered only when remembering is on, an expired session clears the token and session, and a
 * refresh merges the new fields. Any saved token is restored in a coroutine on the main
 * dispatcher.
 */
package xin.coren.yipharm

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import xin.coren.yipharm.data.AppPreferences
import xin.coren.yipharm.data.GmStorage
import xin.coren.yipharm.network.AiRouter
import xin.coren.yipharm.network.SclpaApiClient
import xin.coren.yipharm.service.StudyEngineHolder

class YiPharmApp : Application() {
    lateinit var preferences: AppPreferences
        private set

    lateinit var gmStorage: GmStorage
        private set

    lateinit var apiClient: SclpaApiClient
        private set

    lateinit var aiRouter: AiRouter
        private set

    lateinit var studyEngine: StudyEngineHolder
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the rest of this scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        preferences = AppPreferences(this)
        gmStorage = GmStorage(this)
        apiClient = SclpaApiClient(this)
        aiRouter = AiRouter()
        studyEngine = StudyEngineHolder(
            this,
            preferences,
            gmStorage,
            apiClient,
            aiRouter,
        )

        apiClient.setCredentialProvider {
            val settings = preferences.current()
            // Yields null unless remembering is enabled and both id card and password are
            // non-blank.
            if (!settings.rememberPassword || settings.idCard.isBlank() || settings.password.isBlank()) {
                null
            } else {
                settings.idCard to settings.password
            }
        }
        apiClient.setOnSessionExpired {
            apiClient.setAuthToken("")
            preferences.clearSession()
        }
        // ifBlank keeps each previous value when the refresh result leaves that field blank.
        apiClient.setOnSessionRefreshed { result ->
            preferences.update { settings ->
                settings.copy(
                    userName = result.workName.ifBlank { settings.userName },
                    lastLoginTime = result.lastLoginTime.ifBlank { settings.lastLoginTime },
                    authToken = result.token.ifBlank { settings.authToken },
                )
            }
        }

        appScope.launch {
            val settings = preferences.current()
            // A blank saved token is skipped, so the client's token is left untouched.
            if (settings.authToken.isNotBlank()) {
                apiClient.setAuthToken(settings.authToken)
            }
        }
    }
}

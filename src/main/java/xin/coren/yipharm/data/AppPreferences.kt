/*
 * Stores the app's settings in a Preferences DataStore and exposes them as a typed AppSettings
 * value. Reads go through settingsFlow, which turns each stored snapshot into AppSettings by
 * filling defaults, clamping ranges, falling back on unknown enum names and decrypting the fields
 * stored through CryptoStore. settingsState shares that flow eagerly so callers can read it
 * synchronously. Writes go through update(), which reads the current snapshot, applies the
 * caller's transform and rewrites every key. The saved-account helpers are built on update(), and
 * clearSession() writes under the same mutex.
 */
package xin.coren.yipharm.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

/** 应用的首选项 DataStore（files/datastore/settings.preferences_pb）。 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * 用户首选项仓库（DataStore）。
 * 敏感字段（口令、Token）经 [CryptoStore] 加密后存储。
 */
class AppPreferences(private val context: Context) {

    // These string names are the stored schema. Renaming one makes the old value look missing, so
    // that setting falls back to its default in settingsFlow. Keys ending in _enc hold values
    // written through CryptoStore.encrypt and read back through CryptoStore.decrypt.
    private object Keys {
        val ID_CARD = stringPreferencesKey("id_card")
        val PASSWORD_ENC = stringPreferencesKey("password_enc")
        val REMEMBER_PWD = booleanPreferencesKey("remember_pwd")
        val USER_NAME = stringPreferencesKey("user_name")
        val LAST_LOGIN_TIME = stringPreferencesKey("last_login_time")
        val AUTH_TOKEN_ENC = stringPreferencesKey("auth_token_enc")
        val SELECTED_YEAR = stringPreferencesKey("selected_year")
        val CACHED_YEARS_CSV = stringPreferencesKey("cached_years_csv")
        val PLAYBACK_RATE = floatPreferencesKey("playback_rate")
        val MUTE_VIDEO = booleanPreferencesKey("mute_video")
        val EXAM_MAX_RETRIES = intPreferencesKey("exam_max_retries")
        val AUTO_SUBMIT_EXAM = booleanPreferencesKey("auto_submit_exam")
        val HIDE_WEB_PANEL = booleanPreferencesKey("hide_web_panel")
        val KEEP_AWAKE_OVERLAY = booleanPreferencesKey("keep_awake_overlay")

        val AI_CHANNEL_MODE = stringPreferencesKey("ai_channel_mode")
        val AI_PRESET_ID = stringPreferencesKey("ai_preset_id")
        val AI_BASE_URL = stringPreferencesKey("ai_base_url")
        val AI_KEY_ENC = stringPreferencesKey("ai_key_enc")
        val AI_MODEL = stringPreferencesKey("ai_model")
        val AI_FORMAT = stringPreferencesKey("ai_format")
        val AI_SEARCH_MODE = stringPreferencesKey("ai_search_mode")
        val ANSWER_CHANNEL_MODE = stringPreferencesKey("answer_channel_mode")
        val CLOUD_BASE_URL = stringPreferencesKey("cloud_base_url")
        val CLOUD_DEVICE_TOKEN_ENC = stringPreferencesKey("cloud_device_token_enc")

        val THEME_MODE = stringPreferencesKey("theme_mode")
        val ACCENT_COLOR = stringPreferencesKey("accent_color")
        val PLATFORM = stringPreferencesKey("platform")
        val ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        val DEVELOPER_MODE_ENABLED = booleanPreferencesKey("developer_mode_enabled")
        val SAVED_ACCOUNTS_ENC = stringPreferencesKey("saved_accounts_enc")
        val FEEDBACK_LAST_READ_AT_MS = longPreferencesKey("feedback_last_read_at_ms")
        val FEEDBACK_LATEST_REPLY_AT_MS = longPreferencesKey("feedback_latest_reply_at_ms")
        val FEEDBACK_NOTIFIED_REPLY_AT_MS = longPreferencesKey("feedback_notified_reply_at_ms")
    }

    // Runs once per DataStore emission, and a missing key yields the default written beside it.
    // Enums are stored by name and parsed with valueOf inside runCatching, so a name that matches
    // no constant falls back to the default instead of throwing. Numbers are clamped: a stored
    // playback rate of 20 reads as 16 and 0.5 reads as 1, and a retry count of 0 reads as 1.
    val settingsFlow: Flow<AppSettings> = context.dataStore.data.map { p ->
        AppSettings(
            idCard = p[Keys.ID_CARD] ?: "",
            password = CryptoStore.decrypt(p[Keys.PASSWORD_ENC] ?: ""),
            rememberPassword = p[Keys.REMEMBER_PWD] ?: true,
            userName = p[Keys.USER_NAME] ?: "",
            lastLoginTime = p[Keys.LAST_LOGIN_TIME] ?: "",
            authToken = CryptoStore.decrypt(p[Keys.AUTH_TOKEN_ENC] ?: ""),
            selectedYear = p[Keys.SELECTED_YEAR] ?: "",
            cachedYearsCsv = p[Keys.CACHED_YEARS_CSV] ?: "",
            playbackRate = (p[Keys.PLAYBACK_RATE] ?: 6f).coerceIn(1f, 16f),
            muteVideo = p[Keys.MUTE_VIDEO] ?: true,
            examMaxRetries = (p[Keys.EXAM_MAX_RETRIES] ?: 3).coerceIn(1, 10),
            autoSubmitExam = p[Keys.AUTO_SUBMIT_EXAM] ?: true,
            hideWebPanel = p[Keys.HIDE_WEB_PANEL] ?: true,
            keepAwakeOverlay = p[Keys.KEEP_AWAKE_OVERLAY] ?: false,
            aiChannelMode = runCatching {
                AiChannelMode.valueOf(p[Keys.AI_CHANNEL_MODE] ?: AiChannelMode.CLOUD.name)
            }.getOrDefault(AiChannelMode.CLOUD),
            aiPresetId = p[Keys.AI_PRESET_ID] ?: AiPreset.DEEPSEEK.id,
            aiBaseUrl = p[Keys.AI_BASE_URL] ?: AiPreset.DEEPSEEK.baseUrl,
            aiApiKey = CryptoStore.decrypt(p[Keys.AI_KEY_ENC] ?: ""),
            aiModel = p[Keys.AI_MODEL] ?: AiPreset.DEEPSEEK.defaultModel,
            aiFormat = runCatching { AiApiFormat.valueOf(p[Keys.AI_FORMAT] ?: AiApiFormat.OPENAI.name) }
                .getOrDefault(AiApiFormat.OPENAI),
            aiSearchMode = runCatching {
                AiSearchMode.valueOf(p[Keys.AI_SEARCH_MODE] ?: AiSearchMode.DEEPSEEK_OFFICIAL.name)
            }.getOrDefault(AiSearchMode.DEEPSEEK_OFFICIAL),
            answerChannelMode = runCatching {
                AnswerChannelMode.valueOf(p[Keys.ANSWER_CHANNEL_MODE] ?: AnswerChannelMode.BANK_PLUS_AI.name)
            }.getOrDefault(AnswerChannelMode.BANK_PLUS_AI),
            cloudBaseUrl = p[Keys.CLOUD_BASE_URL] ?: "https://api.studymate.example/studymate",
            cloudDeviceToken = CryptoStore.decrypt(p[Keys.CLOUD_DEVICE_TOKEN_ENC] ?: ""),
            themeMode = runCatching {
                ThemeMode.valueOf(p[Keys.THEME_MODE] ?: ThemeMode.SYSTEM.name)
            }.getOrDefault(ThemeMode.SYSTEM),
            accentColor = runCatching {
                // The platform, unlike the enums above, is matched by its id property rather than
                // by enum name, so an absent or unknown id gives MAIN_ZHIYEYAOSHI.
                AccentColor.valueOf(p[Keys.ACCENT_COLOR] ?: AccentColor.BLUE.name)
            }.getOrDefault(AccentColor.BLUE),
            platform = StudyPlatform.entries.firstOrNull { it.id == p[Keys.PLATFORM] } ?: StudyPlatform.MAIN_ZHIYEYAOSHI,
            onboardingCompleted = p[Keys.ONBOARDING_COMPLETED] ?: false,
            developerModeEnabled = p[Keys.DEVELOPER_MODE_ENABLED] ?: false,
            savedAccounts = parseSavedAccounts(CryptoStore.decrypt(p[Keys.SAVED_ACCOUNTS_ENC] ?: "")).let { accounts ->
                val legacyIdCard = p[Keys.ID_CARD] ?: ""
                val legacyUserName = p[Keys.USER_NAME] ?: ""
                val legacyPassword = CryptoStore.decrypt(p[Keys.PASSWORD_ENC] ?: "")
                val legacyYear = p[Keys.SELECTED_YEAR] ?: ""
                // When the decrypted account list is empty or unparsable but the top-level id card
                // and user name are both non-blank, one account is built from the top-level
                // fields. This lets a login kept only in those keys still appear in the list.
                // Because update() serializes whatever current() returns, the next update()
                // persists this built entry into saved_accounts_enc.
                if (accounts.isEmpty() && legacyIdCard.isNotBlank() && legacyUserName.isNotBlank()) {
                    listOf(
                        SavedAccount(
                            idCard = legacyIdCard,
                            password = legacyPassword,
                            userName = legacyUserName,
                            selectedYear = legacyYear
                        )
                    )
                } else accounts
            },
            feedbackLastReadAtMs = p[Keys.FEEDBACK_LAST_READ_AT_MS] ?: 0L,
            feedbackLatestReplyAtMs = p[Keys.FEEDBACK_LATEST_REPLY_AT_MS] ?: 0L,
            feedbackNotifiedReplyAtMs = p[Keys.FEEDBACK_NOTIFIED_REPLY_AT_MS] ?: 0L
        )
    }

    // The scope that runs settingsState's eager collection on the IO dispatcher. Nothing in this
    // class cancels it, so the collection lasts as long as the scope.
    private val prefScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * 设置状态流（Eager 共享），便于同步读取当前快照。
     * Sharing starts eagerly, so the first DataStore read runs on construction. Until it emits,
     * value is the no-argument AppSettings(), not the stored settings.
     */
    val settingsState: StateFlow<AppSettings> = settingsFlow
        .stateIn(prefScope, SharingStarted.Eagerly, AppSettings())

    // Decodes the JSON array written by serializeSavedAccounts, so the field names must stay in
    // step with it. A failure to parse the array yields an empty list for the whole input. Single
    // entries that are not objects, or whose idCard is blank, are skipped.
    private fun parseSavedAccounts(rawJson: String): List<SavedAccount> {
        if (rawJson.isBlank()) return emptyList()
        return runCatching {
            val arr = JSONArray(rawJson)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    // idCard is trimmed before the blank check, and a missing userName defaults to
                    // the trimmed id. For example, an entry with idCard " 42 " alone becomes
                    // idCard 42 and userName 42, with an empty selectedYear and lastUsedMs 0.
                    val idCard = obj.optString("idCard", "").trim()
                    if (idCard.isBlank()) continue
                    add(
                        SavedAccount(
                            idCard = idCard,
                            password = obj.optString("password", ""),
                            userName = obj.optString("userName", idCard),
                            selectedYear = obj.optString("selectedYear", ""),
                            lastUsedMs = obj.optLong("lastUsedMs", 0L)
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    // Writes each account as an object with the five fields parseSavedAccounts reads and keeps the
    // list order, which upsertSavedAccount keeps as most-recent-first.
    private fun serializeSavedAccounts(list: List<SavedAccount>): String {
        val arr = JSONArray()
        list.forEach { account ->
            val obj = JSONObject()
            obj.put("idCard", account.idCard)
            obj.put("password", account.password)
            obj.put("userName", account.userName)
            obj.put("selectedYear", account.selectedYear)
            obj.put("lastUsedMs", account.lastUsedMs)
            arr.put(obj)
        }
        return arr.toString()
    }

    /** 读取当前首选项快照（挂起一次性读取）。 */
    suspend fun current(): AppSettings = settingsFlow.first()

    /** Held while update() reads, transforms and writes, and while clearSession() writes, so neither loses the other's change. */
    private val updateLock = Mutex()

    /** 整体替换首选项中的可变字段。 */
    suspend fun update(transform: (AppSettings) -> AppSettings): Unit = updateLock.withLock {
        // current() reads the DataStore directly rather than settingsState, so the transform sees
        // stored values even before settingsState's first emission.
        val s = transform(current())
        // Every key is rewritten, so fields the transform left alone are written back as read.
        // This includes defaults and clamped values that were never stored before.
        context.dataStore.edit { p ->
            p[Keys.ID_CARD] = s.idCard
            // When rememberPassword is false, the stored password is replaced with an empty
            // string, so the password in the given settings is not kept while the flag itself is
            // still saved.
            p[Keys.PASSWORD_ENC] = if (s.rememberPassword) CryptoStore.encrypt(s.password) else ""
            p[Keys.REMEMBER_PWD] = s.rememberPassword
            p[Keys.USER_NAME] = s.userName
            p[Keys.LAST_LOGIN_TIME] = s.lastLoginTime
            p[Keys.AUTH_TOKEN_ENC] = CryptoStore.encrypt(s.authToken)
            p[Keys.SELECTED_YEAR] = s.selectedYear
            p[Keys.CACHED_YEARS_CSV] = s.cachedYearsCsv
            p[Keys.PLAYBACK_RATE] = s.playbackRate
            p[Keys.MUTE_VIDEO] = s.muteVideo
            p[Keys.EXAM_MAX_RETRIES] = s.examMaxRetries
            p[Keys.AUTO_SUBMIT_EXAM] = s.autoSubmitExam
            p[Keys.HIDE_WEB_PANEL] = s.hideWebPanel
            p[Keys.KEEP_AWAKE_OVERLAY] = s.keepAwakeOverlay
            p[Keys.AI_CHANNEL_MODE] = s.aiChannelMode.name
            p[Keys.AI_PRESET_ID] = s.aiPresetId
            p[Keys.AI_BASE_URL] = s.aiBaseUrl
            p[Keys.AI_KEY_ENC] = CryptoStore.encrypt(s.aiApiKey)
            p[Keys.AI_MODEL] = s.aiModel
            p[Keys.AI_FORMAT] = s.aiFormat.name
            p[Keys.AI_SEARCH_MODE] = s.aiSearchMode.name
            p[Keys.ANSWER_CHANNEL_MODE] = s.answerChannelMode.name
            p[Keys.CLOUD_BASE_URL] = s.cloudBaseUrl
            p[Keys.CLOUD_DEVICE_TOKEN_ENC] = CryptoStore.encrypt(s.cloudDeviceToken)
            p[Keys.THEME_MODE] = s.themeMode.name
            p[Keys.ACCENT_COLOR] = s.accentColor.name
            p[Keys.PLATFORM] = s.platform.id
            p[Keys.ONBOARDING_COMPLETED] = s.onboardingCompleted
            p[Keys.DEVELOPER_MODE_ENABLED] = s.developerModeEnabled
            // Serializes and then encrypts the list, the reverse of the decrypt-then-parse path in
            // settingsFlow.
            p[Keys.SAVED_ACCOUNTS_ENC] = CryptoStore.encrypt(serializeSavedAccounts(s.savedAccounts))
            p[Keys.FEEDBACK_LAST_READ_AT_MS] = s.feedbackLastReadAtMs
            p[Keys.FEEDBACK_LATEST_REPLY_AT_MS] = s.feedbackLatestReplyAtMs
            p[Keys.FEEDBACK_NOTIFIED_REPLY_AT_MS] = s.feedbackNotifiedReplyAtMs
        }
    }

    suspend fun upsertSavedAccount(account: SavedAccount) {
        update { cur ->
            val updated = account.copy(lastUsedMs = System.currentTimeMillis())
            val merged = cur.savedAccounts
                .filterNot { it.idCard == updated.idCard }
                .toMutableList()
                .apply { add(0, updated) }
                .take(20)
            cur.copy(savedAccounts = merged)
        }
    }

    // Matches on the exact idCard, and no match leaves the list unchanged. The top-level id card
    // and user name are not touched, so if the list becomes empty while both are non-blank,
    // settingsFlow rebuilds a one-entry list from them on the next read.
    suspend fun removeSavedAccount(idCard: String) {
        update { cur ->
            cur.copy(savedAccounts = cur.savedAccounts.filterNot { it.idCard == idCard })
        }
    }

    /** 清除会话凭证（用户名、登录时间、Token），保留其他偏好与账号。 */
    suspend fun clearSession() {
        // Edits only the three session keys instead of going through update(), so other settings
        // and saved accounts stay as stored. Blanking the user name also stops settingsFlow from
        // building an account out of the top-level fields.
        updateLock.withLock { context.dataStore.edit { p ->
            p[Keys.USER_NAME] = ""
            p[Keys.LAST_LOGIN_TIME] = ""
            p[Keys.AUTH_TOKEN_ENC] = ""
        } }
    }
}

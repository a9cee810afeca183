/*
 * Receives each AppSettings value from a flow and mirrors it in two places: keys in the holder's
 * gmStorage and JavaScript commands evaluated in the WebView. It also seeds the holder's
 * available-years list from the cached CSV. Every emission rewrites every value, so repeated
 * identical settings just reapply them.
 */
package xin.coren.yipharm.service

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject
import xin.coren.yipharm.data.AppSettings

/**
 * Collects [AppSettings] changes and pushes them to the WebView engine.
 */
class SettingsCollector(private val holder: StudyEngineHolder) : FlowCollector<AppSettings> {

    override suspend fun emit(value: AppSettings) {
        val settings = value

        // Load cached years
        if (holder._availableYears.value.isEmpty() && settings.cachedYearsCsv.isNotBlank()) {
            // Runs only while the list is still empty, so a non-empty list is never replaced; for
            // example "2023,,2024" yields [2023, 2024] because blank entries are dropped.
            holder._availableYears.value = settings.cachedYearsCsv.split(",").filter { it.isNotBlank() }
        }

        // Push settings to GmStorage
        holder.gmStorage.setNumber("sclpa_playback_rate", settings.playbackRate)
        holder.gmStorage.setNumber("sclpa_exam_max_retries", settings.examMaxRetries)
        // The boolean is stored as raw JSON text, true or false, not as a quoted string.
        holder.gmStorage.setRawJson("yipharm_hide_web_panel", settings.hideWebPanel.toString())
        holder.gmStorage.setString("yipharm_answer_channel", settings.answerChannelMode.id)

        // AI Key logic: a blank key falls back to the native-routed marker
        val aiKey = settings.aiApiKey.ifBlank {
            "yipharm-native-routed"
        }
        holder.gmStorage.setString("sclpa_deepseek_api_key", aiKey)
        holder.gmStorage.setString("sclpa_deepseek_model", settings.aiModel.ifBlank { "deepseek-chat" })

        // Sync with WebView engine
        holder.evalJs(
            """
            window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.setHideWebPanel(${settings.hideWebPanel});
            """.trimIndent()
        )
        holder.evalJs(
            """
            window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.setMuted(${settings.muteVideo});
            """.trimIndent()
        )
        // JSONObject.quote turns the id and key into escaped JavaScript string literals, while the
        // boolean commands above interpolate true or false directly; each call does nothing if
        // __YIPHARM_CMD__ is absent.
        holder.evalJs(
            """
            window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.setAnswerChannel(${JSONObject.quote(settings.answerChannelMode.id)});
            """.trimIndent()
        )
        holder.evalJs(
            """
            window.__YIPHARM_CMD__ && window.__YIPHARM_CMD__.syncAiKey(${JSONObject.quote(aiKey)});
            """.trimIndent()
        )
    }
}

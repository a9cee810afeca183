package xin.coren.yipharm.service

/** Updates the API key in settings. */
class ApiKeyUpdater(private val holder: StudyEngineHolder) {
    suspend operator fun invoke(key: String) {
        holder.preferences.update { it.copy(aiApiKey = key) }
    }
}

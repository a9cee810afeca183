package xin.coren.yipharm.service

/** Persists the cloud device token that AiRouter is issued when it binds this device. */
class ApiKeyUpdater(private val holder: StudyEngineHolder) {
    suspend operator fun invoke(key: String) {
        holder.preferences.update { it.copy(cloudDeviceToken = key) }
    }
}

package xin.coren.yipharm.service

/**
 * 页面加载完成后的会话检测与同步逻辑
 */
internal suspend fun StudyEngineHolder.checkSessionAfterPageFinished() {
    val valid = apiClient.ensureSessionOrRelogin()
    if (!valid) {
        if (_state.value.allInOneEnabled) {
            raiseAnomaly(
                "login_expired",
                "登录状态已失效",
                "检测到页面跳转回登录页，请重新登录后继续刷课。"
            )
        }
        return
    }

    appendLog(LogLevel.INFO, "会话恢复", "检测到门户跳转登录页，已自动静默重登")
    val settings = preferences.current()
    syncSessionAndPreloadPlatform(settings.selectedYear)
}

package xin.coren.yipharm.service

data class StudyRuntimeState(
    /** 当前 WebView 页面 URL */
    val currentUrl: String = "",
    /** 当前 URL 的 hash 片段，无则为空串 */
    val currentHash: String = "",
    val allInOneEnabled: Boolean = false,
    val allInOnePhase: String = "",
    val activeSingleTask: String = "",
    val serviceActive: Boolean = false,
    val playbackRate: Float = 6.0f,
    val scriptMode: String = "video",
    val summary: String = "等待进入学习平台",
    val statusText: String = "",
    val activeTitle: String = "",
    val hasVideo: Boolean = false,
    val videoPaused: Boolean = true,
    val videoCurrentTime: Double = 0.0,
    val videoDuration: Double = 0.0,
    /** 前台服务是否处于运行状态 */
    val isServiceForeground: Boolean = false,
    val lastUpdatedMs: Long = System.currentTimeMillis(),
) {
    /** 整合刷课已开启或有单项任务在执行时为 true */
    val isAnyTaskRunning: Boolean
        get() = allInOneEnabled || activeSingleTask.isNotBlank()
}

package xin.coren.yipharm.data

/**
 * Every field has a default, so AppSettings() gives the first-run state, and copy() changes single
 * fields. hasUnreadFeedbackReply is declared in the body, not the constructor, so equals,
 * hashCode, copy and toString ignore it; it is recomputed from the two timestamps on each read.
 * With both at 0 it is false; latest reply 2000 and last read 1000 gives true.
 */
data class AppSettings(
    val idCard: String = "",
    val password: String = "",
    val rememberPassword: Boolean = true,
    val userName: String = "",
    val lastLoginTime: String = "",
    val authToken: String = "",
    val selectedYear: String = "",
    val cachedYearsCsv: String = "",
    val playbackRate: Float = 6.0f,
    val muteVideo: Boolean = true,
    val examMaxRetries: Int = 3,
    val autoSubmitExam: Boolean = true,
    val hideWebPanel: Boolean = true,
    val keepAwakeOverlay: Boolean = false,

    // ── AI 题库配置 ──────────────────────────────────────────────
    val aiChannelMode: AiChannelMode = AiChannelMode.CLOUD,     // 默认云端渠道
    val aiPresetId: String = AiPreset.DEEPSEEK.id,               // 当前选中的预设提供商
    val aiBaseUrl: String = AiPreset.DEEPSEEK.baseUrl,
    val aiApiKey: String = "",
    val aiModel: String = AiPreset.DEEPSEEK.defaultModel,
    val aiFormat: AiApiFormat = AiApiFormat.OPENAI,
    val aiSearchMode: AiSearchMode = AiSearchMode.DEEPSEEK_OFFICIAL,
    /** 答题策略：答题时使用哪些渠道。 */
    val answerChannelMode: AnswerChannelMode = AnswerChannelMode.BANK_PLUS_AI,
    /** 云题库中转服务的根路径，客户端以它为前缀拼出各接口地址。 */
    val cloudBaseUrl: String = "https://api.cloudbank.example/studymate",
    /** 设备令牌，空字串表示尚未分配。 */
    val cloudDeviceToken: String = "",

    // ── 外观 ─────────────────────────────────────────────────────
    /** 主题外观，默认跟随系统。 */
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    /** 强调主题色，默认蓝色。 */
    val accentColor: AccentColor = AccentColor.BLUE,

    // ── 主平台 ───────────────────────────────────────────────────
    /** 用户选择的主平台。 */
    val platform: StudyPlatform = StudyPlatform.MAIN_ZHIYEYAOSHI,

    // ── 引导与开发者模式 ─────────────────────────────────────────
    /** 是否已完成引导。 */
    val onboardingCompleted: Boolean = false,
    /** 开发者模式开关。 */
    val developerModeEnabled: Boolean = false,
    /** 切换账号历史。 */
    val savedAccounts: List<SavedAccount> = emptyList(),

    // ── 反馈回复状态（毫秒时间戳） ───────────────────────────────
    /** 用户最近一次读过反馈回复的时间。 */
    val feedbackLastReadAtMs: Long = 0L,
    /** 最新一条反馈回复的时间。 */
    val feedbackLatestReplyAtMs: Long = 0L,
    /** 上次推送「新回复通知」时对应的回复时间。 */
    val feedbackNotifiedReplyAtMs: Long = 0L,
) {
    /** 派生字段：是否有用户尚未读过的回复。 */
    val hasUnreadFeedbackReply: Boolean
        get() = feedbackLatestReplyAtMs > feedbackLastReadAtMs
}

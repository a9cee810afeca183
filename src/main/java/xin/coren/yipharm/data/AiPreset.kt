/*
 * Vendor presets for the AI settings, each fixing an id, label, base URL, default model and
 * message format. fromId turns a stored id back into an entry.
 */
package xin.coren.yipharm.data

/** 预设厂商及其 Base URL、默认模型与报文格式。 */
enum class AiPreset(val id: String, val label: String, val baseUrl: String, val defaultModel: String, val format: AiApiFormat) {
    DEEPSEEK("deepseek", "DeepSeek", "https://api.deepseek.com", "deepseek-chat", AiApiFormat.OPENAI),
    OPENAI("openai", "OpenAI", "https://api.openai.com/v1", "gpt-4o-mini", AiApiFormat.OPENAI),
    GEMINI("gemini", "Gemini", "https://generativelanguage.googleapis.com/v1beta/openai", "gemini-2.5-flash", AiApiFormat.OPENAI),
    SILICONFLOW("siliconflow", "硅基流动", "https://api.siliconflow.cn/v1", "deepseek-ai/DeepSeek-V3", AiApiFormat.OPENAI),
    ARK("ark", "火山方舟", "https://ark.cn-beijing.volces.com/api/v3", "doubao-seed-1-6-250615", AiApiFormat.OPENAI),
    ANTHROPIC("anthropic", "Anthropic", "https://api.anthropic.com", "claude-sonnet-4-5", AiApiFormat.ANTHROPIC),
    CUSTOM("custom", "自定义", "", "", AiApiFormat.OPENAI),
    ;

    companion object {
        /**
         * An id that matches no entry, such as "foo", falls back to DEEPSEEK instead of throwing.
         */
        fun fromId(id: String): AiPreset = entries.firstOrNull { it.id == id } ?: DEEPSEEK
    }
}

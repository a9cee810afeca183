package xin.coren.yipharm.data

/** AI 接口使用的 API 报文格式。 */
enum class AiApiFormat(val label: String) {
    /**
     * Every preset except ANTHROPIC, including CUSTOM, uses this format.
     */
    OPENAI("OpenAI 兼容"),
    ANTHROPIC("Anthropic"),
}

/*
 * Answer sources (bank, AI or both), each with an id and label.
 */
package xin.coren.yipharm.data

enum class AnswerChannelMode(val id: String, val label: String) {
    BANK_PLUS_AI("bank_plus_ai", "题库 + AI"),
    AI_ONLY("ai_only", "仅 AI"),
    BANK_ONLY("bank_only", "仅题库"),
}

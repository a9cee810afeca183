/*
 * Immutable feedback entry with Long id, repliedAt and createdAt; no field has a default.
 */
package xin.coren.yipharm.network

data class FeedbackItem(
    val id: Long,
    val content: String,
    val diagnostics: String,
    val status: String,
    val adminReply: String,
    val repliedAt: Long,
    val createdAt: Long
)

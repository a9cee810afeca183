package xin.coren.yipharm.network

import xin.coren.yipharm.data.AiApiFormat

/**
 * Resolved AI configuration.
 * AI 调用使用的最终配置
 */
data class AiResolvedConfig(
    val baseUrl: String,
    val apiKey: String,
    val model: String,
    val format: AiApiFormat,
)

/*
 * Usage counters plus cost in li; every field has a default, so a no-argument instance holds zeros
 * and an empty month.
 */
package xin.coren.yipharm.network

data class CloudUsageSummary(
    val promptTokens: Int = 0,
    val completionTokens: Int = 0,
    val totalTokens: Int = 0,
    val searchCount: Int = 0,
    val costLi: Long = 0,
    val billingMonth: String = "",
    val requestCount: Int = 0
)

/*
 * Immutable status snapshot that nests a usage summary and pricing record beside the auth, billing
 * and credit-limit fields.
 */
package xin.coren.yipharm.network

data class CloudStatusInfo(
    val authState: String,
    val billingMode: String,
    val creditLimitLi: Long,
    val monthlyUsage: CloudUsageSummary,
    val pricing: CloudPricingInfo,
    val latestApplicationStatus: String = "NONE",
    val todayApplyCount: Int = 0
)

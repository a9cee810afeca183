package xin.coren.yipharm.network

/** 云端通道计价（厘 = 1/1000 元）；默认值与 AiRouter.parsePricingInfo 的回退值一致。 */
data class CloudPricingInfo(
    val deepseekModel: String = "deepseek-chat",
    val inputPriceLi: Long = 2000L,
    val outputPriceLi: Long = 8000L,
    val searchPricePerCallLi: Long = 5L,
    val isPeakNow: Boolean = true,
    val offpeakDiscountPercent: Int = 50,
)

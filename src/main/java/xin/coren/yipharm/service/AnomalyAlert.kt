package xin.coren.yipharm.service

/** An anomaly waiting for the global dialog; timestamp is the HH:mm:ss label it was raised at. */
data class AnomalyAlert(
    val id: Long,
    val kind: String,
    val title: String,
    val detail: String,
    val timestamp: String,
)

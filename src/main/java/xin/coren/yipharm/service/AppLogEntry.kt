package xin.coren.yipharm.service

/** One line of the run log; timestamp is the HH:mm:ss label it was written at. */
data class AppLogEntry(
    val timestamp: String,
    val level: LogLevel,
    val title: String,
    val detail: String,
)

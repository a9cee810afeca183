package xin.coren.yipharm.service

enum class LogLevel {
    INFO,
    SUCCESS,
    WARN,
    ALERT,
}

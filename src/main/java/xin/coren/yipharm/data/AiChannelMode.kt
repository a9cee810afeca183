package xin.coren.yipharm.data

/** AI 调用通道:云端通道,或自带 Key。 */
enum class AiChannelMode(val label: String) {
    CLOUD("云端通道"),
    BYOK("自带 Key"),
}

/*
 * Web search modes, each carrying the Chinese label shown to users.
 */
package xin.coren.yipharm.data

/** 联网搜索模式。 */
enum class AiSearchMode(val label: String) {
    DEEPSEEK_OFFICIAL("官方搜索"),
    LOCAL_FREE("本地免费"),
    OFF("关闭"),
}

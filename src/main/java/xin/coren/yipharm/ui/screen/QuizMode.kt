/*
 * Lists the three quiz modes, each carrying the label text it displays.
 */
package xin.coren.yipharm.ui.screen

internal enum class QuizMode(val label: String) {
    SEQUENTIAL("顺序刷题"),
    RANDOM("随机刷题"),
    MEMORIZE("背题模式")
}

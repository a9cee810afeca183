/*
 * Theme choices of follow system, light or dark, each with a display label.
 */
package xin.coren.yipharm.data

enum class ThemeMode(val label: String) {
    SYSTEM("跟随系统"),
    LIGHT("浅色"),
    DARK("深色"),
}

/*
 * Selectable accent colours, each paired with its Chinese display label.
 */
package xin.coren.yipharm.data

enum class AccentColor(val label: String) {
    BLUE("经典蓝"),
    TEAL("青瓷"),
    GREEN("翠绿"),
    ORANGE("暖橙"),
    PINK("樱粉"),
}

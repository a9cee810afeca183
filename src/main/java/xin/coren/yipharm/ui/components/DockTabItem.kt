package xin.coren.yipharm.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底部 Dock 的标签项：路由、标签文字与图标。
 */
internal data class DockTabItem(
    val route: String,
    val label: String,
    val icon: ImageVector,
    /** 底 dock 图标右上角是否显示红点 badge。 */
    val showRedDot: Boolean = false,
)

package xin.coren.yipharm.ui.theme

import androidx.compose.ui.graphics.Color

// iOS 风格颜色定义
data class IosColors(
    val isDark: Boolean,
    val primary: Color,
    val green: Color,
    val orange: Color,
    val red: Color,

    // 系统背景色系
    val background: Color,          // 应用主背景
    val card: Color,                // 卡片背景 (system background)
    val secondaryCard: Color,       // 次级卡片背景 (secondary system background)
    val tertiaryFill: Color,        // 填充色 (tertiary system fill)
    val separator: Color,           // 分隔线

    // 标签色系
    val label: Color,               // 标签文字
    val secondaryLabel: Color,      // 次要标签文字
    val tabBar: Color,              // TabBar 背景
)

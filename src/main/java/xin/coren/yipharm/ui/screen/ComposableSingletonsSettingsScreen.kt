/*
 * Provides six fixed text labels as RowScope content; all but the first set an explicit font size.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Uses the theme's default text size, unlike the other labels here.
 */
@Composable
internal fun RowScope.LaterLabel() {
    Text("稍后")
}

@Composable
internal fun RowScope.RefreshStatusLabel() {
    Text("刷新状态", fontSize = 12.sp)
}

@Composable
internal fun RowScope.BindDeviceLabel() {
    Text("绑定本机", fontSize = 12.sp)
}

@Composable
internal fun RowScope.RequestActivationLabel() {
    Text("申请开通", fontSize = 12.sp)
}

/**
 * The two 13.sp labels are a step larger than the 12.sp labels above.
 */
@Composable
internal fun RowScope.FetchModelsLabel() {
    Text("拉取模型", fontSize = 13.sp)
}

@Composable
internal fun RowScope.TestConnectionLabel() {
    Text("测试连接", fontSize = 13.sp)
}

/*
 * Supplies fixed Compose content for the onboarding flow: two ColumnScope extensions each emit a
 * stack of OnboardingFeatureRow calls, each with an icon, a title and a description, and a
 * RowScope extension emits the previous-step label. The receivers mean each can only be called
 * inside a Column or Row, so the caller decides the surrounding layout and spacing. None takes
 * parameters or holds state, so every composition renders the same content.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FactCheck
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Layers
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.School
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Contents of the grouped cards and the back-button label used by [OnboardingScreen].
 */
@Composable
internal fun ColumnScope.OnboardingFeaturesCardOne() {
    // Rows appear in call order in the caller's Column; every row except the last passes true as
    // the fourth argument.
    OnboardingFeatureRow(
        Icons.Rounded.RocketLaunch,
        "一键全能托管",
        "自动完成专业视频、公需视频、公需文章与考试",
        true
    )
    OnboardingFeatureRow(
        Icons.Rounded.Layers,
        "后台持久保活",
        "支持息屏或切至其他应用后持续推进学习进度",
        true
    )
    OnboardingFeatureRow(
        Icons.Rounded.AutoAwesome,
        "题库 + AI 答题",
        "本地题库优先匹配，未命中再调用 AI 与纠错重试",
        true
    )
    // The last row leaves the fourth argument at its default.
    OnboardingFeatureRow(
        Icons.AutoMirrored.Rounded.FactCheck,
        "学时学分导出",
        "一键查询各年度学分，支持批量下载 PDF 证明"
    )
}

@Composable
internal fun ColumnScope.OnboardingFeaturesCardTwo() {
    // Descriptions are hard-coded strings; the button and tab names quoted in them are plain text,
    // not links to other resources.
    OnboardingFeatureRow(
        Icons.Rounded.PlayCircle,
        "全能托管 vs 专项任务",
        "首页点击「一键全自动刷课」将按 5 个阶段依次完成；也可单独启动某一项专项任务（二者互斥）。",
        true
    )
    OnboardingFeatureRow(
        Icons.Rounded.School,
        "随时查看学习实况",
        "底部切换到「学习」Tab 可查看 16:9 桌面视口，切回首页或退回桌面仍会在后台继续运行。",
        true
    )
    // The last row leaves the fourth argument at its default.
    OnboardingFeatureRow(
        Icons.Rounded.CheckCircle,
        "题库沉淀与学分下载",
        "在「题库」Tab 支持 JSON 导入/导出本地题库；在首页「学时学分查询」可批量下载 PDF 证明。"
    )
}

@Composable
internal fun RowScope.PreviousStepLabel() {
    Text("上一步")
}

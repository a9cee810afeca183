package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import xin.coren.yipharm.ui.components.IosRowItem

/**
 * Holds composable lambdas as single shared instances, created once instead of on every call.
 */
internal object ComposableSingletons {

  internal object StudyYearScreen {

    // Card content shown when there are no study years to choose from.
    internal val noStudyYearsContent: @Composable ColumnScope.() -> Unit = {
      IosRowItem("暂无可选学习年度", "请确认已登录并在官网完成年度报名")
    }

  }
}

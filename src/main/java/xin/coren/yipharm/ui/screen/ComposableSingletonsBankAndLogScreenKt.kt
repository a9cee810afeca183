/*
 * Holds fixed composable content for a question-bank and log screen: labels, warning text, toolbar
 * button bodies and list spacers. Each value is a lambda built once when the object is first used,
 * so every recomposition receives the same instance. Lambdas with a RowScope receiver can only run
 * inside a row, such as a button body. Lambdas with no receiver fit any plain content slot.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Compose 单例持有体，缓存无捕获的可组合 lambda 以避免重复分配。 */
internal object ComposableSingletonsBankAndLogScreenKt {

    val searchKeywordLabel: @Composable () -> Unit = { Text("搜索题库关键词") }

    /**
     * Icon, 4dp gap and label sit side by side. softWrap false with maxLines 1 keeps the label on
     * one line when the row is narrow. The icon has no content description, so the label text
     * carries the meaning.
     */
    val importButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.FileDownload, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("导入", fontSize = 13.sp, softWrap = false, maxLines = 1)
    }

    val exportButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.FileUpload, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("导出", fontSize = 13.sp, softWrap = false, maxLines = 1)
    }

    val clearButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("清空", fontSize = 13.sp, softWrap = false, maxLines = 1)
    }

    /**
     * A 16dp vertical gap with a LazyItemScope receiver, so it can be passed directly as a lazy
     * list item body.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }

    val closeLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

    val copyQuestionLabel: @Composable RowScope.() -> Unit = { Text("复制题目") }

    /**
     * Draws the same gap as spacerItem but is a separate instance.
     */
    val spacerItemTwo: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }

    /**
     * Takes no receiver, unlike the button labels, so it can go into slots that take plain
     * composable content.
     */
    val clearLocalBankLabel: @Composable () -> Unit = { Text("清空本地题库") }

    val clearWarningText: @Composable () -> Unit = { Text("将清除全部已沉淀与导入的本地题目，此操作不可撤销。") }

    val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
}

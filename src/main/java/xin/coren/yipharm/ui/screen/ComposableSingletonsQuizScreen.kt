/*
 * Provides the previous-question label as RowScope content for a button.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PreviousQuestionLabel() {
    Text("上一题")
}

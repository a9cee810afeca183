/*
 * Draws one numbered cell of the answer-sheet grid. It reads the shared current index and the
 * per-question answer records, and on click it writes the current index and the sheet's
 * visibility. Both are Compose snapshot state, so reading them here makes the cell recompose when
 * the current question or this question's record changes.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.coren.yipharm.data.BankQuestionItem

/**
 * Stable grid cell for the answer sheet.
 *
 * Shows the question number, colored by the current position and the answer
 * state; clicking it jumps to that question and closes the answer sheet.
 */
internal class QuizGridItem(
    private val items: List<BankQuestionItem>,
    private val records: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, QuizAnswerRecord>,
    private val iosColors: xin.coren.yipharm.ui.theme.IosColors,
    private val currentIndex: MutableIntState,
    private val showAnswerSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Null when the question has no record yet; the null-safe checks below then fall through
        // to the neutral fill.
        val record = records[index]
        // The current question takes priority over answer state: a selected cell shows primary
        // even if it was answered correctly. A record that exists but is not submitted gets
        // tertiaryFill, just like a missing one.
        val bgColor = when {
            index == currentIndex.intValue -> iosColors.primary
            record?.submitted == true && record.isCorrect -> iosColors.green
            record?.submitted == true && !record.isCorrect -> iosColors.red
            else -> iosColors.tertiaryFill
        }
        // White text goes on every colored background (current, correct or wrong); only the
        // neutral fill uses the label color.
        val textColor = when {
            index == currentIndex.intValue -> Color.White
            record?.submitted == true -> Color.White
            else -> iosColors.label
        }
        // Remembered per index, so the click handler keeps the same identity across recompositions
        // instead of being rebuilt on every pass.
        val onClick = remember(index) {
            object : () -> Unit {
                override fun invoke() {
                    // Move to the tapped question first, then hide the sheet so the chosen
                    // question is shown when it closes.
                    currentIndex.intValue = index
                    showAnswerSheet.value = false
                }
            }
        }
        val boxModifier = Modifier
            .height(40.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(bgColor)
            .clickable(onClick = onClick)
        Box(
            modifier = boxModifier,
            contentAlignment = Alignment.Center,
        ) {
            // Numbers are 1-based for display: index 0 shows "1".
            Text(
                "${index + 1}",
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

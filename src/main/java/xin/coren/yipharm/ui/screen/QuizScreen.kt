package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.QuestionBankManager
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.components.IosNavigationBar
import xin.coren.yipharm.ui.components.IosPrimaryButton
import xin.coren.yipharm.ui.components.IosSegmentedControl
import xin.coren.yipharm.ui.theme.LocalIosColors

@Composable
fun QuizScreen(
    app: YiPharmApp,
    onBack: () -> Unit,
    onError: (String) -> Unit,
) {
    val colors = LocalIosColors.current
    val allItems = remember { QuestionBankManager.loadQuizItems(app.gmStorage) }
    var mode by remember { mutableStateOf(QuizMode.SEQUENTIAL) }
    // A mode change starts over; random mode shuffles once, so every question comes up once.
    val quizItems = remember(mode) { if (mode == QuizMode.RANDOM) allItems.shuffled() else allItems }
    val records = remember(mode) { mutableStateMapOf<Int, QuizAnswerRecord>() }
    val currentIndex = remember(mode) { mutableIntStateOf(0) }
    val showAnswerSheet = remember { mutableStateOf(false) }
    val index = currentIndex.intValue

    Column(modifier = Modifier.fillMaxSize().background(colors.background)) {
        IosNavigationBar(title = "刷题练习", onBack = onBack, actions = {
            if (quizItems.isNotEmpty()) {
                TextButton(onClick = { showAnswerSheet.value = !showAnswerSheet.value }) { Text("答题卡") }
            }
        })
        if (quizItems.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("暂无已确认答案的题目可供刷题", color = colors.secondaryLabel, fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                IosPrimaryButton(text = "返回题库", onClick = onBack)
            }
        } else {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Segment indexes follow QuizMode's declaration order.
                IosSegmentedControl(QuizMode.entries.map { it.label }, mode.ordinal, { mode = QuizMode.entries[it] })
                Text(
                    "第 ${index + 1}/${quizItems.size} 题 · 已答 ${records.values.count { it.submitted }} · 正确 ${records.values.count { it.isCorrect }}",
                    color = colors.secondaryLabel,
                    fontSize = 12.sp,
                )
            }
            if (showAnswerSheet.value) {
                val gridItem = QuizGridItem(quizItems, records, colors, currentIndex, showAnswerSheet)
                LazyVerticalGrid(
                    columns = GridCells.Fixed(6),
                    modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(
                        count = quizItems.size,
                        key = QuizItemKey({ i, _ -> i }, quizItems),
                        span = QuizItemSpan({ _, _, _ -> GridItemSpan(1) }, quizItems),
                        contentType = QuizItemContentType(quizItems),
                    ) { gridItem(this, it) }
                }
            } else {
                val item = quizItems[index]
                val record = records[index]
                val multiple = item.type == "multiple"
                // Memorise mode shows the answer at once; the other modes after a check.
                val reveal = mode == QuizMode.MEMORIZE || record?.submitted == true
                val page = listOf(item)
                LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp)) {
                    items(page.size, key = ItemKeyFunction({ it.title }, page), contentType = ItemContentTypeFunction(NullItemContentType, page)) {
                        IosGroupedCard {
                            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Text(if (multiple) "多选题" else "单选题", color = colors.primary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                                Text(item.title, color = colors.label, fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium)
                                item.options.forEach { (label, text) ->
                                    val chosen = record?.selected.orEmpty().contains(label)
                                    val tint = when {
                                        reveal && item.answer.contains(label) -> colors.green
                                        reveal && chosen -> colors.red
                                        chosen -> colors.primary
                                        else -> null
                                    }
                                    Text(
                                        "$label. $text",
                                        color = tint ?: colors.label,
                                        fontSize = 15.sp,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(10.dp))
                                            .background(tint?.copy(alpha = 0.14f) ?: colors.tertiaryFill)
                                            .clickable(enabled = !reveal) {
                                                // Single choice replaces the pick; multiple toggles the label, kept sorted.
                                                val old = record?.selected.orEmpty()
                                                val picked = when {
                                                    !multiple -> label
                                                    chosen -> old.replace(label, "")
                                                    else -> (old + label).toList().sorted().joinToString("")
                                                }
                                                records[index] = QuizAnswerRecord(picked, false, false)
                                            }
                                            .padding(12.dp),
                                    )
                                }
                                if (record?.submitted == true) {
                                    Text(if (record.isCorrect) "回答正确" else "回答错误", color = if (record.isCorrect) colors.green else colors.red, fontWeight = FontWeight.SemiBold)
                                }
                                if (reveal) {
                                    Text("正确答案：${item.answer}", color = colors.green, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedButton(onClick = { currentIndex.intValue = index - 1 }, enabled = index > 0, modifier = Modifier.weight(1f)) {
                        PreviousQuestionLabel()
                    }
                    if (!reveal) {
                        Button(onClick = {
                            val selected = record?.selected.orEmpty()
                            if (selected.isEmpty()) onError("请先选择答案")
                            else records[index] = QuizAnswerRecord(selected, true, selected.toSet() == item.answer.toSet())
                        }, modifier = Modifier.weight(1f)) { Text("提交") }
                    }
                    OutlinedButton(onClick = { currentIndex.intValue = index + 1 }, enabled = index < quizItems.lastIndex, modifier = Modifier.weight(1f)) {
                        Text("下一题")
                    }
                }
            }
        }
    }
}

/*
 * A Compose screen that lists the study years known to the study engine, marks the year saved in
 * settings, and lets the user reload the list or switch to another year. It reads three collected
 * flows (settings, available years, the year being switched to) plus a local refreshing flag.
 * Refresh and switch requests go back to the engine, and their outcomes reach the user through
 * onShowMessage. While switchingYear is non-null, back navigation, refresh and row taps are all
 * held off and a progress card is shown. A successful switch reports the new year and then calls
 * onBack.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.components.IosNavigationBar
import xin.coren.yipharm.ui.components.IosRowItem
import xin.coren.yipharm.ui.theme.LocalIosColors

@Composable
fun StudyYearScreen(
    app: YiPharmApp,
    onBack: () -> Unit,
    onShowMessage: (String) -> Unit
) {
    val colors = LocalIosColors.current
    val scope = rememberCoroutineScope()

    // Only selectedYear is used here; each listed year is compared with it to decide the tint and
    // the checkmark.
    val settings by app.preferences.settingsState.collectAsState()
    val years by app.studyEngine.availableYears.collectAsState()
    // Null means no switch is running; a non-null value is the target year, shown in the progress
    // card and used to gate every action on this screen.
    val switchingYear by app.studyEngine.switchingYear.collectAsState()
    // This flag is local to the screen, so it only covers refreshes started here, not any the
    // engine runs on its own.
    var isRefreshing by remember { mutableStateOf(false) }

    // 年度列表为空时首次拉取
    LaunchedEffect(Unit) {
        // The effect runs once on entering composition, and the check reads years at that moment,
        // so an already loaded list is not fetched again.
        if (years.isEmpty()) {
            isRefreshing = true
            // When the failure carries no message, the fixed fallback text is shown instead.
            app.studyEngine.refreshStudyYears().onFailure { e ->
                onShowMessage(e.message ?: "获取学习年度失败")
            }
            // The flag is cleared after the call returns, whether it succeeded or failed, because
            // onFailure only reports and does not rethrow.
            isRefreshing = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(colors.background)
    ) {
        // onBack is passed as null while a switch is running, so the bar gets no back action until
        // the switch ends.
        IosNavigationBar(
            title = "选择学习年度",
            onBack = if (switchingYear == null) onBack else null,
            actions = {
                IconButton(
                    onClick = {
                        scope.launch {
                            // The button is enabled only when no switch or refresh is running, so
                            // taps cannot start overlapping refreshes; the first-load effect also
                            // sets this flag and disables the button.
                            isRefreshing = true
                            app.studyEngine.refreshStudyYears().onFailure { e ->
                                onShowMessage(e.message ?: "刷新年度失败")
                            }
                            isRefreshing = false
                        }
                    },
                    enabled = switchingYear == null && !isRefreshing
                ) {
                    Icon(Icons.Rounded.Refresh, contentDescription = "刷新", tint = colors.primary)
                }
            }
        )

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 切换进度指示器
            if (switchingYear != null) {
                // The card sits above the year list, and the list keeps rendering below it during
                // the switch.
                IosGroupedCard {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.5.dp)
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            text = "正在切换学习年度至 ${switchingYear}...",
                            color = colors.label,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // The spinner replaces the list only when there is nothing to show; refreshing with
            // years already loaded leaves the list visible.
            if (isRefreshing && years.isEmpty()) {
                Box(modifier = Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (years.isEmpty()) {
                // Reached when no refresh is running and the list is still empty, for example
                // after the first fetch has failed.
                IosGroupedCard(content = ComposableSingletons.StudyYearScreen.noStudyYearsContent)
            } else {
                IosGroupedCard(header = "已报名学习年度") {
                    // With three years, showDivider is true for indexes 0 and 1 and false for
                    // index 2, so no divider follows the last row.
                    years.forEachIndexed { index, year ->
                        val isSelected = year == settings.selectedYear
                        IosRowItem(
                            title = "$year 年度",
                            icon = Icons.Rounded.CalendarMonth,
                            iconTint = if (isSelected) colors.primary else colors.secondaryLabel,
                            showDivider = index < years.lastIndex,
                            trailing = if (isSelected) {
                                {
                                    Icon(
                                        imageVector = Icons.Rounded.Check,
                                        contentDescription = null,
                                        modifier = Modifier.size(20.dp),
                                        tint = colors.primary
                                    )
                                }
                            } else null,
                            onClick = {
                                if (switchingYear == null) {
                                    // The guard is checked again at tap time, so taps during a
                                    // switch are ignored. Tapping the year that is already
                                    // selected still calls switchStudyYear. On error, the engine's
                                    // message string is shown and the screen stays open.
                                    app.studyEngine.switchStudyYear(
                                        year = year,
                                        onSuccess = {
                                            onShowMessage("已切换学习年度至 $year")
                                            onBack()
                                        },
                                        onError = { err -> onShowMessage(err) }
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

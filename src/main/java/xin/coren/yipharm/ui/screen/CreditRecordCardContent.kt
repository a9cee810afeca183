/*
 * Draws one credit-record card in Compose: a header with the year and a credit badge, a one-line
 * summary of platform and training type, and, outside multi-select mode, three action pills for
 * course details, print and download. CreditRecordCardContent holds every value the card needs and
 * is called like a composable with the caller's ColumnScope. Each pill passes its tap to an action
 * object that is built again only when that object's remember keys change. The shared
 * isMultiSelect state decides whether the row shows a selection icon or the action pills.
 */
package xin.coren.yipharm.ui.screen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ListAlt
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.network.CreditCourseDetail
import xin.coren.yipharm.network.CreditRecord
import xin.coren.yipharm.ui.components.IosBadge
import xin.coren.yipharm.ui.theme.IosColors

/**
 * Holds the inputs for one card and draws them when invoked. isMultiSelect is read during
 * composition, so toggling it recomposes the card. detailTitle and detailList are handed to the
 * course-details action.
 */
internal class CreditRecordCardContent(
    private val isSelected: Boolean,
    private val iosColors: IosColors,
    private val isMultiSelect: MutableState<Boolean>,
    private val rec: CreditRecord,
    private val scope: CoroutineScope,
    private val app: YiPharmApp,
    private val isPublic: Boolean,
    private val onShowMessage: (String) -> Unit,
    private val isStudying: Boolean,
    private val onOpenWebUrl: (String) -> Unit,
    private val context: Context,
    private val detailTitle: MutableState<String?>,
    private val detailList: MutableState<List<CreditCourseDetail>?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The selection icon appears only in multi-select mode. isSelected picks a filled
            // check in the primary colour or an empty circle in secondaryLabel.
            if (isMultiSelect.value) {
                Icon(
                    if (isSelected) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (isSelected) iosColors.primary else iosColors.secondaryLabel,
                )
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the text column whatever width is left after the optional 24dp icon
            // and 12dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // SpaceBetween keeps the year on the left and the credit badge on the right.
                    Text(
                        text = "${rec.year} 年度",
                        color = iosColors.label,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    IosBadge("${rec.credit} 学分", iosColors.green)
                }
                Spacer(Modifier.height(6.dp))
                // ifBlank also catches whitespace-only platforms. For example, platform "  " and
                // trainType "X" render as "培训平台：未知 · X". The line is capped at one line and ends
                // in an ellipsis if it is too long.
                Text(
                    text = "培训平台：" + rec.platform.ifBlank { "未知" } + " · " + rec.trainType,
                    color = iosColors.secondaryLabel,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The action pills are not composed while multi-selecting, so a tap in that mode
                // cannot start load, print or download.
                if (!isMultiSelect.value) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each pill has weight 1f, so the three split the row equally after the
                        // two 8dp gaps.
                        CreditActionPill(
                            "课程",
                            Icons.AutoMirrored.Rounded.ListAlt,
                            iosColors.primary,
                            Modifier.weight(1f),
                            remember(scope, app, rec, isPublic, onShowMessage) {
                                LoadCreditDetailsAction(scope, app, rec, isPublic, detailTitle, detailList, onShowMessage)
                            },
                        )
                        // While isStudying is true, print is tinted secondaryLabel to look
                        // inactive, but the tap still reaches OpenCreditPrintAction, which receives
                        // isStudying.
                        CreditActionPill(
                            "打印",
                            Icons.Rounded.Print,
                            if (isStudying) iosColors.secondaryLabel else iosColors.label,
                            Modifier.weight(1f),
                            remember(isStudying, onShowMessage, rec, isPublic, onOpenWebUrl) {
                                OpenCreditPrintAction(isStudying, onShowMessage, rec, isPublic, onOpenWebUrl)
                            },
                        )
                        CreditActionPill(
                            "下载",
                            Icons.Rounded.Download,
                            iosColors.green,
                            Modifier.weight(1f),
                            remember(rec, onShowMessage, scope, isPublic, app, context) {
                                // The download action receives the Android context along with the
                                // scope and app.
                                DownloadCreditPdfAction(rec, onShowMessage, scope, isPublic, app, context)
                            },
                        )
                    }
                }
            }
        }
    }
}

/** One action pill of the card: icon and label in the tint on a light tint background. */
@Composable
private fun CreditActionPill(text: String, icon: ImageVector, tint: Color, modifier: Modifier, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the 12%-alpha tint and the press ripple
    // stay inside the rounded 10dp shape. padding comes after clickable, so the vertical padding
    // is part of the tap target.
    Row(
        modifier.clip(RoundedCornerShape(10.dp)).background(tint.copy(alpha = 0.12f)).clickable(onClick = onClick).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon, spacer and label all share the tint, so a dimmed tint such as print's
        // secondaryLabel dims the whole pill together.
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
        Spacer(Modifier.width(4.dp))
        Text(text, color = tint, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

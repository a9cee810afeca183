package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import xin.coren.yipharm.network.FeedbackItem
import xin.coren.yipharm.ui.theme.IosColors

/** 一条反馈卡片的正文：用户留言、作者回复（有则显示，highlightReply 时高亮）、时间（0 表示无）。 */
@Composable
internal fun FeedbackDetailContent(fb: FeedbackItem, iosColors: IosColors, timeFmt: SimpleDateFormat, highlightReply: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(fb.content, color = iosColors.label, fontSize = 13.sp, lineHeight = 18.sp)
        if (fb.adminReply.isNotBlank()) {
            Text(
                "作者回复：${fb.adminReply}",
                color = if (highlightReply) iosColors.green else iosColors.secondaryLabel,
                fontSize = 13.sp,
                lineHeight = 17.sp,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                    .background(if (highlightReply) iosColors.green.copy(alpha = 0.10f) else iosColors.background)
                    .padding(8.dp)
            )
        }
        val times = listOfNotNull(
            fb.createdAt.takeIf { it > 0 }?.let { "提交 " + timeFmt.format(Date(it)) },
            fb.repliedAt.takeIf { it > 0 }?.let { "回复 " + timeFmt.format(Date(it)) },
        )
        if (times.isNotEmpty()) {
            Text(times.joinToString("  "), color = iosColors.secondaryLabel, fontSize = 10.sp, textAlign = TextAlign.End, modifier = Modifier.fillMaxWidth())
        }
    }
}

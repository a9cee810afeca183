/*
 * Looks up the feedback at the list index and checks whether it has a reply. It then passes the
 * item, the shared colors and the time format to FeedbackDetailContent inside a grouped card.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.text.SimpleDateFormat
import xin.coren.yipharm.network.FeedbackItem
import xin.coren.yipharm.ui.components.IosGroupedCard
import xin.coren.yipharm.ui.theme.IosColors

/**
 * Renders one feedback entry as an iOS-style grouped card.
 */
class FeedbackItemContent(
    private val items: List<FeedbackItem>,
    private val iosColors: IosColors,
    private val timeFmt: SimpleDateFormat,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Either signal alone is enough. Status exactly "REPLIED" with an empty reply, or any
        // other status with non-whitespace reply text, both turn the highlight on.
        val hasReply = item.status == "REPLIED" || item.adminReply.isNotBlank()

        IosGroupedCard {
            FeedbackDetailContent(
                fb = item,
                iosColors = iosColors,
                timeFmt = timeFmt,
                highlightReply = hasReply,
            )
        }
    }
}

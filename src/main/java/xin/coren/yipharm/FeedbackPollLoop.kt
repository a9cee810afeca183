/*
 * Polls the feedback list every five minutes until its coroutine is cancelled. It compares the
 * newest reply time with two stored timestamps, raises both, and sends a notification with the
 * reply text when that reply is newer than the last one notified.
 */
package xin.coren.yipharm

import kotlinx.coroutines.delay
import xin.coren.yipharm.network.FeedbackClient
import xin.coren.yipharm.service.NotificationHelper

/** 反馈轮询：5 分钟检测一次，有新回复发通知并记录。 */
internal suspend fun feedbackPollLoop(app: YiPharmApp, activity: MainActivity) {
    while (true) {
        val settings = app.preferences.current()
        val result = FeedbackClient.fetchFeedbackList(activity, app, settings.cloudBaseUrl)
        result.onSuccess { (items, latestReplyAtMs) ->
            if (latestReplyAtMs > 0) {
                val latestReplyItem = items.firstOrNull { it.repliedAt == latestReplyAtMs }
                // True when the reply is newer than the last one notified; for example, a stored
                // 1000 and a latest 2000 gives true.
                val needRecord = latestReplyAtMs > settings.feedbackNotifiedReplyAtMs
                // Also true when only the latest-seen field lags, and maxOf keeps either field
                // from moving backwards.
                val needNotify = latestReplyAtMs > settings.feedbackLatestReplyAtMs || needRecord
                if (needNotify) {
                    app.preferences.update {
                        it.copy(
                            feedbackLatestReplyAtMs = maxOf(it.feedbackLatestReplyAtMs, latestReplyAtMs),
                            feedbackNotifiedReplyAtMs = maxOf(it.feedbackNotifiedReplyAtMs, latestReplyAtMs)
                        )
                    }
                }
                // Skipped if no item has exactly the latest reply time, although the timestamps
                // above have already been raised.
                if (needRecord && latestReplyItem != null) {
                    val replyText = latestReplyItem.adminReply
                    NotificationHelper.sendAlert(
                        activity,
                        "易药师 · 反馈有新回复",
                        if (replyText.isBlank()) "开发者已回复您的反馈，请前往「设置 -> 问题反馈与回复」查看。" else replyText
                    )
                }
            }
        }
        // A failed fetch changes nothing and waits for the next round.
        delay(5 * 60_000L)
    }
}

/** MainActivity 启动后的常驻任务：开始反馈回复轮询（随界面组合取消）。 */
internal suspend fun runStartupTasks(app: YiPharmApp, activity: MainActivity) = feedbackPollLoop(app, activity)

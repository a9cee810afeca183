package xin.coren.yipharm.service

import android.annotation.SuppressLint
import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import xin.coren.yipharm.R

/** Notifications on the app's one channel: alerts and the study service's ongoing notice. */
object NotificationHelper {
    private const val CHANNEL_ID = "yipharm_study"
    private var nextId = 100

    private fun builder(context: Context, title: String, text: String): NotificationCompat.Builder {
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("易药师学习提醒")
                .build()
        )
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_yipharm)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
    }

    fun ongoing(context: Context): Notification =
        builder(context, "易药师正在后台学习", "自动学习进行中，请勿关闭本通知")
            .setOngoing(true)
            .setSilent(true)
            .build()

    @SuppressLint("MissingPermission")
    fun sendAlert(context: Context, title: String, text: String) {
        NotificationManagerCompat.from(context).notify(nextId++, builder(context, title, text).setAutoCancel(true).build())
    }
}

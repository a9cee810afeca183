package xin.coren.yipharm.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import xin.coren.yipharm.YiPharmApp

/**
 * Foreground service that keeps the study engine alive in the background. With the overlay
 * permission it also holds a tiny overlay window that the engine's WebView can move into.
 */
class StudySessionService : Service() {
    private var overlayView: FrameLayout? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, NotificationHelper.ongoing(this))
        val engine = (application as YiPharmApp).studyEngine
        engine.setForegroundServiceRunning(true)
        if (overlayView == null && Settings.canDrawOverlays(this)) {
            val host = FrameLayout(this)
            (getSystemService(WINDOW_SERVICE) as WindowManager).addView(
                host,
                WindowManager.LayoutParams(
                    1,
                    1,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT,
                ),
            )
            overlayView = host
            engine.setOverlayHost(host)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        val engine = (application as YiPharmApp).studyEngine
        overlayView?.let {
            engine.setOverlayHost(null)
            engine.restoreWebViewToActiveHost()
            (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it)
        }
        overlayView = null
        engine.setForegroundServiceRunning(false)
        super.onDestroy()
    }

    companion object {
        private const val NOTIFICATION_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, StudySessionService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, StudySessionService::class.java))
        }
    }
}

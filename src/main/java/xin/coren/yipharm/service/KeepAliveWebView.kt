package xin.coren.yipharm.service

import android.content.Context
import android.view.View
import android.webkit.WebView

/** The engine's WebView; while kept alive it stays "visible" to the page, so timers and media keep running in the background. */
class KeepAliveWebView(context: Context) : WebView(context) {
    @Volatile
    private var keepAlive = false

    fun setKeepAliveInBackground(on: Boolean) {
        keepAlive = on
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(if (keepAlive) View.VISIBLE else visibility)
    }
}

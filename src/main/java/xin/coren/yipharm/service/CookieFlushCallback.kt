/*
 * Bridges a WebView cookie callback into a coroutine: when the callback fires, cookies are flushed
 * to persistent storage and the suspended caller resumes.
 */
package xin.coren.yipharm.service

import android.webkit.CookieManager
import android.webkit.ValueCallback

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

/** Flushes cookies and resumes the waiting continuation. */
class CookieFlushCallback(private val cont: CancellableContinuation<Unit>) : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
        CookieManager.getInstance().flush()
        if (cont.isActive) cont.resume(Unit)
    }
}

package xin.coren.yipharm.service

import android.webkit.ValueCallback
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class PanelMountedCallback(
    private val cont: CancellableContinuation<Boolean>
) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        if (cont.isActive) {
            cont.resume(value == "true")
        }
    }
}

/*
 * When the effect is disposed, asks the study engine to park its web view in the background host.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import xin.coren.yipharm.YiPharmApp

internal class StudyWebViewDisposable(
    private val app: YiPharmApp,
) : DisposableEffectResult {
    override fun dispose() {
        app.studyEngine.parkWebViewInBackgroundHost(true)
    }
}

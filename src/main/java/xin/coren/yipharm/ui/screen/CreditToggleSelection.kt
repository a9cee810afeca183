/*
 * Click handler that plays a text-handle haptic, then toggles one key in a shared selected-key
 * set.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class CreditToggleSelection(private val haptic: HapticFeedback, private val isSelected: Boolean, private val key: String, private val selectedKeys: MutableState<Set<String>>) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        // The add-or-remove choice uses the isSelected flag captured at construction, not current
        // membership, and assigns a new Set.
        selectedKeys.value = if (isSelected) selectedKeys.value - key else selectedKeys.value + key
    }

}

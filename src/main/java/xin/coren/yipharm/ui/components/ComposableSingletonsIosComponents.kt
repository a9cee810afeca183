/*
 * Holds two shared no-op RowScope composable lambdas, each a single instance reusable wherever an
 * empty action slot is needed.
 */
package xin.coren.yipharm.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsIosComponents {
    internal val emptyNavigationBarActions: @Composable RowScope.() -> Unit = {}

    internal val emptyLargeTitleHeaderActions: @Composable RowScope.() -> Unit = {}
}

/*
 * Holds one prebuilt composable: a 16dp vertical spacer that can be passed directly as a lazy list
 * item body, so every composition reuses the same instance.
 */
package xin.coren.yipharm.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Compose 单例持有体，缓存无捕获的可组合 lambda 以避免重复分配。 */
internal object ComposableSingletonsCreditScreenKt {

    val creditSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
}

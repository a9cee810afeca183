/*
 * Saves the theme mode at index idx of ThemeMode.entries; idx must lie within entries.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.ThemeMode

internal suspend fun applyThemeMode(app: YiPharmApp, idx: Int) {
    app.preferences.update { it.copy(themeMode = ThemeMode.entries[idx]) }
}

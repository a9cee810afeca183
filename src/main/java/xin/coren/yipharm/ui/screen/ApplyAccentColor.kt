/*
 * Saves the chosen accent color into app preferences, leaving other preference fields unchanged.
 */
package xin.coren.yipharm.ui.screen

import xin.coren.yipharm.YiPharmApp
import xin.coren.yipharm.data.AccentColor

internal suspend fun applyAccentColor(app: YiPharmApp, accentColor: AccentColor) {
    app.preferences.update { it.copy(accentColor = accentColor) }
}

/*
 * YiPharmTheme turns a ThemeMode into a dark-or-light flag and an AccentColor into a primary
 * color, then builds a full IosColors palette from them. A side effect makes the system status-bar
 * and navigation-bar icons match that flag. A few palette fields are copied into a Material 3
 * color scheme, so Material components and code that reads LocalIosColors see the same colors. The
 * palette must be built before the color scheme because the scheme reads its fields.
 */
package xin.coren.yipharm.ui.theme

import android.app.Activity
import android.content.ContextWrapper

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

import xin.coren.yipharm.data.AccentColor
import xin.coren.yipharm.data.ThemeMode

/**
 * Fallback used when LocalIosColors is read outside YiPharmTheme: the light palette with a fixed
 * blue primary, the same values as the light branch when the accent is BLUE.
 */
val LocalIosColors = staticCompositionLocalOf<IosColors> { IosColors(isDark = false, primary = Color(0xFF007AFF), green = Color(0xFF34C759), orange = Color(0xFFFF9500), red = Color(0xFFFF3B30), background = Color(0xFFF2F2F7), card = Color.White, secondaryCard = Color(0xFFE5E5EA), tertiaryFill = Color(0x1F767680), separator = Color(0xFFD1D1D6), label = Color.Black, secondaryLabel = Color(0xFF8E8E93), tabBar = Color(0xF2FFFFFF)) }

/**
 * Only these seven styles are set; every other Typography slot keeps the Material 3 default.
 */
private val IosTypography = Typography(
    headlineLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 30.sp, letterSpacing = (-0.5).sp),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 20.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 17.sp),
    bodyLarge = TextStyle(fontWeight = FontWeight.Normal, fontSize = 16.sp),
    bodyMedium = TextStyle(fontWeight = FontWeight.Normal, fontSize = 14.sp),
    bodySmall = TextStyle(fontWeight = FontWeight.Normal, fontSize = 12.sp),
    labelMedium = TextStyle(fontWeight = FontWeight.Medium, fontSize = 12.sp),
)

// 圆角规范
private val IosShapes = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(18.dp),
)

// ────────────────────── 强调色映射函数 ──────────────────────

internal fun AccentColor.toColor(isDark: Boolean): Color = when (this) {
    // Each accent has a dark and a light variant; for example, BLUE with isDark true gives
    // 0xFF0A84FF. Because this when is an expression, every AccentColor constant needs a branch
    // here.
    AccentColor.BLUE -> Color(if (isDark) 0xFF0A84FF else 0xFF007AFF)
    AccentColor.TEAL -> Color(if (isDark) 0xFF32D0EA else 0xFF00A6C0)
    AccentColor.GREEN -> Color(if (isDark) 0xFF30D158 else 0xFF34C759)
    AccentColor.ORANGE -> Color(if (isDark) 0xFFFF9F0A else 0xFFFF9500)
    AccentColor.PINK -> Color(if (isDark) 0xFFFF375F else 0xFFFF2D55)
}

// ────────────────────── 应用主题入口 ──────────────────────

@Composable
fun YiPharmTheme(
    themeMode: ThemeMode,
    accentColor: AccentColor,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads the current device setting, so the result can change between compositions;
    // LIGHT and DARK ignore it.
    val isDark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }

    // One value is shared by IosColors.primary and the Material primary, so both theming paths
    // show the same accent.
    val primary = accentColor.toColor(isDark)

    // Apart from primary, both palettes are fixed; the accent choice does not change green,
    // orange, red or any surface color.
    val iosColors = if (isDark) IosColors(
        isDark = true,
        primary = primary,
        green = Color(0xFF30D158),
        orange = Color(0xFFFF9F0A),
        red = Color(0xFFFF453A),
        background = Color(0xFF000000),
        card = Color(0xFF1C1C1E),
        secondaryCard = Color(0xFF2C2C2E),
        tertiaryFill = Color(0x3D767680),
        separator = Color(0xFF38383A),
        label = Color(0xFFFFFFFF),
        secondaryLabel = Color(0xFF98989D),
        tabBar = Color(0xF21C1C1E),
    ) else IosColors(
        isDark = false,
        primary = primary,
        green = Color(0xFF34C759),
        orange = Color(0xFFFF9500),
        red = Color(0xFFFF3B30),
        background = Color(0xFFF2F2F7),
        card = Color.White,
        secondaryCard = Color(0xFFE5E5EA),
        tertiaryFill = Color(0x1F767680),
        separator = Color(0xFFD1D1D6),
        label = Color(0xFF000000),
        secondaryLabel = Color(0xFF8E8E93),
        tabBar = Color(0xF2FFFFFF),
    )

    // 配置状态栏和导航栏
    val view = LocalView.current
    // Previews run in edit mode and have no real window, so window access is skipped there.
    if (!view.isInEditMode) {
        // SideEffect runs after each successful composition, so the bar appearance is applied
        // again whenever isDark changes.
        SideEffect {
            var currentContext = view.context
            var activity: Activity? = null
            // Unwraps nested ContextWrappers until an Activity is found. If the chain ends at a
            // context that is not a wrapper, activity stays null and the bars are left as they
            // are.
            while (activity == null && currentContext is ContextWrapper) {
                if (currentContext is Activity) {
                    activity = currentContext
                } else {
                    currentContext = currentContext.baseContext
                }
            }

            if (activity != null) {
                val window = activity.window
                val windowInsetsController = WindowCompat.getInsetsController(window, view)
                // A "light" status bar means dark icons, so it is enabled only in light mode.
                windowInsetsController.isAppearanceLightStatusBars = !isDark
                windowInsetsController.isAppearanceLightNavigationBars = !isDark
            }
        }
    }

    // Only six color roles are overridden; all other Material roles keep the defaults of
    // darkColorScheme or lightColorScheme. onPrimary is white in both modes.
    val colorScheme = if (isDark) {
        darkColorScheme(
            primary = primary,
            onPrimary = Color.White,
            background = iosColors.background,
            onBackground = iosColors.label,
            surface = iosColors.card,
            onSurface = iosColors.label,
        )
    } else {
        lightColorScheme(
            primary = primary,
            onPrimary = Color.White,
            background = iosColors.background,
            onBackground = iosColors.label,
            surface = iosColors.card,
            onSurface = iosColors.label,
        )
    }

    // The IosColors provider wraps MaterialTheme, so content can read both LocalIosColors and
    // MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalIosColors provides iosColors) {
        MaterialTheme(
            colorScheme = colorScheme,
            typography = IosTypography,
            shapes = IosShapes,
            content = content,
        )
    }
}

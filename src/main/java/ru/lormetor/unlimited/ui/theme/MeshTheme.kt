/*
 * Sets up a light and a dark Material 3 color scheme and one shared typography, then wraps content
 * in MaterialTheme. MeshTheme resolves the ThemeMode through shouldUseDarkTheme on each
 * composition and uses the result to pick the color scheme, so the typography is the same in both
 * modes.
 */
package ru.lormetor.unlimited.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * CovertNavy and CovertTextPrimary hold the same value: light text color and dark background are
 * one navy.
 */
private val CovertNavy = Color(0xFF0B1121)
private val CovertNavyMuted = Color(0xFF121A2E)
private val CovertCyan = Color(0xFF00B8E6)
private val CovertWhiteBg = Color(0xFFF8FBFF)
private val CovertTextPrimary = Color(0xFF0B1121)
private val CovertTextSecondary = Color(0xFF5C6578)

/**
 * Roles not listed here, such as tertiary and error, keep the lightColorScheme defaults.
 */
private val MeshLightColors: ColorScheme = lightColorScheme(
    primary = CovertCyan,
    onPrimary = CovertNavy,
    primaryContainer = Color(0xFFD5F4FF),
    onPrimaryContainer = CovertNavy,
    secondary = Color(0xFF3A4863),
    onSecondary = Color.White,
    background = CovertWhiteBg,
    onBackground = CovertTextPrimary,
    surface = Color(0xFFFFFFFF),
    onSurface = CovertTextPrimary,
    surfaceVariant = Color(0xFFEDF3FA),
    onSurfaceVariant = CovertTextSecondary,
    outline = Color(0x260B1121),
    outlineVariant = Color(0x140B1121),
)

/**
 * Secondary reuses the cyan primary, so in dark mode secondary and primary elements share a color;
 * unlisted roles keep the darkColorScheme defaults.
 */
private val MeshDarkColors: ColorScheme = darkColorScheme(
    primary = CovertCyan,
    onPrimary = CovertNavy,
    primaryContainer = Color(0xFF1A3D52),
    onPrimaryContainer = Color(0xFFB8F0FF),
    secondary = CovertCyan,
    onSecondary = CovertNavy,
    background = CovertNavy,
    onBackground = Color(0xFFE8EEF6),
    surface = CovertNavyMuted,
    onSurface = Color(0xFFE8EEF6),
    surfaceVariant = Color(0xFF1E2A42),
    onSurfaceVariant = Color(0xFFB4BECC),
    outline = Color(0x33FFFFFF),
    outlineVariant = Color(0x26FFFFFF),
)

/**
 * Only five text styles are set; every other style keeps the Material 3 default. titleMedium and
 * bodyLarge share size and line height and differ only in weight.
 */
private val MeshTypography = Typography(
    titleLarge = TextStyle(
        fontSize = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.2).sp,
        lineHeight = 28.sp,
    ),
    titleMedium = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 22.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 20.sp,
    ),
    labelSmall = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 16.sp,
    ),
)

@Composable
fun shouldUseDarkTheme(mode: ThemeMode): Boolean = when (mode) {
    // Only SYSTEM reads the system setting; LIGHT and DARK ignore it.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

@Composable
fun MeshTheme(
    mode: ThemeMode = ThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // The mode is resolved during composition, so a new mode or system setting swaps the whole
    // color scheme on recomposition.
    val isDark = shouldUseDarkTheme(mode)
    MaterialTheme(
        colorScheme = if (isDark) MeshDarkColors else MeshLightColors,
        typography = MeshTypography,
        content = content,
    )
}

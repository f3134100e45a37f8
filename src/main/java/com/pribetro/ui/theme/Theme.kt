/*
 * Builds a light and a dark Material 3 color scheme from a shared set of green tones and applies
 * one through EarCareTheme, chosen by system dark mode unless the caller overrides it.
 */
package com.pribetro.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 莫兰迪绿调主题，深色跟随系统
private val MorandiGreen = Color(0xFF8FBC8F)
/**
 * The same palette constants fill different roles per scheme: MorandiGreen is primary in dark but
 * tertiary in light, and MorandiGreenDark is light's primary.
 */
private val MorandiGreenLight = Color(0xFFB8D4B8)
private val MorandiGreenDark = Color(0xFF5F8F5F)
private val MorandiSage = Color(0xFF9CAF88)
private val MorandiGreenMuted = Color(0xFFA8C4A8)

/**
 * Roles not listed here keep the defaults that darkColorScheme supplies.
 */
private val DarkColorScheme = darkColorScheme(
    primary = MorandiGreen,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF2D4A2D),
    onPrimaryContainer = MorandiGreenLight,
    secondary = MorandiSage,
    onSecondary = Color.Black,
    secondaryContainer = Color(0xFF3D4A35),
    onSecondaryContainer = Color(0xFFD4E4C8),
    tertiary = MorandiGreenLight,
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF4A6A4A),
    onTertiaryContainer = Color(0xFFE0F0D8),
    background = Color(0xFF1A1F1A),
    onBackground = Color(0xFFE0E8E0),
    surface = Color(0xFF232823),
    onSurface = Color(0xFFD4E4D4),
    surfaceVariant = Color(0xFF2D3530),
    onSurfaceVariant = Color(0xFFB8C8B0),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    outline = Color(0xFF8A9A80)
)

private val LightColorScheme = lightColorScheme(
    primary = MorandiGreenDark,
    onPrimary = Color.White,
    primaryContainer = MorandiGreenLight,
    onPrimaryContainer = Color(0xFF1A3A1A),
    secondary = MorandiSage,
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFD4E8C8),
    onSecondaryContainer = Color(0xFF2A3A25),
    tertiary = MorandiGreen,
    onTertiary = Color.White,
    tertiaryContainer = MorandiGreenMuted,
    onTertiaryContainer = Color(0xFF1A2A1A),
    background = Color(0xFFF5F9F5),
    onBackground = Color(0xFF1A2A1A),
    surface = Color(0xFFFAFDFA),
    onSurface = Color(0xFF1A2A1A),
    surfaceVariant = Color(0xFFE8F0E8),
    onSurfaceVariant = Color(0xFF3A4A3A),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    outline = Color(0xFF6A7A65)
)

/**
 * darkTheme defaults to isSystemInDarkTheme, so the scheme follows the system mode on
 * recomposition; passing a value pins it.
 */
@Composable
fun EarCareTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Typography is the ambient MaterialTheme.typography passed through unchanged, so only colors
    // are customised.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        typography = MaterialTheme.typography,
        content = content
    )
}

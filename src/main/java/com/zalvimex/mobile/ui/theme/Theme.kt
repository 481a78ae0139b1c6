/*
 * Wraps Compose content in MaterialTheme, choosing the dark or light color scheme from the system
 * dark-theme setting.
 */
package com.zalvimex.mobile.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors: ColorScheme =
  lightColorScheme(
    primary = Indigo600,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE0E7FF),
    surface = Color.White,
    onSurface = Slate900,
    surfaceVariant = Slate50,
    outline = Slate200,
  )

/**
 * Sets only five roles; every other role keeps the darkColorScheme default, whereas the light
 * scheme also sets surfaceVariant and outline.
 */
private val DarkColors: ColorScheme =
  darkColorScheme(
    primary = Color(0xFF818CF8),
    onPrimary = Slate900,
    primaryContainer = Color(0xFF3730A3),
    surface = Slate900,
    onSurface = Slate50,
  )

@Composable
fun BookkeeperTheme(content: @Composable () -> Unit) {
  // Read during composition, so the chosen scheme follows the system setting each time this
  // composable recomposes.
  val dark = isSystemInDarkTheme()
  MaterialTheme(
    colorScheme = if (dark) DarkColors else LightColors,
    content = content,
  )
}

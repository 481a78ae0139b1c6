/*
 * Named color constants used by the theme: Indigo600 is the light primary color, and the Slate
 * shades supply light text, surface and outline colors.
 */
package com.zalvimex.mobile.ui.theme

import androidx.compose.ui.graphics.Color

val Indigo600 = Color(0xFF4F46E5)

val Slate50 = Color(0xFFF8FAFC)
val Slate200 = Color(0xFFE2E8F0)
val Slate500 = Color(0xFF64748B)
val Slate600 = Color(0xFF475569)
val Slate700 = Color(0xFF334155)
val Slate800 = Color(0xFF1E293B)
val Slate900 = Color(0xFF0F172A)

val Emerald600 = Color(0xFF059669)
val Red600 = Color(0xFFDC2626)
val Blue600 = Color(0xFF2563EB)

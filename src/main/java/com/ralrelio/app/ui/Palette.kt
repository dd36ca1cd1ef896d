/*
 * Holds fixed opaque ARGB colours in one shared object: background and surface layers, outline,
 * text tones, two accents and a five-step ramp from good to bad.
 */
package com.ralrelio.app.ui

import androidx.compose.ui.graphics.Color

/** App colour palette. */
object Palette {
    val bg = Color(0xFF0A0E14)
    val surface = Color(0xFF121821)
    val surfaceHigh = Color(0xFF1A2230)
    val outline = Color(0xFF263041)
    val text = Color(0xFFE6EDF3)
    val textDim = Color(0xFF8B98A9)
    val accent = Color(0xFF22D3EE)
    val violet = Color(0xFF8B7CFF)
    val good = Color(0xFF34D399)
    val fair = Color(0xFFA3E635)
    val warn = Color(0xFFFBBF24)
    val poor = Color(0xFFFB923C)
    val bad = Color(0xFFF87171)
}

package com.ralrelio.app.ui

import androidx.compose.ui.graphics.Color

/** App colour palette. */
object Palette {
    /**
     * Colours are 0xAARRGGBB; every entry has alpha FF, so all are fully opaque.
     */
    val Bg = Color(0xFF0A0E14)
    val Surface = Color(0xFF121821)
    val SurfaceHigh = Color(0xFF1A2230)
    val Outline = Color(0xFF263041)
    val Text = Color(0xFFE6EDF3)
    val TextDim = Color(0xFF8B98A9)
    val Accent = Color(0xFF22D3EE)
    val Violet = Color(0xFF8B7CFF)
    val Good = Color(0xFF34D399)
    val Fair = Color(0xFFA3E635)
    val Warn = Color(0xFFFBBF24)
    val Poor = Color(0xFFFB923C)
    val Bad = Color(0xFFF87171)
}

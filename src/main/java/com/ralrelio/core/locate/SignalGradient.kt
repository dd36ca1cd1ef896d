package com.ralrelio.core.locate

/** Direction and slope (dB per metre) of the signal, with the fit's r². */
data class SignalGradient(val dirX: Double, val dirY: Double, val dbPerM: Double, val r2: Double)

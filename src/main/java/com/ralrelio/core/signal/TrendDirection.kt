package com.ralrelio.core.signal

/** Whether a network's signal is improving, degrading, flat or unknown over a window. */
enum class TrendDirection { STRENGTHENING, WEAKENING, STABLE, UNKNOWN }

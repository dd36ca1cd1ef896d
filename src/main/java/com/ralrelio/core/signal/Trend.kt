package com.ralrelio.core.signal

/**
 * Trend over a sliding window. From an ordinary least-squares line through the
 * recent (time, rssi) samples — its slope is more robust to single-scan noise
 * than just comparing the first and last readings, and it carries a confidence
 * signal in [samples]/[spanSec].
 */
data class Trend(
    val direction: TrendDirection,
    /** Fitted change rate in dBm/second (negative = weakening). 0 when direction is [TrendDirection.UNKNOWN]. */
    val slopeDbPerSec: Double,
    /** Net change over the window in dB (fitted start → end). */
    val deltaDb: Double,
    val samples: Int,
    val spanSec: Double,
) {
    companion object {
        /**
         * The analyzer copies this to report how many samples and what span it saw when it cannot
         * classify.
         */
        val UNKNOWN = Trend(TrendDirection.UNKNOWN, 0.0, 0.0, 0, 0.0)
    }
}

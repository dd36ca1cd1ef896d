package com.ralrelio.core.signal

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Classifies trend with a significance test. The slope must clear both a
 * practical floor (≥ [THRESHOLD_DB], so scan jitter on a flat signal is not
 * flagged) and 2× its own standard error (so a sloppy fit over a noisy window
 * is not flagged).
 */
object TrendAnalyzer {
    /** Rolling window the detector considers. */
    const val WINDOW_MS: Long = 45_000
    private const val MIN_SAMPLES = 4
    private const val MIN_SPAN_MS = 4_000L
    private const val THRESHOLD_DB = 3.0
    private const val NOISE_FLOOR_DB = 2.0

    /** [nowMs] is the current time in milliseconds, on the same clock as the sample timestamps. */
    fun analyze(samples: List<Pair<Long, Double>>, nowMs: Long): Trend {
        // This drops samples older than the window and samples timestamped after nowMs.
        val recent = samples.filter { nowMs - it.first in 0..WINDOW_MS }
        if (recent.size < MIN_SAMPLES) return Trend.UNKNOWN.copy(samples = recent.size)
        // First and last entries give the span and t0, so samples must be in ascending time order.
        val spanMs = recent.last().first - recent.first().first
        if (spanMs < MIN_SPAN_MS) return Trend.UNKNOWN.copy(samples = recent.size, spanSec = spanMs / 1000.0)

        val n = recent.size
        val t0 = recent.first().first
        val ts = recent.map { (it.first - t0) / 1000.0 }
        val ys = recent.map { it.second }
        val tMean = ts.average()
        val yMean = ys.average()
        var sxx = 0.0
        var sxy = 0.0
        for (i in 0 until n) {
            val dx = ts[i] - tMean
            sxx += dx * dx
            sxy += dx * (ys[i] - yMean)
        }
        // Identical timestamps leave the slope undefined.
        if (sxx < 1e-9) return Trend.UNKNOWN.copy(samples = n)

        val slope = sxy / sxx
        var sse = 0.0
        val intercept = yMean - slope * tMean
        for (i in 0 until n) {
            val resid = ys[i] - (intercept + slope * ts[i])
            sse += resid * resid
        }
        // There are n - 2 residual degrees of freedom, which is positive since n ≥ 4. The floor
        // stops a near-perfect fit from shrinking the standard error.
        val sigma = maxOf(NOISE_FLOOR_DB, sqrt(sse / (n - 2)))
        val slopeSe = sigma / sqrt(sxx)
        val spanSec = spanMs / 1000.0
        // Example: -0.1 dB/s over 30 s is -3 dB, just reaching the threshold.
        val delta = slope * spanSec

        val significant = abs(delta) >= THRESHOLD_DB && abs(slope) >= 2 * slopeSe
        val direction = when {
            !significant -> TrendDirection.STABLE
            slope > 0 -> TrendDirection.STRENGTHENING
            else -> TrendDirection.WEAKENING
        }
        return Trend(direction, slope, delta, n, spanSec)
    }
}

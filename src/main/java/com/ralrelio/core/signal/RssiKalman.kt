package com.ralrelio.core.signal

/**
 * A scalar Kalman filter over RSSI (dBm).
 *
 * State is the underlying "true" power; measurements are the noisy RSSI
 * readings. Each [update] is handed the real elapsed time, so uncertainty
 * grows with the age of the state and stale state is forgotten.
 *
 *   predict: p ← p + processNoisePerSec · dt        (uncertainty grows with age)
 *   update:  k = p / (p + r) ;  x ← x + k·(z − x) ;  p ← (1 − k)·p
 */
class RssiKalman(
    private val processNoisePerSec: Double = 2.0,
    private val measurementNoise: Double = 16.0,
) {
    /**
     * NaN means no sample yet, so value reads NaN until the first update.
     */
    private var x: Double = Double.NaN
    private var p: Double = 0.0

    val value: Double get() = x

    /** Fold one measurement taken [dtSec] after the previous update. Returns the new estimate. */
    fun update(measurementDbm: Double, dtSec: Double): Double {
        // Gaps over 60 s reset the state. Gaps of 30 to 60 s only grow uncertainty as if 30 s
        // passed, and negative gaps count as zero.
        if (x.isNaN() || dtSec > 60.0) {
            // First sample, or the gap was long enough that old state is meaningless.
            x = measurementDbm
            p = measurementNoise
            return x
        }
        p += processNoisePerSec * dtSec.coerceIn(0.0, 30.0)
        // Example: after a reset p = 16, then dt = 2 s makes p = 20 and k = 20 / 36, about 0.56.
        val k = p / (p + measurementNoise)
        x += k * (measurementDbm - x)
        p *= (1.0 - k)
        return x
    }
}

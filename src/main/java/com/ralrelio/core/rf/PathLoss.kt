package com.ralrelio.core.rf

import kotlin.math.log10
import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Log-distance path-loss model used to turn RSSI into an *estimated* distance.
 *
 * RSSI is noisy and environment-dependent (walls, bodies, antenna orientation),
 * so this is an estimate with an uncertainty band, not a measurement. The
 * reference level at 1 m is frequency-dependent (free-space loss scales with
 * 20·log10(f)); the rough constants below assume typical indoor devices.
 */
object PathLoss {

    // Typical received power at 1 m (dBm) — very approximate, device dependent.
    private const val REF_1M_2G4_LIKELY = -40.0

    // Path-loss exponent range.
    private const val N_MIN = 2.0       // free space
    private const val N_LIKELY = 3.0    // typical indoor
    private const val N_MAX = 4.0       // obstructed

    // Clamp to a floor so near-field RSSI can't produce a nonsensical distance,
    // and a ceiling to stay sane with such noisy input.
    private const val D_MIN = 0.3
    private const val D_MAX = 300.0

    // Uncertainty spread (dB) applied around the reference level to form min/max.
    private const val REF_SPREAD_DB = 8.0

    /** Reference RSSI at 1 m for a given frequency, per the FSPL model. */
    fun referenceRssiAt1m(frequencyMhz: Int): Double {
        // Non-positive frequencies fall back to 2437 MHz so log10 stays defined.
        val f = if (frequencyMhz > 0) frequencyMhz.toDouble() else 2437.0
        // Higher frequencies lose more at 1 m. Example: 5180 MHz gives about -40 - 6.5 = -46.5
        // dBm.
        return REF_1M_2G4_LIKELY - 20.0 * log10(f / 2437.0)
    }

    /** Distance in meters for one RSSI given reference and exponent, clamped. */
    fun distance(rssiDbm: Double, refAt1m: Double, exponent: Double): Double {
        // Example: ref -40, rssi -70, exponent 3 gives 10^(30 / 30) = 10 m.
        val meters = 10.0.pow((refAt1m - rssiDbm) / (10.0 * exponent))
        return meters.coerceIn(D_MIN, D_MAX)
    }

    /** Forward model: predicted RSSI at [distanceM] metres (floored at [D_MIN]) for a given reference and exponent. */
    fun rssiAt(distanceM: Double, refAt1m: Double, exponent: Double): Double {
        // The floor keeps log10 finite at zero distance and matches the floor used by distance.
        val d = distanceM.coerceAtLeast(D_MIN)
        return refAt1m - 10.0 * exponent * log10(d)
    }

    /** Min/likely/max distance from RSSI, combining reference-level and exponent uncertainty. */
    fun estimate(rssiDbm: Double, frequencyMhz: Int): DistanceEstimate {
        val ref = referenceRssiAt1m(frequencyMhz)
        // Lower reference with a steep exponent → nearest; higher reference with free-space exponent → farthest.
        val near = distance(rssiDbm, ref - REF_SPREAD_DB, N_MAX)
        val likely = distance(rssiDbm, ref, N_LIKELY)
        // Example at 2437 MHz and -70 dBm: near about 3.5 m, likely 10 m, far about 79 m.
        val far = distance(rssiDbm, ref + REF_SPREAD_DB, N_MIN)
        return DistanceEstimate(
            minM = near,
            likelyM = likely,
            maxM = far,
        )
    }

    /**
     * Distance from a learned per-network model. [rmsDb] (observed RSSI spread)
     * forms the uncertainty band, floored at 3 dB so a suspiciously stable
     * sample can't fake precision.
     */
    fun estimateCalibrated(rssiDbm: Double, refAt1m: Double, exponent: Double, rmsDb: Double): DistanceEstimate {
        val spread = rmsDb.coerceAtLeast(3.0)
        // A stronger reading means closer, so adding the spread gives the minimum distance and
        // subtracting it gives the maximum.
        val near = distance(rssiDbm + spread, refAt1m, exponent)
        val likely = distance(rssiDbm, refAt1m, exponent)
        val far = distance(rssiDbm - spread, refAt1m, exponent)
        return DistanceEstimate(
            minM = near,
            likelyM = likely,
            maxM = far,
            calibrated = true,
        )
    }
}

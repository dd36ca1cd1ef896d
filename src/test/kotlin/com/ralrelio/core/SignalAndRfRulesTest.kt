/*
 * Checks the core numeric rules directly, with no Android involved: RssiKalman smoothing,
 * TrendAnalyzer's direction decision, the PathLoss distance model, the Channels frequency mapping
 * and SecurityParser precedence. Most expectations are worked numbers, so changing a constant or a
 * boundary in these classes shows up as a failed equality.
 */
package com.ralrelio.core

import com.ralrelio.core.model.Band
import com.ralrelio.core.model.Security
import com.ralrelio.core.rf.Channels
import com.ralrelio.core.rf.PathLoss
import com.ralrelio.core.rf.SecurityParser
import com.ralrelio.core.signal.RssiKalman
import com.ralrelio.core.signal.TrendAnalyzer
import com.ralrelio.core.signal.TrendDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Kalman filter, trend significance, path loss, channel/band mapping and security parsing. */
class SignalAndRfRulesTest {

    @Test fun kalmanStartsAtTheFirstReadingWeighsByElapsedTimeAndResetsAfterALongGap() {
        val k = RssiKalman()
        // The first update returns the reading unchanged, so the filter starts at the first
        // measurement.
        assertEquals(-60.0, k.update(-60.0, 0.0), 1e-9)
        // p = 16 + 2·2 = 20, k = 20/36.
        assertEquals(-60.0 + 10.0 * 20 / 36, k.update(-50.0, 2.0), 1e-9)
        // A gap of 61 s resets the filter, so the output equals the new reading exactly.
        assertEquals(-80.0, k.update(-80.0, 61.0), 1e-9)

        // Gaps count at most 30 s, and a negative gap as none.
        fun after(dt: Double) = RssiKalman().run { update(-60.0, 0.0); update(-50.0, dt) }
        assertEquals(after(30.0), after(45.0), 1e-9)
        assertEquals(after(0.0), after(-5.0), 1e-9)
        // With dt = 0, p = 16 and the gain is 16/32 = 0.5, so -60 + 0.5·10 = -55.
        assertEquals(-55.0, after(0.0), 1e-9)
    }

    @Test fun trendNeedsEnoughSamplesAndSpanAndASignificantSlope() {
        val now = 100_000L
        // Builds n samples spaced gapMs apart and ending at now, each step dB above the one
        // before. The default of 11 samples spans 20 s, so step 1.0 gives a 10 dB rise.
        fun series(step: Double, n: Int = 11, gapMs: Long = 2_000) =
            (0 until n).map { now - (n - 1 - it) * gapMs to -80.0 + step * it }
        assertEquals(TrendDirection.STRENGTHENING, TrendAnalyzer.analyze(series(1.0), now).direction)
        assertEquals(TrendDirection.WEAKENING, TrendAnalyzer.analyze(series(-1.0), now).direction)
        // A clean fall of 2 dB over 20 s stays under the 3 dB floor.
        assertEquals(TrendDirection.STABLE, TrendAnalyzer.analyze(series(-0.2), now).direction)
        // Jitter without a slope.
        val jitter = (0 until 10).map { now - (9 - it) * 2_000L to if (it % 2 == 0) -60.0 else -64.0 }
        // The values alternate -60/-64, giving a 4 dB swing with no net direction.
        assertEquals(TrendDirection.STABLE, TrendAnalyzer.analyze(jitter, now).direction)

        val few = TrendAnalyzer.analyze(series(1.0, n = 3), now)
        assertEquals(TrendDirection.UNKNOWN, few.direction)
        assertEquals(3, few.samples)
        // Five samples 900 ms apart span only 3.6 s, so a steep 12 dB rise is still undecided.
        assertEquals(TrendDirection.UNKNOWN, TrendAnalyzer.analyze(series(3.0, n = 5, gapMs = 900), now).direction)
        // Samples stamped after now, or older than the 45 s window, are left out.
        assertEquals(TrendDirection.UNKNOWN, TrendAnalyzer.analyze(series(1.0).map { it.first + 60_000 to it.second }, now).direction)
        assertEquals(TrendDirection.UNKNOWN, TrendAnalyzer.analyze(series(1.0).map { it.first - 60_000 to it.second }, now).direction)
    }

    @Test fun pathLossGivesADistanceBandClampedAndScaledByFrequency() {
        // 10 m is the distance at which a -40 dBm reference drops to -70 dBm with exponent 3 (-40
        // - 30·log10 10).
        val d = PathLoss.estimate(-70.0, 2437)
        assertEquals(3.55, d.minM, 0.01)
        assertEquals(10.0, d.likelyM, 1e-6)
        assertEquals(79.4, d.maxM, 0.1)
        // Exponent 3 from -40 down to -10 would put the source at 0.1 m, so 0.3 m is the floor;
        // the second call shows a ceiling of 300 m.
        assertEquals(0.3, PathLoss.distance(-10.0, -40.0, 3.0), 1e-9)
        assertEquals(300.0, PathLoss.distance(-150.0, -40.0, 2.0), 1e-9)
        // -46.55 lies 6.55 dB below -40, which equals 20·log10(5180/2437); a frequency of 0 falls
        // back to -40.
        assertEquals(-46.55, PathLoss.referenceRssiAt1m(5180), 0.01)
        assertEquals(-40.0, PathLoss.referenceRssiAt1m(0), 1e-9)
        // rssiAt also floors the distance, so 0 m gives the same level as 0.3 m.
        assertEquals(PathLoss.rssiAt(0.0, -40.0, 3.0), PathLoss.rssiAt(0.3, -40.0, 3.0), 1e-9)
    }

    @Test fun calibratedDistanceComesFromTheLearnedModelWithAFlooredSpread() {
        // The AR screen draws this once the locator has fitted ref -50 dBm and exponent 2.5.
        val c = PathLoss.estimateCalibrated(-70.0, -50.0, 2.5, 4.0)
        assertEquals(PathLoss.distance(-70.0, -50.0, 2.5), c.likelyM, 1e-9)
        // The minimum and maximum are the distances for the RSSI shifted by the spread, here -70 ±
        // 4 dB.
        assertEquals(PathLoss.distance(-66.0, -50.0, 2.5), c.minM, 1e-9)
        assertEquals(PathLoss.distance(-74.0, -50.0, 2.5), c.maxM, 1e-9)
        assertTrue(c.minM < c.likelyM && c.likelyM < c.maxM && c.calibrated)
        // A spread under 3 dB is floored at 3 dB.
        val stable = PathLoss.estimateCalibrated(-70.0, -50.0, 2.5, 1.0)
        assertEquals(PathLoss.distance(-67.0, -50.0, 2.5), stable.minM, 1e-9)
        assertEquals(PathLoss.distance(-73.0, -50.0, 2.5), stable.maxM, 1e-9)
    }

    /**
     * Edge frequencies across all bands: 2484 is channel 14, 6 GHz channel 2 sits at 5935 below
     * channel 1 at 5955, and 60 GHz starts at 58320.
     */
    @Test fun channelsAndBandsAtTheEdges() {
        val cases = listOf(
            2412 to (1 to Band.GHZ_2_4), 2472 to (13 to Band.GHZ_2_4), 2484 to (14 to Band.GHZ_2_4),
            5180 to (36 to Band.GHZ_5), 5825 to (165 to Band.GHZ_5), 5935 to (2 to Band.GHZ_6),
            5955 to (1 to Band.GHZ_6), 7115 to (233 to Band.GHZ_6), 58320 to (1 to Band.GHZ_60), 60480 to (2 to Band.GHZ_60),
        )
        for ((mhz, expected) in cases) {
            assertEquals("$mhz", expected.first, Channels.channel(mhz))
            assertEquals("$mhz", expected.second, Channels.band(mhz))
        }
        // The 5/6 GHz boundary lies between 5925 and 5926 MHz.
        assertEquals(Band.GHZ_5, Channels.band(5925))
        assertEquals(Band.GHZ_6, Channels.band(5926))
        assertNull(Channels.channel(900))
        assertEquals(Band.UNKNOWN, Channels.band(900))
        // With a width, the range is centred on the second frequency (5210 ± 40); at 20 MHz, or
        // with no width, it is the primary frequency ± 10.
        assertEquals(5170.0..5250.0, Channels.occupiedRangeMhz(5180, 5210, 80))
        assertEquals(5170.0..5190.0, Channels.occupiedRangeMhz(5180, 5210, 20))
        assertEquals(2427.0..2447.0, Channels.occupiedRangeMhz(2437, null, null))
    }

    /**
     * Enterprise beats PSK when both appear, PSK+SAE gives the mixed WPA2/WPA3 mode, matching
     * ignores case, and an empty string is unknown while [ESS] alone is open.
     */
    @Test fun securityIsParsedInPrecedenceOrder() {
        val cases = mapOf(
            "" to Security.UNKNOWN, "[ESS]" to Security.OPEN, "[WEP][ESS]" to Security.WEP,
            "[WPA-PSK-TKIP][ESS]" to Security.WPA, "[WPA2-PSK-CCMP][ESS]" to Security.WPA2,
            "[RSN-PSK-CCMP][ESS]" to Security.WPA2, "[WPA-PSK-TKIP][WPA2-PSK-CCMP]" to Security.WPA_WPA2,
            "[RSN-SAE-CCMP]" to Security.WPA3, "[RSN-PSK+SAE-CCMP]" to Security.WPA2_WPA3,
            "[RSN-EAP/SHA1-CCMP][RSN-PSK-CCMP]" to Security.ENTERPRISE, "[RSN-OWE-CCMP]" to Security.OWE,
            "[wpa2-psk-ccmp]" to Security.WPA2,
        )
        for ((caps, expected) in cases) assertEquals(caps, expected, SecurityParser.parse(caps))
    }
}

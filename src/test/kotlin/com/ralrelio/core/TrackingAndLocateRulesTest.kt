/*
 * Tests ApTracker ingestion and liveness, SourceLocator and GradientEstimator on synthetic walks,
 * and the RadarMath helpers. Walk samples come from a known source using a log-distance model (-40
 * dBm at 1 m, exponent 2.5, distance floored at 0.3 m), so each estimate can be checked against
 * the true position and exponent. The tracker cases depend on the order of ingest calls, because
 * freshness is judged against earlier ingests of the same source.
 */
package com.ralrelio.core

import com.ralrelio.app.ui.liveAps
import com.ralrelio.core.locate.GradientEstimator
import com.ralrelio.core.locate.InsufficientReason
import com.ralrelio.core.locate.LocateResult
import com.ralrelio.core.locate.LocatorSample
import com.ralrelio.core.locate.SourceLocator
import com.ralrelio.core.model.MeasurementSource
import com.ralrelio.core.model.WifiObservation
import com.ralrelio.core.radar.Heading
import com.ralrelio.core.radar.RadarMath
import com.ralrelio.core.track.ApTracker
import kotlin.math.hypot
import kotlin.math.log10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** AP tracking and liveness, source locator, gradient estimator and radar math. */
class TrackingAndLocateRulesTest {
    /**
     * A scan reading carries full metadata; a connection reading has an empty SSID and no
     * capabilities, so any merge must fill those fields from the scan.
     */
    private fun scan(ts: Long, rssi: Int = -60, bssid: String = "aa") =
        WifiObservation(bssid, "Ag", rssi, 5180, ts, "[RSN-PSK-CCMP]", 80, 5210, "Wi-Fi 6 (11ax)")
    private fun conn(ts: Long, rssi: Int = -50) =
        WifiObservation("aa", "", rssi, 5180, ts, source = MeasurementSource.CONNECTION)

    @Test fun trackerKeepsFreshnessPerSourceMergesConnectionsAndOrdersHistory() {
        val t = ApTracker()
        assertTrue(t.ingest(scan(3_000, -60)))
        // A repeated timestamp and an older scan are both rejected as not fresh for the scan
        // source.
        assertFalse(t.ingest(scan(3_000)))
        assertFalse(t.ingest(scan(2_000)))
        // An older connection reading is new for its own source: it enters history in time order,
        // but neither replaces the latest record nor moves the filter.
        assertTrue(t.ingest(conn(2_000, -40)))
        assertEquals(listOf(2_000L, 3_000L), t.history("aa").map { it.timestampMs })
        assertEquals(-60, t.state("aa", 3_000)!!.latest.rssiDbm)
        assertEquals(-60.0, t.state("aa", 3_000)!!.filteredRssi, 1e-9)

        // The newer connection reading becomes latest, with its RSSI but with the SSID,
        // capabilities, width and standard filled from the scan; the count of 3 covers scan 3000,
        // connection 2000 and connection 4000.
        assertTrue(t.ingest(conn(4_000, -50)))
        val merged = t.state("aa", 4_000)!!.latest
        assertEquals(-50, merged.rssiDbm)
        assertEquals("Ag", merged.ssid)
        assertEquals("[RSN-PSK-CCMP]", merged.capabilities)
        assertEquals(80, merged.channelWidthMhz)
        assertEquals("Wi-Fi 6 (11ax)", merged.standard)
        assertEquals(3, t.state("aa", 4_000)!!.sampleCount)

        assertTrue(t.ingest(scan(1_000, bssid = "bb")))
        assertEquals(listOf("aa", "bb"), t.snapshot(4_000).map { it.bssid })
        val short = ApTracker(historyLimit = 2)
        // With a limit of 2, four ingests keep only the last two timestamps.
        for (ts in 1L..4L) short.ingest(scan(ts * 1_000))
        assertEquals(listOf(3_000L, 4_000L), short.history("aa").map { it.timestampMs })
    }

    @Test fun liveListKeepsApsSeenWithinThreeMinutes() {
        val t = ApTracker()
        t.ingest(scan(20_000, bssid = "in"))
        t.ingest(scan(19_999, bssid = "out"))
        // "in" was seen exactly 180000 ms before now and is kept; "out" was seen 180001 ms before
        // and is dropped.
        assertEquals(listOf("in"), liveAps(t.snapshot(200_000), 200_000).map { it.bssid })
    }

    private fun walkSamples(points: List<Pair<Double, Double>>, sx: Double, sy: Double) =
        points.map { (x, y) -> LocatorSample(x, y, -40 - 25 * log10(maxOf(0.3, hypot(x - sx, y - sy)))) }

    @Test fun locatorNamesWhyAWalkIsInsufficient() {
        fun reason(samples: List<LocatorSample>) = (SourceLocator.locate(samples) as LocateResult.Insufficient).reason
        assertEquals(InsufficientReason.TOO_FEW_POINTS, reason(emptyList()))
        // Both 0 and 3 points are too few, whatever their readings.
        assertEquals(InsufficientReason.TOO_FEW_POINTS, reason(walkSamples(listOf(0.0 to 0.0, 1.0 to 0.0, 2.0 to 0.0), 5.0, 5.0)))
        val small = listOf(0.0 to 0.0, 0.5 to 0.0, 1.0 to 0.0, 0.0 to 0.5, 0.5 to 0.5, 1.0 to 0.5, 0.0 to 1.0)
        // Seven points inside a 1 × 1 m patch fail on aperture.
        assertEquals(InsufficientReason.APERTURE_TOO_SMALL, reason(walkSamples(small, 5.0, 5.0)))
        val grid = (0..2).flatMap { x -> (0..2).map { y -> x.toDouble() to y.toDouble() } }
        // A 3 × 3 grid losing 1 dB per metre spans only 2 dB, which counts as too flat.
        assertEquals(InsufficientReason.RSSI_TOO_FLAT, reason(grid.map { LocatorSample(it.first, it.second, -60.0 - it.first) }))
    }

    @Test fun locatorFindsASourceAndFlagsAStraightWalkAsMirrorAmbiguous() {
        // A closed 3 × 3 m loop of 28 points with the source outside it at (5, 2); the fit must
        // land within 0.5 m and recover an exponent near 2.5.
        val loop = (0..6).map { it * 0.5 to 0.0 } + (0..6).map { 3.0 to it * 0.5 } +
            (0..6).map { 3.0 - it * 0.5 to 3.0 } + (0..6).map { it * 0.5 to 3.0 - it * 0.5 }
        val e = SourceLocator.locate(walkSamples(loop, 5.0, 2.0)) as LocateResult.Estimate
        assertTrue("$e", hypot(e.x - 5.0, e.y - 2.0) < 0.5)
        assertEquals(2.5, e.pathLossExponent, 0.2)
        assertFalse(e.mirrorAmbiguous)

        // All points lie on y = 0, so a source at (3, 1) and one at (3, -1) give identical
        // readings; the result must be flagged ambiguous and rated LOW.
        val line = (0..12).map { it * 0.5 to 0.0 }
        val m = SourceLocator.locate(walkSamples(line, 3.0, 1.0)) as LocateResult.Estimate
        assertTrue(m.mirrorAmbiguous)
        assertEquals(com.ralrelio.core.locate.EstimateQuality.LOW, m.quality)
    }

    @Test fun gradientPointsUpTheSlopeAndRefusesThinData() {
        val grid = (0..2).flatMap { x -> (0..2).map { y -> x.toDouble() to y.toDouble() } }
        // RSSI rises 3 dB per metre along x, so the unit direction is (1, 0).
        val g = GradientEstimator.estimate(grid.map { LocatorSample(it.first, it.second, -60.0 + 3 * it.first) })!!
        assertEquals(1.0, g.dirX, 1e-6)
        assertEquals(0.0, g.dirY, 1e-6)
        assertTrue(g.dbPerM in 2.0..3.0)
        assertTrue(g.r2 > 0.8)

        // Four points are too few; a flat field has no slope.
        assertNull(GradientEstimator.estimate(grid.take(4).map { LocatorSample(it.first, it.second, -60.0 + 3 * it.first) }))
        assertNull(GradientEstimator.estimate(grid.map { LocatorSample(it.first, it.second, -60.0) }))
        // Shrinking the grid to 0.2 m across keeps the 6 dB change but gives too small an area.
        assertNull(GradientEstimator.estimate(grid.map { LocatorSample(it.first * 0.1, it.second * 0.1, -60.0 + 3 * it.first) }))
        // A clean but shallow slope changes the signal by under 3 dB across the walk.
        assertNull(GradientEstimator.estimate(grid.map { LocatorSample(it.first, it.second, -60.0 + 0.5 * it.first) }))
        // Noise without a trend fails the significance test.
        val noisy = listOf(-60.0, -52.0, -61.0, -66.0, -53.0, -59.0, -67.0, -54.0, -60.0)
        assertNull(GradientEstimator.estimate(grid.mapIndexed { i, p -> LocatorSample(p.first, p.second, noisy[i]) }))
    }

    @Test fun radarRangeHoldsWithHysteresisAndProjectsRelativeToHeading() {
        // From a current range of 10, a distance of 4.1 holds the range, 4.0 halves it and 11
        // doubles it. With no current range, results clamp between 3 and 80.
        assertEquals(10.0, RadarMath.rangeFor(4.1, 10.0), 0.0)
        assertEquals(5.0, RadarMath.rangeFor(4.0, 10.0), 0.0)
        assertEquals(20.0, RadarMath.rangeFor(11.0, 10.0), 0.0)
        assertEquals(3.0, RadarMath.rangeFor(0.0, null), 0.0)
        assertEquals(80.0, RadarMath.rangeFor(500.0, null), 0.0)

        val north = Heading(0.0, -1.0)
        assertEquals(north, RadarMath.heading(0.0, 0.0, -1.0, 0.0, 0.0))
        assertEquals(north, RadarMath.heading(0.0, -1.0, 0.0, 0.0, -1.0))
        assertNull(RadarMath.heading(0.0, -1.0, 0.0, 0.0, 0.0))
        // With heading north as (0, -1), a point at z = -2 is 2 m straight ahead, and a point at x
        // = 1 stays to the right.
        assertEquals(0.0 to 2.0, RadarMath.toRadar(0.0, -2.0, north))
        assertEquals(1.0 to 0.0, RadarMath.toRadar(1.0, 0.0, north))
        // Smoothing between opposite headings returns the target as is; between east and north at
        // 0.5, the result lies on the diagonal where x = -z.
        assertEquals(Heading(-1.0, 0.0), RadarMath.smooth(Heading(1.0, 0.0), Heading(-1.0, 0.0), 0.5))
        val half = RadarMath.smooth(Heading(1.0, 0.0), north, 0.5)
        assertEquals(half.x, -half.z, 1e-9)
    }
}

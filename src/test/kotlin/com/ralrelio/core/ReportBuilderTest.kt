/*
 * Pins ReportBuilder's summary, channel load, CSV and HTML output against one fixed
 * five-observation session. The session name and one SSID contain characters that need quoting or
 * escaping, and ZoneOffset.UTC makes the timestamps deterministic.
 */
package com.ralrelio.core

import com.ralrelio.core.model.Band
import com.ralrelio.core.model.Security
import com.ralrelio.core.model.WifiObservation
import com.ralrelio.core.report.LocatorRecord
import com.ralrelio.core.report.PositionedSample
import com.ralrelio.core.report.ReportBuilder
import com.ralrelio.core.report.SurveySession
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Report summary, channel load, CSV quoting and HTML escaping. */
class ReportBuilderTest {
    /**
     * aa appears twice, once with an empty SSID and no capabilities, to test merging; dd at 900
     * MHz has no Wi-Fi channel.
     */
    private val obs = listOf(
        WifiObservation("aa", "", -70, 2437, 3_000),
        WifiObservation("aa", "Ev", -50, 2437, 1_000, "[RSN-PSK-CCMP]"),
        WifiObservation("bb", "a\"b,c", -40, 5180, 2_000, "[ESS]", 80),
        WifiObservation("cc", "Uzak", -80, 2412, 4_000),
        WifiObservation("dd", "Garip", -90, 900, 5_000),
    )
    /**
     * The session name holds <, & and >, all of which must be escaped in the HTML output.
     */
    private val session = SurveySession("id", "<Ofis & Kat>", 0, 10_000, obs, "Cihaz")

    /**
     * Mean levels are bb -40, aa (-70 + -50)/2 = -60, cc -80 and dd -90, giving the order
     * strongest first. aa takes its SSID and security from its second sample, not from the first.
     */
    @Test fun summaryTakesNamesAndSecurityFromAnySampleAndSortsByMeanLevel() {
        val s = ReportBuilder.summarize(session)
        assertEquals(listOf("bb", "aa", "cc", "dd"), s.map { it.bssid })
        val aa = s[1]
        assertEquals("Ev", aa.ssid)
        assertEquals(Security.WPA2, aa.security)
        assertEquals(-70, aa.minRssi)
        assertEquals(-50, aa.maxRssi)
        assertEquals(-60.0, aa.meanRssi, 1e-9)
        assertEquals(1_000L, aa.firstSeenMs)
        assertEquals(3_000L, aa.lastSeenMs)

        // dd has no channel, so it is absent from the load; channel 6's strongest value is aa's
        // maximum of -50.
        val load = ReportBuilder.channelLoad(s)
        assertEquals(listOf(Band.GHZ_2_4 to 1, Band.GHZ_2_4 to 6, Band.GHZ_5 to 36), load.map { it.band to it.channel })
        assertEquals(-50, load[1].strongestRssi)
    }

    @Test fun csvQuotesOnlyWhatNeedsItAndListsRowsOldestFirst() {
        assertEquals("plain", ReportBuilder.csvField("plain"))
        assertEquals("\"a\"\"b,c\"", ReportBuilder.csvField("a\"b,c"))
        assertEquals("\"x\ny\"", ReportBuilder.csvField("x\ny"))
        // Rows come out in timestamp order even though obs is not sorted. Row 2 (2000 ms) shows
        // the quoted SSID, channel 36, width 80, open security for [ESS], an empty column and
        // source "scan".
        val lines = ReportBuilder.csv(session, ZoneOffset.UTC).trimEnd().lines()
        assertEquals(12, lines[0].split(',').size)
        assertEquals(listOf(1_000L, 2_000L, 3_000L, 4_000L, 5_000L), lines.drop(1).map { it.split(',')[1].toLong() })
        assertEquals("1970-01-01T00:00:02Z,2000,\"a\"\"b,c\",bb,-40,5180,36,5 GHz,80,Açık,,scan", lines[2])
        // Row 5 is dd: 900 MHz, an empty channel and an unknown band.
        assertTrue(lines[5].contains(",900,,Bilinmiyor,"))
    }

    /**
     * A record with a radius is reported as a full estimate, the mirror flag adds its own warning,
     * the note is escaped and a plot is drawn.
     */
    @Test fun htmlEscapesTextAndReportsTheLocatorOnlyWithAFullEstimate() {
        val record = LocatorRecord("bb", "a\"b,c", listOf(PositionedSample(0.0, 0.0, -50, 1), PositionedSample(2.0, 1.0, -60, 2)),
            estimateX = 1.5, estimateY = -2.0, radiusM = 1.2, rmsDb = 2.0, quality = "HIGH", mirrorAmbiguous = true,
            note = "<kenar>")
        val html = ReportBuilder.html(session.copy(locator = record), ZoneOffset.UTC)
        assertTrue(html.contains("<title>&lt;Ofis &amp; Kat&gt;</title>"))
        assertTrue(html.contains("a&quot;b,c"))
        assertTrue(html.contains("Olası kaynak: x=1.5 m, y=-2.0 m, belirsizlik ±1.2 m"))
        assertTrue(html.contains("kaynak yolun diğer yanında da olabilir"))
        assertTrue(html.contains("&lt;kenar&gt;"))
        assertTrue(html.contains("<svg"))
        assertFalse(html.contains("<Ofis"))

        // With the radius and the samples removed, the not-enough-data sentence appears and no
        // plot is drawn; a session without a locator has no location section at all.
        val partial = ReportBuilder.html(session.copy(locator = record.copy(radiusM = null, samples = emptyList())), ZoneOffset.UTC)
        assertTrue(partial.contains("Güvenilir kestirim için veri yetersizdi"))
        assertFalse(partial.contains("<svg"))
        assertFalse(ReportBuilder.html(session, ZoneOffset.UTC).contains("Konum kestirimi"))
    }
}

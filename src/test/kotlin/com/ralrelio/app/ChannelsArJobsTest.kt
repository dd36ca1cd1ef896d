/*
 * Robolectric tests of the channels tab and the AR radar on a 2000 dp tall screen. The first test
 * checks band counts and back navigation. The second opens AR on a target without ARCore and sees
 * observations reach the engine in guide mode. The third feeds an ArLocatorEngine a synthetic walk
 * directly, then saves the result and opens it as a report.
 */
package com.ralrelio.app

import android.Manifest
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.ralrelio.app.ar.ArFrameInfo
import com.ralrelio.app.ar.ArLocatorEngine
import com.ralrelio.core.locate.LocateResult
import com.ralrelio.core.model.WifiObservation
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.roundToInt
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 8 and 9: channel analysis, AR radar and locator. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ChannelsArJobsTest : AppHarness() {

    private fun back() = activity().onBackPressedDispatcher.onBackPressed()

    @Test fun channelsTabCountsBandsOpensDetailAndShowsEmptyBand() {
        grant()
        serve(home, home5, cafe)
        launch()
        waitForText("Kafe Misafir")
        rule.onNodeWithText("Kanallar").performClick()
        waitForText("Kanal analizi")
        // home and cafe are 2.4 GHz and home5 is at 5180 MHz, giving the counts 2, 1 and 0; home
        // at 2437 MHz is channel 6.
        shows("2.4 GHz (2)", "5 GHz (1)", "6 GHz (0)", "Kanal doluluğu", "Kanal 6", "1 yayın")
        // The 5 GHz network is expected to be absent from the view the tab first shows.
        rule.onNodeWithText("Ev-Ag-5G").assertDoesNotExist()

        rule.onNodeWithText("Kafe Misafir").performClick()
        waitForText("Süzülmüş")
        back()
        waitForText("Kanal analizi")
        back()
        waitForText("WiFi Radar")

        rule.onNodeWithText("Kanallar").performClick()
        rule.onNodeWithText("6 GHz (0)").performClick()
        waitForText("6 GHz bandında yayın ölçülmedi")
    }

    @Test fun findButtonOpensArOnTheTargetInGuideModeAndFeedsItsEngine() {
        grant()
        // Robolectric has no ARCore: its install service cannot be bound, as on a device without it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The expected result is the "could not be determined" reason that decideArMode gives for
        // an availability outside its named cases.
        shadowOf(app).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE")
        serve(home, cafe)
        launch()
        waitForText("Kafe Misafir")
        rule.onNodeWithText("Kafe Misafir").performClick()
        rule.onNodeWithText("Bu yayını bul (rehber modu)").performClick()
        waitForText("Hedefi bırak")
        rule.onNodeWithText("6c:5a:b5:22:31:07").assertExists()
        waitForText("Rehber modu")
        waitForText("ARCore kullanılabilirliği belirlenemedi.")
        waitForText("Bu oturumda 0 ölçüm", substring = true)
        // Serving again produces a new observation of cafe, which the screen forwards to the
        // engine and the counter picks up.
        serve(home, cafe)
        waitForText("Bu oturumda 1 ölçüm", substring = true)

        rule.onNodeWithText("Hedefi bırak").performClick()
        waitForText("Bulmak istediğiniz yayını seçin")
        rule.onNodeWithText("Ev-Ag").performClick()
        waitForText("a4:2b:b0:10:00:01")
    }

    @Test fun walkAroundASourceGivesAnEstimateThatSavesAsALocatorReport() {
        // Source position as (x, z) in world metres, matching the frames' camX and camZ.
        val source = 5.0 to 2.0
        val engine = ArLocatorEngine()
        // A 3 m × 3 m loop with a diagonal, so that the walk is neither short nor collinear.
        val walk = (0..6).map { it * 0.5 to 0.0 } + (0..6).map { 3.0 to it * 0.5 } +
            (0..6).map { 3.0 - it * 0.5 to 3.0 } + (0..6).map { it * 0.5 to 3.0 - it * 0.5 }
        for ((x, z) in walk) {
            engine.onFrame(ArFrameInfo(true, x.toFloat(), 0f, z.toFloat()))
            val d = hypot(x - source.first, z - source.second)
            // A log-distance model; from (0,0), d = √29 ≈ 5.39 and 25·log10(d) ≈ 18.3, so the
            // reading is -58 dBm.
            val rssi = (-40 - 25 * log10(d)).roundToInt()
            engine.onObservation(WifiObservation(cafe.bssid, cafe.ssid, rssi, 2462, System.currentTimeMillis()))
            Thread.sleep(110)
        }
        val deadline = System.currentTimeMillis() + 15_000
        // Waits up to 15 s for an Estimate; if none arrives, the cast below fails the test.
        while (engine.state.value.result !is LocateResult.Estimate && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val estimate = engine.state.value.result as LocateResult.Estimate
        // The estimate's y is compared with the source's z coordinate.
        assertTrue("$estimate", hypot(estimate.x - source.first, estimate.y - source.second) < 1.5)
        // The loop is 3 + 3 + 3 + 3√2 ≈ 13.2 m long.
        assertTrue(engine.state.value.walkedM > 10f)

        app.repository.saveLocatorSession("Konum kestirimi · Kafe Misafir", engine.startedMs, engine.toRecord(cafe.bssid, cafe.ssid))
        engine.close()
        launch()
        rule.onNodeWithText("Raporlar").performClick()
        waitForText("Konum kestirimi · Kafe Misafir")
        // Seven points on each of four sides, so the report should show 28 readings.
        shows("${walk.size} ölçüm", "Konum kestirimi")
        rule.onNodeWithText("Konum kestirimi · Kafe Misafir").performClick()
        waitForText("Olası kaynak")
        shows("Belirsizlik", "Konumlu ölçüm", "Hedef")
    }
}

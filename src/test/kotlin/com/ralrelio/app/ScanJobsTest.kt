/*
 * Exercises the scan side of the app under Robolectric: networks are served through AppHarness,
 * the activity is launched, and results are read either from the Compose tree or from
 * app.repository.aps. Shadows of WifiManager and LocationManager are set up before or after launch
 * to fake a connection, disabled radios or a failing startScan. Because scanning runs
 * asynchronously, tests wait for text rather than asserting at once. The lifecycle test moves the
 * scenario between CREATED and RESUMED to show that scanning stops and restarts with the activity.
 */
package com.ralrelio.app

import android.location.LocationManager
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWifiInfo

/** Jobs 1–7: start, permission, scan list, filter and sort, banners, scan now, detail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ScanJobsTest : AppHarness() {
    /**
     * Looked up on each use from the application context; the double bang fails the test if the
     * service is missing.
     */
    private val wifi get() = app.getSystemService(WifiManager::class.java)!!

    /**
     * Root-relative y of the single node with this text; sorting names by it yields their
     * on-screen order from top to bottom.
     */
    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test fun startShowsTabsAndServedNetworks_scanLoopsFollowTheActivity() {
        grant()
        serve(home, cafe)
        launch()
        for (tab in listOf("Tarama", "AR Radar", "Kanallar", "Raporlar")) rule.onNodeWithText(tab).assertIsDisplayed()
        waitForText("Kafe Misafir")
        rule.onNodeWithText("Ev-Ag").assertIsDisplayed()

        // Stopped: the loops and the scan-result receiver are gone, so a new scan is not read.
        scenario.moveToState(Lifecycle.State.CREATED)
        // Real time passes both before and after home5 is served, and the main looper is drained
        // in between. A loop or receiver that was still active would therefore have had the chance
        // to read home5 before the assertion.
        Thread.sleep(300)
        serve(home, cafe, home5)
        ShadowLooper.idleMainLooper()
        Thread.sleep(300)
        assertTrue(app.repository.aps.value.none { it.bssid == home5.bssid })
        scenario.moveToState(Lifecycle.State.RESUMED)
        // After RESUMED the loops restart, so home5 must reach the repository within 5 s.
        rule.waitUntil(5_000) { app.repository.aps.value.any { it.bssid == home5.bssid } }
    }

    /**
     * Before the grant, the waiting text is shown and no networks are listed; the button must
     * request exactly the scanner's requiredPermissions.
     */
    @Test fun permissionButtonRequestsTheScannerPermissions_thenScans() {
        serve(home)
        launch()
        waitForText("İzin bekleniyor")
        rule.onNodeWithText("Ev-Ag").assertDoesNotExist()
        rule.onNodeWithText("İzin ver").performClick()
        val request = shadowOf(activity()).lastRequestedPermission
        assertArrayEquals(app.scanner.requiredPermissions(), request.requestedPermissions)

        grant()
        // IntArray is zero-filled, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        waitForText("Ev-Ag")
        rule.onNodeWithText("İzin ver").assertDoesNotExist()
    }

    @Test fun scanListShowsEveryServedAndConnectedNetwork() {
        grant()
        serve(home, home5, cafe, hidden)
        // The connected network is supplied only through connection info, so the count of 5
        // broadcasts shows that it is added to the four served networks.
        val connected = ShadowWifiInfo.newInstance()
        shadowOf(connected).setBSSID("D8:07:B6:00:00:01")
        shadowOf(connected).setSSID("Bagli-Ag")
        shadowOf(connected).setRssi(-62)
        shadowOf(connected).setFrequency(5745)
        shadowOf(wifi).setConnectionInfo(connected)
        launch()
        waitForText("Bagli-Ag")
        waitForText("(gizli ağ)")
        rule.onNodeWithText("5 yayın · son ölçüm", substring = true).assertExists()
        // The connected BSSID was set in upper case and must be shown in lower case.
        rule.onNodeWithText("d8:07:b6:00:00:01").assertExists()
        shows("a4:2b:b0:10:00:01", "-48", "Kanal 6", "2437 MHz", "Kanal 149", "WPA2", "Açık", "WPA2/WPA3", "WPA/WPA2",
            "Bilinmiyor", "≈ 1.8 m")
        // Two 5 GHz cards beside the band chip.
        assertEquals(3, rule.onAllNodesWithText("5 GHz").fetchSemanticsNodes().size)
    }

    @Test fun bandChipFiltersAndSortChipsOrder() {
        // ada is the weakest served network at -80 dBm and sits on 2417 MHz.
        val ada = StubAp("10:00:00:00:00:0a", "ada", -80, 2417)
        grant()
        serve(home, home5, cafe, hidden, ada)
        launch()
        waitForText("(gizli ağ)")
        val names = listOf("ada", "Ev-Ag", "Ev-Ag-5G", "Kafe Misafir", "(gizli ağ)")
        // Signal first: strongest at the top.
        assertEquals(listOf("Ev-Ag", "Ev-Ag-5G", "Kafe Misafir", "ada", "(gizli ağ)"), names.sortedBy(::top))
        rule.onNodeWithText("↕ Ad").performClick()
        rule.waitForIdle()
        // In name order, ada comes before Ev-Ag, so case is ignored, and "(gizli ağ)" comes last
        // even though "(" sorts before letters.
        assertEquals(names, names.sortedBy(::top))
        rule.onNodeWithText("↕ Kanal").performClick()
        rule.waitForIdle()
        assertEquals(listOf("(gizli ağ)", "ada", "Ev-Ag", "Kafe Misafir", "Ev-Ag-5G"), names.sortedBy(::top))

        // Index 0 is the band chip, because the cards come after it in the tree; after filtering,
        // only the 5 GHz network remains.
        rule.onAllNodesWithText("5 GHz")[0].performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Ev-Ag-5G").assertExists()
        rule.onNodeWithText("Kafe Misafir").assertDoesNotExist()
        rule.onNodeWithText("Ev-Ag").assertDoesNotExist()
    }

    @Test fun wifiOffLocationOffAndThrottledBannersOpenSettings() {
        grant()
        launch()
        @Suppress("DEPRECATION") wifi.setWifiEnabled(false)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        shadowOf(wifi).setStartScanSucceeds(false)
        // Wi-Fi off, location off and a failing startScan must each raise its own banner after a
        // manual refresh.
        rule.onNodeWithContentDescription("Taramayı yenile").performClick()
        waitForText("Wi-Fi kapalı", substring = true)
        waitForText("Konum servisi kapalı", substring = true)
        waitForText("tarama kısıtlaması etkin", substring = true)

        // The first two Ayarlar buttons belong to the Wi-Fi and location banners, in that order,
        // and each starts its own settings action.
        rule.onAllNodesWithText("Ayarlar")[0].performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity()).nextStartedActivity.action)
        rule.onAllNodesWithText("Ayarlar")[1].performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity()).nextStartedActivity.action)
    }

    @Test fun refreshButtonRequestsAndReadsAScanAtOnce() {
        grant()
        serve(home)
        launch()
        waitForText("Ev-Ag")
        // Results that no broadcast announces are read only by the immediate scan.
        serve(home, cafe, announce = false)
        rule.onNodeWithContentDescription("Taramayı yenile").performClick()
        // The wait of 2 s is short, so the new network must come from the scan triggered by the
        // button.
        rule.waitUntil(2_000) { rule.onAllNodesWithText("Kafe Misafir").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun cardOpensDetailWithLiveFactsAndBackReturns() {
        grant()
        serve(home, cafe)
        launch()
        waitForText("Kafe Misafir")
        rule.onNodeWithText("Kafe Misafir").performClick()
        waitForText("Süzülmüş")
        // The filtered value -71.0 equals the raw -71 because the filter's first output is the
        // first reading itself, and the trend still waits for more samples.
        shows("6c:5a:b5:22:31:07", "Orta", "-71.0 dBm", "Eğilim için ölçüm bekleniyor", "Tahmini uzaklık",
            "11 · 2.4 GHz", "2462 MHz", "Açık", "-71 dBm", "tarama", "Bu yayını bul (rehber modu)")
        rule.onNodeWithText("ölçüm, zaman damgalı", substring = true).assertExists()
        // Choosing the 10 dk window must not affect navigation: back returns to the main screen
        // and the detail is gone.
        rule.onNodeWithText("10 dk").performClick()
        activity().onBackPressedDispatcher.onBackPressed()
        waitForText("WiFi Radar")
        rule.onNodeWithText("Süzülmüş").assertDoesNotExist()
    }
}

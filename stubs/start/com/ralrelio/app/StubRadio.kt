// Stand-in radio, not part of the app: Robolectric's Wi-Fi shadow is this host's radio, and this
// file fills it with the access points of a plain list (stubs/access-points.txt), stamped as a
// fresh scan and announced with SCAN_RESULTS_AVAILABLE, the way a device delivers scan results.
package com.ralrelio.app

import android.content.Context
import android.content.Intent
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf

data class StubAp(
    val bssid: String,
    val ssid: String,
    val rssiDbm: Int,
    val frequencyMhz: Int,
    val capabilities: String = "[WPA2-PSK-CCMP][RSN-PSK-CCMP][ESS]",
    val widthMhz: Int = 20,
)

object StubRadio {
    private var lastStampUs = 0L

    /** `BSSID | SSID | RSSI | MHz | capabilities | width` per line; `#` starts a comment line. */
    fun parse(lines: List<String>): List<StubAp> = lines.map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { line ->
            val f = line.split('|').map { it.trim() }
            StubAp(f[0], f[1], f[2].toInt(), f[3].toInt(), f.getOrElse(4) { "" }, f.getOrNull(5)?.toIntOrNull() ?: 20)
        }

    /** Serves [aps] as the current scan results, stamped now on the boot clock; [announce] broadcasts them. */
    fun serve(context: Context, aps: List<StubAp>, announce: Boolean = true) {
        val wifi = context.getSystemService(WifiManager::class.java)
        // Each set gets a newer stamp than the last, as a new scan would.
        lastStampUs = maxOf(SystemClock.elapsedRealtime() * 1000, lastStampUs + 1000)
        shadowOf(wifi).setScanResults(aps.map { ap ->
            ScanResult().apply {
                BSSID = ap.bssid
                SSID = ap.ssid
                level = ap.rssiDbm
                frequency = ap.frequencyMhz
                capabilities = ap.capabilities
                timestamp = lastStampUs
                channelWidth = when (ap.widthMhz) {
                    40 -> ScanResult.CHANNEL_WIDTH_40MHZ
                    80 -> ScanResult.CHANNEL_WIDTH_80MHZ
                    160 -> ScanResult.CHANNEL_WIDTH_160MHZ
                    else -> ScanResult.CHANNEL_WIDTH_20MHZ
                }
            }
        })
        if (announce) context.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).setPackage(context.packageName))
    }
}

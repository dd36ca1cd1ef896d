/*
 * Wraps the platform Wi-Fi and location services to check scan prerequisites, start scans and map
 * results to WifiObservation records. A caller checks hasPermissions, isWifiEnabled and
 * isLocationEnabled, collects scanResultEvents, calls requestScan, then calls readScanResults each
 * time the flow emits. readConnection separately reads the joined access point. Both readers
 * return empty or null, not an exception, when permissions are missing or access is refused.
 */
package com.ralrelio.app.data

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.ralrelio.core.model.MeasurementSource
import com.ralrelio.core.model.WifiObservation
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class WifiScanner(context: Context) {

    private val appContext = context.applicationContext
    private val wifi = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val location = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * API 33 and later also need the nearby Wi-Fi devices permission, while older levels need only
     * fine location.
     */
    fun requiredPermissions(): Array<String> = if (Build.VERSION.SDK_INT >= 33) {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES)
    } else {
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * True only when every permission from requiredPermissions is granted, and both readers check
     * this before touching WifiManager.
     */
    fun hasPermissions(): Boolean = requiredPermissions()
        .all { ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED }

    fun isWifiEnabled(): Boolean = wifi.isWifiEnabled

    fun isLocationEnabled(): Boolean = LocationManagerCompat.isLocationEnabled(location)

    /**
     * Start a fresh scan. Returns false when the request is refused.
     * Results arrive asynchronously via [scanResultEvents].
     */
    fun requestScan(): Boolean = try {
        // A false return and a caught SecurityException both mean no scan was started.
        @Suppress("DEPRECATION") wifi.startScan()
    } catch (_: SecurityException) {
        false
    }

    /** Fires whenever new scan results are ready. */
    fun scanResultEvents(): Flow<Unit> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only a signal is sent, and callers fetch the actual results with
                // readScanResults.
                trySend(Unit)
            }
        }
        // Registration runs when the flow is collected, so each collector gets its own receiver.
        ContextCompat.registerReceiver(
            appContext,
            receiver,
            IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Unregisters when collection ends, so the receiver does not outlive the flow.
        awaitClose { appContext.unregisterReceiver(receiver) }
    }

    /** Current scan-result set mapped to domain observations. */
    fun readScanResults(): List<WifiObservation> {
        if (!hasPermissions()) return emptyList()
        val results = try {
            wifi.scanResults
        } catch (_: SecurityException) {
            return emptyList()
        } ?: return emptyList()

        // ScanResult.timestamp is microseconds since boot; convert to epoch ms.
        val bootEpochMs = System.currentTimeMillis() - SystemClock.elapsedRealtime()

        // Entries without a BSSID are dropped, and both readers lowercase the BSSID so they
        // produce the same form.
        return results.mapNotNull { r ->
            @Suppress("DEPRECATION")
            val bssid = r.BSSID ?: return@mapNotNull null
            val width = when (r.channelWidth) {
                ScanResult.CHANNEL_WIDTH_20MHZ -> 20
                ScanResult.CHANNEL_WIDTH_40MHZ -> 40
                ScanResult.CHANNEL_WIDTH_80MHZ -> 80
                // 80+80 MHz is reported as its 160 MHz total width.
                ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
                ScanResult.CHANNEL_WIDTH_320MHZ -> 320
                else -> null
            }
            // wifiStandard is read only from API 30, so older devices always get null.
            val standard = if (Build.VERSION.SDK_INT >= 30) when (r.wifiStandard) {
                ScanResult.WIFI_STANDARD_LEGACY -> "802.11a/b/g"
                ScanResult.WIFI_STANDARD_11N -> "Wi-Fi 4 (11n)"
                ScanResult.WIFI_STANDARD_11AC -> "Wi-Fi 5 (11ac)"
                ScanResult.WIFI_STANDARD_11AX -> "Wi-Fi 6 (11ax)"
                ScanResult.WIFI_STANDARD_11AD -> "802.11ad"
                ScanResult.WIFI_STANDARD_11BE -> "Wi-Fi 7 (11be)"
                else -> null
            } else null

            // timestampMs adds the boot epoch to the scan time in ms: with currentTimeMillis
            // 1,000,000 and elapsedRealtime 200,000, boot is 800,000, and a timestamp of 5,000,000
            // µs adds 5,000 for 805,000. A centerFreq0 of zero or less becomes null.
            WifiObservation(
                bssid = bssid.lowercase(),
                ssid = r.SSID ?: "",
                rssiDbm = r.level,
                frequencyMhz = r.frequency,
                timestampMs = bootEpochMs + r.timestamp / 1000,
                capabilities = r.capabilities ?: "",
                channelWidthMhz = width,
                centerFreqMhz = if (r.centerFreq0 > 0) r.centerFreq0 else null,
                standard = standard,
                source = MeasurementSource.SCAN,
            )
        }
    }

    /**
     * Single reading of the connected network via WifiInfo; null when the
     * BSSID is the placeholder address, rssi is -127 or below, or no frequency is known.
     */
    @Suppress("DEPRECATION")
    fun readConnection(): WifiObservation? {
        if (!hasPermissions()) return null
        val info: WifiInfo = try {
            wifi.connectionInfo
        } catch (_: SecurityException) {
            return null
        } ?: return null

        val bssid = info.bssid ?: return null
        if (bssid == "02:00:00:00:00:00" || info.rssi <= -127 || info.frequency <= 0) return null

        // UNKNOWN_SSID becomes empty, and otherwise one pair of surrounding quotes is stripped, so
        // "net" in quotes becomes net while an unquoted name is kept.
        var ssid = info.ssid
        if (ssid == WifiManager.UNKNOWN_SSID) ssid = null
        ssid = ssid?.removeSurrounding("\"") ?: ""

        // The timestamp is the read time, and channel width, centre frequency and standard are not
        // set here.
        return WifiObservation(
            bssid = bssid.lowercase(),
            ssid = ssid,
            rssiDbm = info.rssi,
            frequencyMhz = info.frequency,
            timestampMs = System.currentTimeMillis(),
            source = MeasurementSource.CONNECTION,
        )
    }
}

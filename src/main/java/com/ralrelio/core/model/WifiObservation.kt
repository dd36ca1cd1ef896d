/*
 * Serializable record of one Wi-Fi reading for a BSSID, with signal, frequency, time, optional
 * channel details and its measurement source.
 */
package com.ralrelio.core.model

import kotlinx.serialization.Serializable

/**
 * One observation of one BSSID.
 */
@Serializable
data class WifiObservation(
    val bssid: String,
    val ssid: String,
    val rssiDbm: Int,
    val frequencyMhz: Int,
    val timestampMs: Long,
    val capabilities: String = "",
    val channelWidthMhz: Int? = null,
    val centerFreqMhz: Int? = null,
    val standard: String? = null,
    val source: MeasurementSource = MeasurementSource.SCAN,
) {
    /**
     * Computed on each access from ssid; having no backing field, it is left out of serialized
     * output.
     */
    val isHidden: Boolean get() = ssid.isEmpty()
}

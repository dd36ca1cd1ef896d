package com.ralrelio.core.track

import com.ralrelio.core.model.Band
import com.ralrelio.core.model.Security
import com.ralrelio.core.model.WifiObservation
import com.ralrelio.core.rf.Channels
import com.ralrelio.core.rf.DistanceEstimate
import com.ralrelio.core.rf.SecurityParser
import com.ralrelio.core.signal.Trend

/** Current estimated state of one tracked access point at a given instant. */
data class ApState(
    val latest: WifiObservation,
    /** Kalman-filtered RSSI in dBm. */
    val filteredRssi: Double,
    val trend: Trend,
    /** Path-loss based distance estimate. */
    val distance: DistanceEstimate,
    /** Total observations folded into this AP's state. */
    val sampleCount: Int,
    /** Timestamp of the first observation of this AP. */
    val firstSeenMs: Long,
) {
    val bssid: String get() = latest.bssid
    /**
     * Band, channel and security are recomputed from latest on every read, so they always match
     * the newest accepted record.
     */
    val band: Band get() = Channels.band(latest.frequencyMhz)
    val channel: Int? get() = Channels.channel(latest.frequencyMhz)
    val security: Security get() = SecurityParser.parse(latest.capabilities)
    /**
     * Follows latest, which ApTracker replaces only with a record at least as new.
     */
    val lastSeenMs: Long get() = latest.timestampMs
}

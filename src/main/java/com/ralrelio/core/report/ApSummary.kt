/*
 * Holds one access point's scan statistics: identity, band, channel, security, signal range and
 * mean, sample count, and first and last sighting.
 */
package com.ralrelio.core.report

import com.ralrelio.core.model.Band
import com.ralrelio.core.model.Security

/**
 * Channel is nullable while frequencyMhz is not, so a summary can carry a frequency without a
 * channel number.
 */
data class ApSummary(
    val bssid: String,
    val ssid: String,
    val band: Band,
    val channel: Int?,
    val frequencyMhz: Int,
    val security: Security,
    val samples: Int,
    val minRssi: Int,
    val maxRssi: Int,
    val meanRssi: Double,
    val firstSeenMs: Long,
    val lastSeenMs: Long,
)

package com.ralrelio.core.report

import kotlinx.serialization.Serializable

/**
 * Record of a Wi-Fi locator session anchored to a single target BSSID.
 *
 * Holds the captured samples together with the target's estimated location,
 * the confidence radius, the RMS residual, a quality label and a
 * mirror-ambiguity flag.
 */
@Serializable
data class LocatorRecord(
    val targetBssid: String,
    val targetSsid: String,
    val samples: List<PositionedSample>,
    val estimateX: Double? = null,
    val estimateY: Double? = null,
    val radiusM: Double? = null,
    val rmsDb: Double? = null,
    val quality: String? = null,
    val mirrorAmbiguous: Boolean = false,
    /** Free-text user note (e.g. "near elevator", "outside west wall");
     *  empty when none was given. */
    val note: String = ""
)

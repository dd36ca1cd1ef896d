package com.ralrelio.core.rf

/** Distance in meters with an uncertainty band derived from RSSI spread/confidence. */
data class DistanceEstimate(
    val minM: Double,
    val likelyM: Double,
    val maxM: Double,
    /** True when computed from a learned per-network model instead of generic assumptions. */
    val calibrated: Boolean = false,
)

package com.ralrelio.app.data

/**
 * Taramacının ÇALIŞTIRMA durumu — kaydedilen oturum üzerinde iddia taşımaz, yalnız tanılık.
 */
data class ScanStatus(
    val permissionGranted: Boolean = false,
    val wifiEnabled: Boolean = true,
    val locationEnabled: Boolean = true,
    val throttled: Boolean = false,
    val lastRequestMs: Long = 0L,
    val lastRequestAccepted: Boolean = true,
    val lastFreshResultMs: Long = 0L,
    val freshMeasurements: Long = 0L,
)

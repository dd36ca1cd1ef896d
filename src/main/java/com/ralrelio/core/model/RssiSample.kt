package com.ralrelio.core.model

/** One timestamped RSSI reading of an access point. */
data class RssiSample(val timestampMs: Long, val rssiDbm: Int, val source: MeasurementSource)

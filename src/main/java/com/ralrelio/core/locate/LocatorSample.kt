package com.ralrelio.core.locate

/** One sample: a position and the RSSI measured there. */
data class LocatorSample(val x: Double, val y: Double, val rssiDbm: Double)

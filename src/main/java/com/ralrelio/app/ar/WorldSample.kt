package com.ralrelio.app.ar

/** Dünya-uzayı örneği: AR kamera pozu + o ana ait RSSI. */
data class WorldSample(val x: Float, val y: Float, val z: Float, val rssiDbm: Int, val timestampMs: Long)

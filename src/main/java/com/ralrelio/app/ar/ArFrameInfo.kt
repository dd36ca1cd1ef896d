package com.ralrelio.app.ar

/**
 * Kare başına kamera bilgisi: izleme durumu, dünya-uzayı kamera konumu, ileri yön ve
 * yukarı vektörün yatay bileşenleri (RadarMath.heading için).
 */
data class ArFrameInfo(
    val tracking: Boolean,
    val camX: Float,
    val camY: Float,
    val camZ: Float,
    val fwdX: Float = 0f,
    val fwdY: Float = 0f,
    val fwdZ: Float = -1f,
    val upX: Float = 0f,
    val upZ: Float = 0f,
)

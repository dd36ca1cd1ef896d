package com.ralrelio.core.locate

/** Either a location estimate or the reason no estimate could be made. */
sealed interface LocateResult {
  /**
   * A successful fit: position and uncertainty radius, with the fitted path-loss exponent and 1 m
   * RSSI. Like Insufficient, it also reports cells and apertureM.
   */
  data class Estimate(
    val x: Double,
    val y: Double,
    val radiusM: Double,    // location uncertainty, in metres
    val rmsDb: Double,      // residual RMS, in dB
    val pathLossExponent: Double,
    val rssiAt1m: Double,
    val quality: EstimateQuality,
    val mirrorAmbiguous: Boolean,
    val bounded: Boolean,
    val cells: Int,
    val apertureM: Double,
  ) : LocateResult

  /** Not enough data for an estimate. */
  data class Insufficient(
    val reason: InsufficientReason,
    val cells: Int,
    val apertureM: Double,
    val rssiSpanDb: Double,
  ) : LocateResult
}

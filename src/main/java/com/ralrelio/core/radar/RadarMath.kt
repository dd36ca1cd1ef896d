package com.ralrelio.core.radar

import kotlin.math.hypot

object RadarMath {

  /** Radar range steps in metres. */
  val RANGE_STEPS: DoubleArray = doubleArrayOf(3.0, 5.0, 10.0, 20.0, 40.0, 80.0)

  /**
   * Horizontal (world-XZ) forward vector with the up component taken out.
   * Returns null when the horizontal part is too short to take a heading from.
   */
  fun heading(fx: Double, fy: Double, fz: Double, upX: Double, upZ: Double): Heading? {
    val hx = fx - upX * fy
    val hz = fz - upZ * fy
    val len = hypot(hx, hz)
    if (len < 0.15) return null
    return Heading(hx / len, hz / len)
  }

  /** Low-pass blend of two headings (direction only), re-normalised. */
  fun smooth(prev: Heading?, next: Heading, alpha: Double): Heading {
    if (prev == null) return next
    val x = prev.x * (1 - alpha) + next.x * alpha
    val z = prev.z * (1 - alpha) + next.z * alpha
    val len = hypot(x, z)
    // Opposite headings cancel to zero, so fall back to next.
    if (len < 1e-6) return next
    return Heading(x / len, z / len)
  }

  /** Snap to the smallest step covering the requirement, with hysteresis so the ring doesn't
   *  flap when a sample sits near a boundary. */
  fun rangeFor(requiredM: Double, currentM: Double?): Double {
    // Keeps the current step while the need is above 40% of it. For example, a current 10 m ring
    // holds for needs from 4.1 to 10 m, and a 4 m need drops to 5.
    if (currentM != null && requiredM <= currentM && requiredM > currentM * 0.4) return currentM
    // Needs beyond 80 m clamp to the largest step.
    return RANGE_STEPS.firstOrNull { it >= requiredM } ?: RANGE_STEPS.last()
  }

  /**
   * Project a world-XZ offset onto radar axes given a unit screen-forward.
   * Returns (rightMeters, fwdMeters).
   */
  fun toRadar(dx: Double, dz: Double, h: Heading): Pair<Double, Double> {
    val right = -h.z * dx + h.x * dz
    val fwd = h.x * dx + h.z * dz
    return right to fwd
  }
}

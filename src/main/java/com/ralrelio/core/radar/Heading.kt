package com.ralrelio.core.radar

/** Unit heading in the world XZ plane. */
data class Heading(val x: Double, val z: Double)

/*
 * Pairs one rssiDbm reading with x, y coordinates and a timestamp in milliseconds.
 */
package com.ralrelio.core.report

import kotlinx.serialization.Serializable

@Serializable
data class PositionedSample(
    val x: Double,
    val y: Double,
    val rssiDbm: Int,
    val timestampMs: Long,
)

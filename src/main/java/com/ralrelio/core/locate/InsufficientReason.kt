/*
 * Reasons a location estimate can be rejected for insufficient input.
 */
package com.ralrelio.core.locate

enum class InsufficientReason {
    TOO_FEW_POINTS, APERTURE_TOO_SMALL, RSSI_TOO_FLAT
}

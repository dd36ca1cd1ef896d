package com.ralrelio.core.rf

import com.ralrelio.core.model.Band

/** Frequency ↔ band/channel helpers for the 2.4/5/6/60 GHz bands. */
object Channels {

    /**
     * Bands are contiguous: 5925 MHz is still 5 GHz and 5926 MHz starts 6 GHz.
     */
    fun band(frequencyMhz: Int): Band = when (frequencyMhz) {
        in 2400..2500 -> Band.GHZ_2_4
        in 5150..5925 -> Band.GHZ_5
        in 5926..7125 -> Band.GHZ_6
        in 57000..71000 -> Band.GHZ_60
        else -> Band.UNKNOWN
    }

    /**
     * Channel number for a frequency. For the 6 GHz band the numbering is
     * ch 1 = 5955 MHz = `(MHz - 5950) / 5`; this reuses low numbers
     * (1, 5, 9...) that also exist in the 2.4 GHz band, so callers should rely
     * on [band] for authoritative band detection rather than the channel number.
     */
    fun channel(frequencyMhz: Int): Int? = when (frequencyMhz) {
        // Channel 14 is 12 MHz above channel 13, off the 5 MHz grid; the formula would give (2484
        // - 2407) / 5 = 15.
        2484 -> 14
        in 2412..2472 -> (frequencyMhz - 2407) / 5
        in 5160..5925 -> (frequencyMhz - 5000) / 5
        // 6 GHz channel 2 sits below the 5955 MHz base, where the formula would go negative.
        5935 -> 2
        in 5955..7115 -> (frequencyMhz - 5950) / 5
        in 58320..70200 -> (frequencyMhz - 56160) / 2160
        else -> null
    }

    /** Occupied frequency range (MHz) for overlap visualization. */
    fun occupiedRangeMhz(frequencyMhz: Int, centerFreqMhz: Int?, widthMhz: Int?): ClosedFloatingPointRange<Double> {
        val width = (widthMhz ?: 20).toDouble()
        // For 20 MHz the primary frequency already is the center. Example: primary 5180, center
        // 5210, width 80 gives 5170..5250.
        val center = if (centerFreqMhz != null && centerFreqMhz > 0 && width > 20) {
            centerFreqMhz.toDouble()
        } else {
            frequencyMhz.toDouble()
        }
        return (center - width / 2.0)..(center + width / 2.0)
    }
}

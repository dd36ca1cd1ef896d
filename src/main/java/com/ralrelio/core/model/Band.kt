package com.ralrelio.core.model

/**
 * Wi-Fi frequency band. The order matters: channel load rows are sorted by ordinal.
 */
enum class Band(val label: String) {
    GHZ_2_4("2.4 GHz"),
    GHZ_5("5 GHz"),
    GHZ_6("6 GHz"),
    GHZ_60("60 GHz"),
    UNKNOWN("Bilinmiyor"),
}

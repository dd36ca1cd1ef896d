package com.ralrelio.core.model

/** Security scheme of a network, as parsed from its capability string. */
enum class Security(val label: String) {
    OPEN("Açık"),
    WEP("WEP"),
    WPA("WPA"),
    WPA_WPA2("WPA/WPA2"),
    WPA2("WPA2"),
    WPA2_WPA3("WPA2/WPA3"),
    WPA3("WPA3"),
    OWE("OWE"),
    ENTERPRISE("Kurumsal"),
    UNKNOWN("Bilinmiyor"),
}

/*
 * Maps a capabilities string to a Security value by uppercasing it, testing for marker substrings,
 * and returning the first match in priority order: enterprise, SAE, PSK variants, WEP, OWE, then
 * open.
 */
package com.ralrelio.core.rf

import com.ralrelio.core.model.Security

object SecurityParser {

    fun parse(capabilities: String): Security {
        if (capabilities.isBlank()) return Security.UNKNOWN
        val c = capabilities.uppercase()

        val hasSae = "SAE" in c
        val hasPsk = "PSK" in c
        val hasRsn = "RSN" in c || "WPA2" in c
        val hasWpa1 = Regex("""\[WPA-""").containsMatchIn(c)
        val hasEap = "EAP" in c || "SUITE_B" in c || "SUITE-B" in c

        // Order matters: "[WPA2-PSK-CCMP][WPA-PSK-TKIP]" sets PSK, RSN (via "WPA2") and WPA1,
        // giving WPA_WPA2, while any EAP marker wins over everything.
        return when {
            hasEap -> Security.ENTERPRISE
            hasSae && hasPsk -> Security.WPA2_WPA3
            hasSae -> Security.WPA3
            hasPsk && hasRsn && hasWpa1 -> Security.WPA_WPA2
            hasPsk && hasRsn -> Security.WPA2
            hasPsk -> Security.WPA
            "WEP" in c -> Security.WEP
            "OWE" in c -> Security.OWE
            else -> Security.OPEN
        }
    }
}

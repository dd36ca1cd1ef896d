/*
 * Renders the Wi-Fi scan list in Compose. The caller passes the tracked access points, a scan
 * status and callbacks. ScanScreen keeps only recently seen points, filters them by band and sorts
 * them, then shows each one as a card. The band and sort choices are local saveable state, while
 * the current time from rememberNow drives both the live filter and each card's staleness. Status
 * flags decide which banners appear above the list, and taps on refresh, on the permission button
 * or on a card are passed up through the callbacks instead of being handled here.
 */
package com.ralrelio.app.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrelio.app.data.ScanStatus
import com.ralrelio.core.model.Band
import com.ralrelio.core.model.Security
import com.ralrelio.core.track.ApState
import kotlin.math.roundToInt

/**
 * Holds no state besides the band and sort choices, and onOpen receives the BSSID of the tapped
 * card.
 */
@Composable
fun ScanScreen(
    aps: List<ApState>,
    status: ScanStatus,
    onScanNow: () -> Unit,
    onRequestPermission: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // now is a key of the live filter below and of the staleness checks in ApCard, so an AP drops
    // off the list once its window passes, even if aps itself has not changed.
    val now = rememberNow()
    val context = LocalContext.current
    // null means all bands, and rememberSaveable keeps both choices across configuration changes.
    var band by rememberSaveable { mutableStateOf<Band?>(null) }
    var sort by rememberSaveable { mutableStateOf(SortMode.SIGNAL) }

    val live = remember(aps, now) { liveAps(aps, now) }
    // Filtering and sorting are redone only when the live list, the band or the sort mode changes.
    val shown = remember(live, band, sort) {
        val filtered = live.filter { band == null || it.band == band }
        when (sort) {
            // Strongest first, because dBm values are less negative for stronger signals, so -50
            // sorts above -70.
            SortMode.SIGNAL -> filtered.sortedByDescending { it.filteredRssi }
            // isHidden is the first key and false sorts before true, so named networks come first,
            // ordered alphabetically without regard to case, and hidden ones follow.
            SortMode.NAME -> filtered.sortedWith(
                compareBy({ it.latest.isHidden }, { it.latest.ssid.lowercase() })
            )
            // Orders by frequency in MHz, so 2.4 GHz entries come before 5 GHz ones.
            SortMode.CHANNEL -> filtered.sortedBy { it.latest.frequencyMhz }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Header
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("WiFi Radar", style = MaterialTheme.typography.titleLarge)
                // A lastFreshResultMs of 0 is treated as no result yet, and the count shown is of
                // live APs, not of every entry in aps.
                Text(
                    if (status.lastFreshResultMs == 0L) {
                        "Henüz ölçüm alınmadı"
                    } else {
                        "${live.size} yayın · son ölçüm ${clock(status.lastFreshResultMs)} (${ago(now, status.lastFreshResultMs)})"
                    },
                    fontSize = 12.sp,
                    color = Palette.textDim,
                )
            }
            IconButton(onClick = onScanNow) {
                Icon(
                    Icons.Filled.Refresh,
                    contentDescription = "Taramayı yenile",
                    tint = Palette.accent,
                )
            }
        }

        // Permission / status banners
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Without permission only the permission banner shows. The Wi-Fi, location and
            // throttle banners are checked only after permission is granted, and any number of
            // them can appear together.
            when {
                !status.permissionGranted -> Banner(
                    Icons.Filled.Lock,
                    "Android, yakındaki Wi-Fi yayınlarını yalnızca konum izni verilirse bildirir. Konumunuz kaydedilmez.",
                    Palette.accent,
                ) {
                    TextButton(onClick = onRequestPermission) { Text("İzin ver") }
                }
                else -> {
                    if (!status.wifiEnabled) Banner(
                        Icons.Filled.Warning, "Wi-Fi kapalı. Tarama için Wi-Fi'yi açın.", Palette.warn,
                    ) {
                        // Opens the system Wi-Fi settings screen through the composition's
                        // context.
                        TextButton(onClick = {
                            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
                        }) { Text("Ayarlar") }
                    }
                    if (!status.locationEnabled) Banner(
                        Icons.Filled.Warning,
                        "Konum servisi kapalı. Android bu durumda tarama sonucu vermez.",
                        Palette.warn,
                    ) {
                        TextButton(onClick = {
                            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }) { Text("Ayarlar") }
                    }
                    // This banner only informs and has no action button, unlike the two before it.
                    if (status.throttled) Banner(
                        Icons.Filled.Info,
                        "Android tarama kısıtlaması etkin: 2 dakikada en fazla 4 tarama. " +
                            "Daha sık ölçüm için Geliştirici seçenekleri › \"Wi-Fi tarama " +
                            "kısıtlaması\"nı kapatın. Bağlı olduğunuz ağ saniyede bir ölçülmeye " +
                            "devam eder.",
                        Palette.warn,
                    )
                }
            }
        }

        // Filters
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Chip("Tümü", band == null) { band = null }
            // The 2.4 and 5 GHz chips always appear, and the 6 GHz chip appears only while some
            // live AP is on 6 GHz.
            listOf(Band.GHZ_2_4, Band.GHZ_5, Band.GHZ_6).forEach { b ->
                if (b != Band.GHZ_6 || live.any { it.band == Band.GHZ_6 }) {
                    Chip(b.label, band == b) { band = b }
                }
            }
            Spacer(Modifier.width(8.dp))
            // One sort chip per SortMode entry, placed after a gap so it stands apart from the
            // band chips.
            SortMode.entries.forEach { m ->
                Chip("↕ ${m.label}", sort == m) { sort = m }
            }
        }

        // The empty-state text depends only on permission, so a list that a band filter empties
        // also shows the granted-permission message.
        if (shown.isEmpty()) {
            EmptyState(
                if (status.permissionGranted) "Yayın görünmüyor" else "İzin bekleniyor",
                if (status.permissionGranted)
                    "Tarama sürüyor. Sonuçlar cihazın Wi-Fi alıcısından geldikçe burada listelenir."
                else
                    "Tarama için gereken izni verdiğinizde yakındaki yayınlar gerçek ölçümlerle listelenir.",
            )
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp, 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by bssid keeps each card's composition tied to its AP across re-sorts,
                // and LazyColumn requires these keys to be unique within shown.
                items(shown, key = { it.bssid }) { ap ->
                    ApCard(ap, now) { onOpen(ap.bssid) }
                }
            }
        }
    }
}

/** APs seen within this window count as "live" on the scan list. */
const val LIVE_WINDOW_MS = 180_000L

/** Cards of APs not seen for longer than this are dimmed. */
const val STALE_MS = 30_000L

/**
 * Keeps APs whose last sighting is at most LIVE_WINDOW_MS old, with the boundary included. With
 * nowMs 280_000, an AP last seen at 100_000 stays because 180_000 ms have passed, and one last
 * seen at 99_999 is dropped. A lastSeenMs later than nowMs gives a negative gap and is kept.
 */
fun liveAps(aps: List<ApState>, nowMs: Long): List<ApState> =
    aps.filter { nowMs - it.lastSeenMs <= LIVE_WINDOW_MS }

/**
 * Gives the band and sort chips the same look, where a selected chip shows an accent label on
 * accent colour at 16% opacity.
 */
@Composable
fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 12.sp) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Palette.surface,
            labelColor = Palette.textDim,
            selectedContainerColor = Palette.accent.copy(alpha = 0.16f),
            selectedLabelColor = Palette.accent,
        ),
    )
}

@Composable
fun ApCard(ap: ApState, now: Long, onClick: () -> Unit) {
    // The test is strictly greater than, so a card exactly 30_000 ms old is still fresh. A stale
    // card drops to 55% opacity and shows its age in the warn colour.
    val stale = now - ap.lastSeenMs > STALE_MS
    val dist = ap.distance
    Panel(
        Modifier
            .alpha(if (stale) 0.55f else 1f)
            .clickable(onClick = onClick),
        padding = 14.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SignalBars(ap.filteredRssi)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Hidden networks show a placeholder in the dim colour in place of their SSID.
                Text(
                    if (ap.latest.isHidden) "(gizli ağ)" else ap.latest.ssid,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = if (ap.latest.isHidden) Palette.textDim else Palette.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(ap.bssid, fontSize = 11.sp, color = Palette.textDim, style = mono)
            }
            Column(horizontalAlignment = Alignment.End) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // The printed number is the latest raw reading, but its colour comes from
                    // filteredRssi, as the signal bars do.
                    Text(
                        "${ap.latest.rssiDbm}",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = signalColor(ap.filteredRssi),
                    )
                    Text(
                        " dBm",
                        fontSize = 11.sp,
                        color = Palette.textDim,
                        modifier = Modifier.padding(bottom = 3.dp),
                    )
                }
                Text(
                    ago(now, ap.lastSeenMs),
                    fontSize = 11.sp,
                    color = if (stale) Palette.warn else Palette.textDim,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Pills
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null channel is shown as a question mark.
            Pill("Kanal ${ap.channel ?: "?"}", Palette.accent)
            Pill(ap.band.label)
            Pill("${ap.latest.frequencyMhz} MHz")
            SecurityPill(ap.security)
            Spacer(Modifier.weight(1f))
            // Only the likely estimate from ap.distance is shown, rounded by meters.
            Text(
                "≈ ${meters(dist.likelyM)} m",
                fontSize = 12.sp,
                color = Palette.textDim,
            )
        }
    }
}

@Composable
fun SecurityPill(security: Security) {
    // OPEN and WEP get the bad colour, WPA and WPA_WPA2 the warn colour, and UNKNOWN the dim
    // colour. Every other Security value falls through to good.
    val tint = when (security) {
        Security.OPEN, Security.WEP -> Palette.bad
        Security.WPA, Security.WPA_WPA2 -> Palette.warn
        Security.UNKNOWN -> Palette.textDim
        else -> Palette.good
    }
    Row(verticalAlignment = Alignment.CenterVertically) { Pill(security.label, tint) }
}

/**
 * roundToInt rounds ties toward positive infinity, so -67.5 gives -67, and it throws on NaN.
 */
fun Double.roundDbm(): Int = roundToInt()

@Composable
fun StatusDot(color: Color) {
    Spacer(Modifier.size(8.dp))
    Text("●", color = color, fontSize = 10.sp)
}

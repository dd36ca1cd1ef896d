/*
 * Builds the detail screen for one tracked broadcaster from an `ApState` and its list of
 * `RssiSample` readings, and lays out a header, live signal, guide-mode button, distance range,
 * chart, technical facts and recent samples. One `now` value and the saveable `windowMs` are read
 * by several of these sections, so the age text, the stale colouring and the chart window all
 * agree on the same moment. `DistanceRange` is a separate composable that draws the
 * `DistanceEstimate` on a logarithmic bar; `DetailScreen` calls it inside its distance panel.
 */
package com.ralrelio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrelio.core.model.MeasurementSource
import com.ralrelio.core.model.RssiSample
import com.ralrelio.core.rf.DistanceEstimate
import com.ralrelio.core.track.ApState
import java.util.Locale
import kotlin.math.ln

/**
 * Detail screen for a single broadcaster. The distance is shown as a range, not a single value.
 */
@Composable
fun DetailScreen(
    ap: ApState?,
    history: List<RssiSample>,
    onBack: () -> Unit,
    onFindInAr: () -> Unit,
) {
    // Taken once per composition and passed down, so the "ago" text, the stale check and the chart
    // window are all measured from the same instant.
    val now = rememberNow()
    // Saved across configuration changes. The default of 120 000 ms equals the "2 dk" option, so
    // that chip is highlighted on first show.
    var windowMs by rememberSaveable { mutableLongStateOf(120_000L) }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Text("←", fontSize = 22.sp) }
            Column(Modifier.weight(1f)) {
                // An empty SSID gets a placeholder label, and a null `ap` falls back to a generic
                // title, so the header always has text.
                Text(
                    text = ap?.latest?.ssid?.ifEmpty { "(gizli ağ)" } ?: "Yayın",
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With no `ap`, an empty string keeps the header layout intact under the title.
                Text(ap?.bssid ?: "", style = mono, fontSize = 12.sp, color = Palette.textDim)
            }
        }

        // The header above is drawn first, so the back button still works when the broadcaster has
        // dropped out of tracking.
        if (ap == null) {
            EmptyState("Yayın artık izlenmiyor", "Bu BSSID için kayıtlı ölçüm bulunamadı.")
            // Leaves only the outer Column. Everything below can treat `ap` as non-null through
            // the smart cast.
            return@Column
        }

        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ---- Live signal ----
            Panel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.Bottom) {
                            // The large number is the raw latest reading, but its colour and the
                            // label under it come from `filteredRssi`. The two can therefore
                            // disagree for a moment, for example a raw -58 shown in the colour of
                            // a weaker filtered -67.4.
                            Text(
                                "${ap.latest.rssiDbm}",
                                color = signalColor(ap.filteredRssi),
                                fontSize = 52.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(" dBm", color = Palette.textDim, fontSize = 16.sp,
                                modifier = Modifier.padding(bottom = 10.dp))
                        }
                        Text(signalLabel(ap.filteredRssi), color = signalColor(ap.filteredRssi),
                            fontWeight = FontWeight.Medium)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("Süzülmüş", color = Palette.textDim, fontSize = 11.sp)
                        // `Locale.US` keeps a dot as the decimal separator whatever the device
                        // locale is, so -67.44 becomes "-67.4 dBm".
                        Text(
                            "%.1f dBm".format(Locale.US, ap.filteredRssi),
                            style = mono, fontSize = 14.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("Son ölçüm", color = Palette.textDim, fontSize = 11.sp)
                        Text(
                            clock(ap.lastSeenMs),
                            style = mono,
                            fontSize = 14.sp,
                        )
                        // The age text turns to the warning colour once the last reading is older
                        // than `STALE_MS`, measured against the shared `now`.
                        Text(
                            ago(now, ap.lastSeenMs),
                            color = if (now - ap.lastSeenMs > STALE_MS) Palette.warn else Palette.textDim,
                            fontSize = 11.sp,
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                HorizontalDivider(color = Palette.outline)
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        trendSymbol(ap.trend.direction),
                        color = trendColor(ap.trend.direction),
                        fontSize = 18.sp,
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text(
                            trendText(ap.trend.direction),
                            color = trendColor(ap.trend.direction),
                            fontWeight = FontWeight.Medium,
                            fontSize = 14.sp,
                        )
                        // With no samples in the trend window a fixed message is shown instead of
                        // zeros. Otherwise spanSec 30.4, samples 12 and deltaDb 4.0 render as "Son
                        // 30 sn · 12 ölçüm · +4.0 dB", because `%+` always prints the sign.
                        Text(
                            if (ap.trend.samples == 0) "Son 45 sn içinde ölçüm yok"
                            else "Son %.0f sn · %d ölçüm · %+.1f dB".format(
                                Locale.US,
                                ap.trend.spanSec, ap.trend.samples, ap.trend.deltaDb,
                            ),
                            color = Palette.textDim,
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            // ---- Find it ----
            Button(
                onClick = onFindInAr,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("Bu yayını bul (rehber modu)") }

            // ---- Distance (range) ----
            Panel {
                SectionTitle("Tahmini uzaklık")
                Spacer(Modifier.height(8.dp))
                DistanceRange(ap.distance)
                Spacer(Modifier.height(8.dp))
                Text(
                    "RSSI'dan mesafe kesin ölçülemez: verici gücü, duvarlar ve yansımalar bilinmiyor. " +
                        "Gösterilen aralık bu belirsizliği kapsar; tek bir değere güvenmeyin.",
                    color = Palette.textDim, fontSize = 12.sp, lineHeight = 17.sp,
                )
            }

            // ---- Chart ----
            Panel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SectionTitle("Sinyal grafiği", Modifier.weight(1f))
                    // Tapping a label writes its millisecond value into `windowMs`. That
                    // recomposes the chip colours and hands the new window to `RssiChart` below.
                    for ((label, ms) in listOf("1 dk" to 60_000L, "2 dk" to 120_000L, "10 dk" to 600_000L)) {
                        Text(
                            label,
                            color = if (windowMs == ms) Palette.accent else Palette.textDim,
                            fontSize = 12.sp,
                            fontWeight = if (windowMs == ms) FontWeight.SemiBold else FontWeight.Normal,
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .clickableNoRipple { windowMs = ms },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Receives the whole history together with `now` and the selected window, so
                // changing the window needs no new data here.
                RssiChart(history, now, windowMs, Modifier.fillMaxWidth().height(180.dp))
                Text(
                    "Her nokta gerçek bir ölçümdür (dBm).",
                    color = Palette.textDim, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp),
                )
            }

            // ---- Technical facts ----
            Panel {
                SectionTitle("Yayın bilgileri")
                Spacer(Modifier.height(6.dp))
                KeyValue("BSSID", ap.bssid, mono = true)
                // A channel of null is printed as "?", and the band label is still shown.
                KeyValue("Kanal", "${ap.channel ?: "?"} · ${ap.band.label}")
                KeyValue("Frekans", "${ap.latest.frequencyMhz} MHz")
                KeyValue(
                    "Kanal genişliği",
                    ap.latest.channelWidthMhz?.let { "$it MHz" } ?: "Bildirilmedi",
                )
                KeyValue("Standart", ap.latest.standard ?: "Bildirilmedi")
                KeyValue("Güvenlik", ap.security.label)
                // The capabilities row appears only when that text has non-whitespace content.
                if (ap.latest.capabilities.isNotBlank()) {
                    KeyValue("Yetenekler", ap.latest.capabilities, mono = true)
                }
                KeyValue("İlk görülme", clock(ap.firstSeenMs))
                KeyValue("Toplam ölçüm", "${ap.sampleCount}")
            }

            // ---- Recent samples ----
            Panel {
                SectionTitle("Ölçüm geçmişi")
                // The count is capped at 40 to match `takeLast(40)` below. A 15-sample history
                // reads "Son 15", a 300-sample one reads "Son 40".
                Text(
                    "Son ${history.size.coerceAtMost(40)} ölçüm, zaman damgalı",
                    color = Palette.textDim, fontSize = 11.sp,
                )
                Spacer(Modifier.height(6.dp))
                // Recomputed only when `history` changes. `takeLast` keeps the tail of the list,
                // and reversing it puts the last element on the first row.
                val recent = remember(history) { history.takeLast(40).reversed() }
                for (s in recent) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(clock(s.timestampMs), style = mono, fontSize = 12.sp,
                            color = Palette.textDim, modifier = Modifier.width(78.dp))
                        Text("${s.rssiDbm} dBm", style = mono, fontSize = 13.sp,
                            color = signalColor(s.rssiDbm.toDouble()), modifier = Modifier.width(80.dp))
                        Text(
                            if (s.source == MeasurementSource.SCAN) "tarama" else "bağlantı",
                            color = Palette.textDim, fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/** Draws the distance as a range on a log scale from 0.3 m to 300 m. */
@Composable
fun DistanceRange(d: DistanceEstimate) {
    // The likely value is shown large, and the min–max range sits next to it in smaller dim text.
    Row(verticalAlignment = Alignment.Bottom) {
        Text("≈ ${meters(d.likelyM)} m", fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        Text(
            "olası aralık ${meters(d.minM)} – ${meters(d.maxM)} m",
            color = Palette.textDim, fontSize = 13.sp, modifier = Modifier.padding(bottom = 5.dp),
        )
    }
    Spacer(Modifier.height(10.dp))
    Canvas(Modifier.fillMaxWidth().height(14.dp)) {
        fun pos(m: Double): Float {
            // Maps metres to a 0..1 fraction on a log scale, clamped to 0.3–300 m. For 3 m:
            // ln(10)/ln(1000) = 1/3, and 30 m gives 2/3. Values outside the range stick to the
            // bar's ends.
            val v = (ln(m.coerceIn(0.3, 300.0)) - ln(0.3)) / (ln(300.0) - ln(0.3))
            return v.toFloat() * size.width
        }
        // Track.
        drawRoundRect(Palette.outline, size = size, cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.height / 2))
        // Range band.
        val l = pos(d.minM); val r = pos(d.maxM)
        // The band is at least 4 px wide, so a very narrow range, or one whose `maxM` maps left of
        // `minM`, still shows as a visible sliver at `l`.
        drawRoundRect(
            Palette.accent.copy(alpha = 0.35f),
            topLeft = Offset(l, 0f),
            size = androidx.compose.ui.geometry.Size(maxOf(r - l, 4f), size.height),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.height / 2),
        )
        // Likely marker.
        val x = pos(d.likelyM)
        // The marker reaches 2 px above and below the bar, so it stays visible over both the track
        // and the translucent band.
        drawLine(
            Palette.accent,
            Offset(x, -2f),
            Offset(x, size.height + 2f),
            strokeWidth = 4f,
        )
    }
    // Four labels spread with `SpaceBetween` roughly match the 0, 1/3, 2/3 and 1 positions that
    // `pos` gives each decade. Their text widths shift them a little away from the exact ticks.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        for (t in listOf("0.3 m", "3 m", "30 m", "300 m")) {
            Text(t, color = Palette.textDim, fontSize = 10.sp)
        }
    }
    // The green pill appears only when the estimate reports itself as calibrated. Otherwise
    // nothing is drawn below the labels.
    if (d.calibrated) {
        Pill("Saha ölçümleriyle kalibre edildi", Palette.good,
            modifier = Modifier.padding(top = 6.dp))
    }
}

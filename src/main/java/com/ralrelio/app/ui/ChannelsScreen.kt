/*
 * Renders a channel-analysis screen for Wi-Fi access points. Live APs from liveAps are filtered to
 * the selected band and sorted by filtered RSSI, strongest first. That one list feeds a spectrum
 * chart, per-channel occupancy bars and up to 30 AP cards, so each of them follows strongest-first
 * order. The selected band is held with rememberSaveable, so it survives recomposition and
 * configuration changes. SpectrumChart maps frequency linearly to x and clamped RSSI to y, then
 * draws each AP's occupied range as a flat-topped curve.
 */
package com.ralrelio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrelio.core.model.Band
import com.ralrelio.core.rf.Channels
import com.ralrelio.core.track.ApState

// ═══════════════════════════════════════════════════════════════
// Kanal Analizi — RSSI-vs-frekans spektrum grafiği
// ═══════════════════════════════════════════════════════════════

/** Tıklama efektsiz (ripple'sız) tıklanabilirlik. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // composed gives each use of the modifier its own remembered MutableInteractionSource, because
    // remember needs a composition, which a plain Modifier extension does not have.
    val interaction = remember { MutableInteractionSource() }
    clickable(interactionSource = interaction, indication = null, onClick = onClick)
}

@Composable
fun ChannelsScreen(aps: List<ApState>, onOpen: (String) -> Unit) {
    val now = rememberNow()
    var band by rememberSaveable { mutableStateOf(Band.GHZ_2_4) }
    // Recomputed only when the AP list or the current time changes.
    val live = remember(aps, now) { liveAps(aps, now) }
    val inBand = remember(live, band) {
        // Strongest-first order matters later: the chart labels the first six entries, and the
        // cards show the first 30.
        live.filter { it.band == band }.sortedByDescending { it.filteredRssi }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
    ) {
        Text(
            "Kanal analizi",
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 12.dp, start = 4.dp),
        )
        Text(
            "Son 3 dakikada ölçülen yayınların spektrum kullanımı",
            color = Palette.textDim,
            fontSize = 12.sp,
            modifier = Modifier.padding(start = 4.dp),
        )
        Spacer(Modifier.height(10.dp))

        // Band seçici
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Counts come from live, not inBand, so each chip shows its own band's total whatever
            // band is selected.
            listOf(Band.GHZ_2_4, Band.GHZ_5, Band.GHZ_6).forEach { b ->
                val count = live.count { it.band == b }
                Chip("${b.label} ($count)", selected = band == b) { band = b }
            }
        }
        Spacer(Modifier.height(8.dp))

        if (inBand.isEmpty()) {
            EmptyState(
                "${band.label} bandında yayın ölçülmedi",
                "Cihazınız bu bandı desteklemiyor olabilir ya da menzilde yayın yok.",
            )
            // Leaves the Column content early, so the chart, bars and cards are skipped. It also
            // guarantees that inBand is non-empty below, where maxOf, minOf and the division by
            // maxCount would otherwise fail.
            return@Column
        }

        // ── RSSI–frekans grafiği ──
        Panel(padding = 12.dp) {
            SpectrumChart(
                aps = inBand,
                band = band,
                modifier = Modifier.fillMaxWidth().height(230.dp),
            )
            Text(
                "Her eğri bir yayındır: genişlik kanal genişliğini, yükseklik ölçülen RSSI'ı gösterir.",
                color = Palette.textDim,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(12.dp))

        // ── Kanal dolulukları ──
        Panel {
            SectionTitle("Kanal doluluğu")
            Spacer(Modifier.height(6.dp))
            val byChannel = remember(inBand) {
                // APs with a null channel form a single group, shown as "?". Groups are sorted by
                // AP count, and the stable sort keeps ties in first-seen order, which is RSSI
                // order.
                inBand.groupBy { it.channel }.toList()
                    .sortedByDescending { (_, list) -> list.size }
            }
            val maxCount = byChannel.maxOf { it.second.size }
            byChannel.forEach { (ch, list) ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Kanal ${ch ?: "?"}", fontSize = 13.sp, modifier = Modifier.width(74.dp))
                    // En kalabalık kanala göre doluluk çubuğu
                    Canvas(Modifier.weight(1f).height(10.dp)) {
                        val h = size.height
                        drawRoundRect(
                            color = Palette.outline,
                            size = size,
                            cornerRadius = CornerRadius(h / 2),
                        )
                        // Bar length is relative to the busiest channel: 2 APs against a maximum
                        // of 4 fill half the width.
                        val frac = list.size.toFloat() / maxCount
                        drawRoundRect(
                            color = Palette.accent,
                            size = Size(size.width * frac, h),
                            cornerRadius = CornerRadius(h / 2),
                        )
                    }
                    Text(
                        "${list.size} yayın",
                        color = Palette.textDim,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(start = 10.dp).width(58.dp),
                    )
                    // The colour comes from the highest filtered RSSI, while the printed value is
                    // the highest raw latest.rssiDbm, so the two can differ.
                    val strongest = list.maxOf { it.filteredRssi }
                    Text(
                        "${list.maxOf { it.latest.rssiDbm }} dBm",
                        color = signalColor(strongest),
                        style = mono,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // ── Yayın kartları ──
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            inBand.take(30).forEach { ApCard(it, now) { onOpen(it.bssid) } }
        }
    }
}

// ── Spektrum (RSSI–frekans) çizimi ──

@Composable
private fun SpectrumChart(
    aps: List<ApState>,
    band: Band,
    modifier: Modifier,
) {
    val measurer = rememberTextMeasurer()
    val labelStyleDim = TextStyle(color = Palette.textDim, fontSize = 10.sp)

    Canvas(modifier) {
        // The left margin holds the dBm labels and the bottom margin holds the channel labels. The
        // plot height excludes the bottom margin, so the baseline sits at y = height.
        val padL = 30.dp.toPx()
        val padB = 18.dp.toPx()
        val width = size.width - padL
        val height = size.height - padB

        // Frekans aralığı
        val (fMin, fMax) = when (band) {
            // 2.4 GHz uses a fixed axis. Other bands span the APs' occupied ranges plus 20 MHz on
            // each side. For example, ranges from 5170 to 5250 give an axis from 5150 to 5270.
            Band.GHZ_2_4 -> 2400.0 to 2496.0
            else -> {
                val low = aps.minOf { Channels.occupiedRangeMhz(it.latest.frequencyMhz, it.latest.centerFreqMhz, it.latest.channelWidthMhz).start }
                val high = aps.maxOf { Channels.occupiedRangeMhz(it.latest.frequencyMhz, it.latest.centerFreqMhz, it.latest.channelWidthMhz).endInclusive }
                (low - 20.0) to (high + 20.0)
            }
        }
        val rssiMin = -100f
        val rssiMax = -20f

        // Maps fMin to padL and fMax to the right edge. On 2.4 GHz, 2448 MHz lands at padL + 0.5 ×
        // width.
        fun xOf(freq: Double) = padL + ((freq - fMin) / (fMax - fMin)).toFloat() * width
        // RSSI is clamped to -100..-20. Then -20 maps to y = 0 (top), -100 maps to the baseline,
        // and -60 maps to half of height.
        fun yOf(rssi: Float) = height * (1f - (rssi.coerceIn(rssiMin, rssiMax) - rssiMin) / (rssiMax - rssiMin))

        // Izgara + dBm etiketleri
        for (r in listOf(-30, -50, -70, -90)) {
            val y = yOf(r.toFloat())
            drawLine(Palette.outline, Offset(padL, y), Offset(size.width, y), strokeWidth = 1f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
            // Drawn in the left margin and raised 6 dp so the text sits roughly on its grid line.
            drawText(measurer, r.toString(), Offset(0f, y - 6.dp.toPx()), style = labelStyleDim)
        }

        // Kanal etiketleri (alt eksen)
        run {
            // Right edge of the last drawn label. Labels are walked in frequency order, and a
            // label is skipped unless it starts more than 4 px past that edge, which prevents
            // overlap.
            var lastRight = -1f
            // distinctBy keeps the first AP of each channel, which is its strongest because of the
            // sort. That AP's primary frequency places the label.
            aps.distinctBy { it.channel }.sortedBy { it.latest.frequencyMhz }.forEach { ap ->
                val label = (ap.channel ?: "?").toString()
                val layout = measurer.measure(label, labelStyleDim)
                val cx = xOf(ap.latest.frequencyMhz.toDouble()) - layout.size.width / 2f
                if (cx > lastRight + 4f) {
                    drawText(layout, topLeft = Offset(cx, height + 3.dp.toPx()))
                    lastRight = cx + layout.size.width
                }
            }
        }

        // Yayın eğrileri — zayıftan güçlüye çiz (güçlüler üstte, vurgulu)
        aps.withIndex().reversed().forEach { (i, ap) ->
            val range = Channels.occupiedRangeMhz(ap.latest.frequencyMhz, ap.latest.centerFreqMhz, ap.latest.channelWidthMhz)
            // The loop runs in reverse, so the weakest AP is drawn first and the strongest ends up
            // on top. i is still the rank in the strongest-first list.
            val color = signalColor(ap.filteredRssi)
            val x0 = xOf(range.start)
            val x1 = xOf(range.endInclusive)
            val top = yOf(ap.filteredRssi.toFloat())
            val mid = (x0 + x1) / 2
            // Each side curve takes 12% of the span. A curve 100 px wide gets 12 px curves at each
            // end.
            val shoulder = (x1 - x0) * 0.12f

            // The path rises from the baseline at x0 to the RSSI level, runs flat, then falls back
            // to the baseline at x1.
            val path = Path().apply {
                moveTo(x0, height)
                cubicTo(x0, height, x0, top, x0 + shoulder, top)
                lineTo(x1 - shoulder, top)
                cubicTo(x1, top, x1, height, x1, height)
            }
            // A faint fill goes under a stronger outline, so overlapping curves stay readable.
            drawPath(path, color.copy(alpha = 0.10f))
            drawPath(path, color.copy(alpha = 0.85f), style = Stroke(width = 1.5.dp.toPx()))

            // En güçlü birkaç yayına SSID etiketi
            if (i < 6) {
                // Empty SSIDs are shown as "(gizli)", and all names are cut to 14 characters.
                val name = ap.latest.ssid.ifEmpty { "(gizli)" }.take(14)
                val layout = measurer.measure(name, labelStyleDim.copy(color = color))
                // The label is centred over the curve, kept horizontally between padL and the
                // right edge, and never placed above the canvas top.
                drawText(layout, topLeft = Offset(
                    (mid - layout.size.width / 2).coerceIn(padL, size.width - layout.size.width),
                    (top - layout.size.height - 2f).coerceAtLeast(0f),
                ))
            }
        }

        // Alt eksen çizgisi
        drawLine(Palette.outline, Offset(padL, height), Offset(size.width, height), strokeWidth = 1f)
    }
}

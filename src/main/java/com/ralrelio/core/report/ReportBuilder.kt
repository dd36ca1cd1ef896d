/*
 * Turns a survey session's Wi-Fi observations into two exports: a flat CSV with one row per
 * observation, and a self-contained HTML report. For HTML, summarize groups observations per
 * BSSID, and channelLoad folds those summaries per band and channel. html then renders both as
 * tables, followed by an optional locator section with an SVG scatter plot. Every timestamp is
 * formatted in the caller's zone. The object holds no mutable state, only two immutable
 * formatters.
 */
package com.ralrelio.core.report

import com.ralrelio.core.model.MeasurementSource
import com.ralrelio.core.rf.Channels
import com.ralrelio.core.rf.SecurityParser
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** CSV + HTML rapor üretimi. */
object ReportBuilder {

    /**
     * The ISO form keeps the offset (for example +03:00), so CSV timestamps stay unambiguous
     * outside the given zone.
     */
    private val isoFmt: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME
    /**
     * This pattern carries no zone, so the HTML header prints zone.id next to the times.
     */
    private val humanFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")

    /**
     * Builds one summary per BSSID, sorted by mean RSSI with the strongest first; for readings
     * -60, -70 and -65 the mean is -65.0.
     */
    fun summarize(session: SurveySession): List<ApSummary> =
        session.observations.groupBy { it.bssid }.map { (bssid, obs) ->
            val latest = obs.maxBy { it.timestampMs }
            // Takes the first non-blank value in list order, not the newest. With none, "" goes to
            // SecurityParser.
            val caps = obs.firstOrNull { it.capabilities.isNotBlank() }?.capabilities ?: ""
            val ssid = obs.firstOrNull { it.ssid.isNotEmpty() }?.ssid ?: ""
            ApSummary(
                bssid = bssid,
                ssid = ssid,
                band = Channels.band(latest.frequencyMhz),
                channel = Channels.channel(latest.frequencyMhz),
                frequencyMhz = latest.frequencyMhz,
                security = SecurityParser.parse(caps),
                samples = obs.size,
                minRssi = obs.minOf { it.rssiDbm },
                maxRssi = obs.maxOf { it.rssiDbm },
                meanRssi = obs.map { it.rssiDbm.toDouble() }.average(),
                firstSeenMs = obs.minOf { it.timestampMs },
                lastSeenMs = latest.timestampMs,
            )
        }.sortedByDescending { it.meanRssi }

    /**
     * Summaries without a channel number are dropped. The key pairs band with channel, so equal
     * numbers in different bands stay separate. If two APs peak at -72 and -55, the row shows 2
     * APs and -55. Rows are sorted by band enum order, then by channel.
     */
    fun channelLoad(summaries: List<ApSummary>): List<ChannelLoad> =
        summaries.filter { it.channel != null }
            .groupBy { it.band to it.channel!! }
            .map { (key, v) ->
                ChannelLoad(key.first, key.second, v.size, v.maxOf { it.maxRssi })
            }
            .sortedWith(compareBy({ it.band.ordinal }, { it.channel }))

    // ---- CSV ----

    fun csv(session: SurveySession, zone: ZoneId): String = buildString {
        // The header names 12 columns, and each row below appends exactly 12 fields in the same
        // order.
        append("timestamp_iso,epoch_ms,ssid,bssid,rssi_dbm,frequency_mhz,channel,band,")
        append("width_mhz,security,standard,source\n")
        // Rows are written chronologically, whatever order the session holds them in.
        session.observations.sortedBy { it.timestampMs }.forEach { o ->
            append(isoFmt.format(Instant.ofEpochMilli(o.timestampMs).atZone(zone))).append(',')
            append(o.timestampMs).append(',')
            // SSIDs and other free text go through csvField. BSSID and numbers are appended raw.
            append(csvField(o.ssid)).append(',')
            append(o.bssid).append(',')
            append(o.rssiDbm).append(',')
            append(o.frequencyMhz).append(',')
            // An unknown channel or width leaves an empty field rather than a placeholder.
            append(Channels.channel(o.frequencyMhz) ?: "").append(',')
            append(csvField(Channels.band(o.frequencyMhz).label)).append(',')
            append(o.channelWidthMhz ?: "").append(',')
            append(csvField(SecurityParser.parse(o.capabilities).label)).append(',')
            append(csvField(o.standard ?: "")).append(',')
            // Every source other than SCAN is written as "connection".
            append(if (o.source == MeasurementSource.SCAN) "scan" else "connection").append('\n')
        }
    }

    /**
     * Quotes the field only when it contains a comma, quote, CR or LF, and doubles inner quotes.
     * For example, a"b,c becomes "a""b,c".
     */
    internal fun csvField(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else {
            s
        }

    // ---- HTML ----

    private fun esc(s: String): String = s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

    /**
     * Human-readable time in the given zone, used for the header and the per-AP first and last
     * seen columns.
     */
    private fun time(ms: Long, zone: ZoneId): String =
        humanFmt.format(Instant.ofEpochMilli(ms).atZone(zone))

    fun html(session: SurveySession, zone: ZoneId): String {
        // Summaries are computed once and reused for both the channel table and the AP table.
        val aps = summarize(session)
        val load = channelLoad(aps)
        return buildString {
            append("<!doctype html><html lang=\"tr\"><head><meta charset=\"utf-8\">")
            append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            append("<title>").append(esc(session.name)).append("</title><style>")
            append("body{font-family:system-ui,sans-serif;background:#0a0e14;color:#e6edf3;margin:0;padding:20px}")
            append("h1{font-size:22px;margin:0 0 4px}h2{font-size:16px;margin:28px 0 8px;color:#22d3ee}")
            append(".m{color:#8b98a9;font-size:13px}table{border-collapse:collapse;width:100%;font-size:13px}")
            append("th,td{text-align:left;padding:6px 8px;border-bottom:1px solid #1f2937}th{color:#8b98a9;font-weight:600}")
            append(".w{overflow-x:auto}.n{background:#121821;border-left:3px solid #f59e0b;padding:10px 12px;font-size:13px;margin-top:8px}")
            append("@media print{body{background:#fff;color:#000}h2{color:#036}.n{background:#f5f5f5}}")
            append("</style></head><body>")

            append("<h1>").append(esc(session.name)).append("</h1>")
            append("<div class=\"m\">")
            append(time(session.startedMs, zone)).append(" – ").append(time(session.endedMs, zone))
            append(" (").append(zone.id).append(")")
            // Session name, device, SSID, BSSID and note are escaped. Band labels and numbers are
            // inserted as they are.
            if (session.device.isNotBlank()) append(" · ").append(esc(session.device))
            append("<br>").append(session.observations.size).append(" ölçüm · ")
            append(aps.size).append(" erişim noktası</div>")

            append("<h2>Erişim noktaları</h2><div class=\"w\"><table><tr>")
            append("<th>SSID</th><th>BSSID</th><th>Bant</th><th>Kanal</th>")
            append("<th>Güvenlik</th><th>Ölçüm</th><th>RSSI min / ort / maks (dBm)</th>")
            append("<th>İlk görülme</th><th>Son görülme</th></tr>")
            aps.forEach { a ->
                append("<tr><td>").append(if (a.ssid.isEmpty()) "<i>(gizli)</i>" else esc(a.ssid))
                append("</td><td>").append(esc(a.bssid))
                append("</td><td>").append(a.band.label)
                append("</td><td>").append(a.channel ?: "?")
                append("</td><td>").append(esc(a.security.label))
                append("</td><td>").append(a.samples)
                append("</td><td>").append(a.minRssi).append(" / ")
                    .append(String.format(Locale.US, "%.1f", a.meanRssi)).append(" / ").append(a.maxRssi)
                append("</td><td>").append(time(a.firstSeenMs, zone))
                append("</td><td>").append(time(a.lastSeenMs, zone))
                append("</td></tr>")
            }
            append("</table></div>")

            append("<h2>Kanal doluluğu</h2><div class=\"w\"><table>")
            append("<tr><th>Bant</th><th>Kanal</th><th>Erişim noktası</th><th>En güçlü RSSI (dBm)</th></tr>")
            load.forEach { c ->
                append("<tr><td>").append(c.band.label).append("</td><td>").append(c.channel)
                append("</td><td>").append(c.apCount).append("</td><td>").append(c.strongestRssi)
                append("</td></tr>")
            }
            append("</table></div>")

            // The locator section appears only when the session carries a locator record.
            session.locator?.let { appendLocator(this, it) }

            append("<div class=\"n\">Tüm değerler cihazın Wi-Fi alıcısından alınan gerçek ölçümlerdir. ")
            append("RSSI'dan türetilen mesafe ve konum bilgileri tahmindir; duvarlar, yansımalar ")
            append("ve verici gücü sonucu etkiler.</div>")
            append("</body></html>")
        }
    }

    /**
     * Position, radius and residual are printed only when x, y and radius are all non-null;
     * otherwise a fallback sentence is shown. The plot is drawn whenever samples exist, even with
     * no estimate.
     */
    private fun appendLocator(sb: StringBuilder, loc: LocatorRecord) = with(sb) {
        append("<h2>Konum kestirimi: ")
            .append(esc(loc.targetSsid.ifEmpty { "(gizli)" }))
            .append(" · ").append(esc(loc.targetBssid)).append("</h2>")
        append("<div class=\"m\">").append(loc.samples.size).append(" konumlu ölçüm. ")
        val ex = loc.estimateX; val ey = loc.estimateY; val r = loc.radiusM
        if (ex != null && ey != null && r != null) {
            append(String.format(Locale.US, "Olası kaynak: x=%.1f m, y=%.1f m, belirsizlik ±%.1f m", ex, ey, r))
            loc.rmsDb?.let { append(String.format(Locale.US, ", model artığı %.1f dB", it)) }
            loc.quality?.let { append(", güven: ").append(esc(it)) }
            // Flags that the samples lie almost on a line, so the mirrored point across the path
            // fits equally well.
            if (loc.mirrorAmbiguous) {
                append(". Ölçüm yolu doğrusala yakın: kaynak yolun diğer yanında da olabilir")
            }
            append(".")
        } else {
            append("Güvenilir kestirim için veri yetersizdi; konum bildirilmedi.")
        }
        if (loc.note.isNotBlank()) append(" ").append(esc(loc.note))
        append("<br>Koordinatlar AR oturumunun başlangıç noktasına göre metre cinsindendir; ")
        append("coğrafi koordinat değildir.</div>")
        if (loc.samples.isNotEmpty()) append(svgPlot(loc))
    }

    /**
     * Requires non-empty samples, because min() and max() throw on empty lists; appendLocator
     * checks this first.
     */
    private fun svgPlot(loc: LocatorRecord): String {
        val ex = loc.estimateX; val ey = loc.estimateY; val r = loc.radiusM
        val xs = loc.samples.map { it.x } + listOfNotNull(ex)
        val ys = loc.samples.map { it.y } + listOfNotNull(ey)
        // Padding by radius plus 1 m keeps the uncertainty circle inside the box, and keeps every
        // span at least 2 m so the scale never divides by zero.
        val pad = (r ?: 0.0) + 1.0
        val minX = xs.min() - pad; val maxX = xs.max() + pad
        val minY = ys.min() - pad; val maxY = ys.max() + pad
        val w = 520.0
        // The longer axis maps to 520 units, preserving aspect ratio. For x in 0..8 with r=2, pad
        // is 3, the range is -3..11, and scale is 520/14 ≈ 37.1.
        val scale = w / maxOf(maxX - minX, maxY - minY)
        fun px(x: Double) = String.format(Locale.US, "%.1f", (x - minX) * scale)
        fun py(y: Double) = String.format(Locale.US, "%.1f", (y - minY) * scale)
        return buildString {
            // px(maxX) equals the scaled width, so the viewBox spans exactly the padded box. y is
            // not flipped, so larger y is drawn lower.
            append("<svg viewBox=\"0 0 ").append(px(maxX)).append(' ').append(py(maxY))
            append("\" style=\"max-width:520px;width:100%;background:#121821;border-radius:8px;margin-top:10px\">")
            if (ex != null && ey != null) {
                // Belirsizlik dairesi + olası kaynak noktası
                append("<circle cx=\"").append(px(ex)).append("\" cy=\"").append(py(ey))
                // Radius is scaled with the same factor as the coordinates, so the circle matches
                // the metre-based uncertainty.
                append("\" r=\"").append(String.format(Locale.US, "%.1f", (r ?: 0.0) * scale))
                append("\" fill=\"rgba(34,211,238,.15)\" stroke=\"#22d3ee\" stroke-dasharray=\"4 3\"/>")
                append("<circle cx=\"").append(px(ex)).append("\" cy=\"").append(py(ey))
                append("\" r=\"4\" fill=\"#22d3ee\"/>")
            }
            // Ölçüm noktaları: sinyale göre yeşil→kırmızı.
            loc.samples.forEach { s ->
                val t = ((s.rssiDbm + 90) / 50.0).coerceIn(0.0, 1.0)
                val hue = (120 * t).toInt()
                append("<circle cx=\"").append(px(s.x)).append("\" cy=\"").append(py(s.y))
                // The nested title element gives each point a hover tooltip with its RSSI.
                append("\" r=\"3\" fill=\"hsl(").append(hue).append(",85%,55%)\">")
                append("<title>").append(s.rssiDbm).append(" dBm</title></circle>")
            }
            append("</svg>")
        }
    }
}

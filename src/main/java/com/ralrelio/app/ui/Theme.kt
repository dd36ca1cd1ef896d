/*
 * Supplies the app's dark Material theme and turns raw values into display text, colours and
 * symbols. These values are signal strength in dBm, trend direction, estimate quality and
 * epoch-millisecond timestamps. The signal colour and label use the same dBm cutoffs, so a
 * reading's colour and wording stay matched. The time helpers format in the device's default zone
 * at each call.
 */
package com.ralrelio.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ralrelio.core.locate.EstimateQuality
import com.ralrelio.core.signal.TrendDirection

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The container slots reuse the surface colours, so container-based components match plain
 * surfaces.
 */
private val scheme = darkColorScheme(
    primary = Palette.accent,
    onPrimary = Color(0xFF00252C),
    secondary = Palette.violet,
    background = Palette.bg,
    onBackground = Palette.text,
    surface = Palette.surface,
    onSurface = Palette.text,
    surfaceVariant = Palette.surfaceHigh,
    onSurfaceVariant = Palette.textDim,
    error = Palette.bad,
    outline = Palette.outline,
    surfaceContainer = Palette.surface,
    surfaceContainerHigh = Palette.surfaceHigh,
)

/**
 * Only the font family is set; every other text attribute is left unspecified.
 */
val mono = TextStyle(fontFamily = FontFamily.Monospace)

@Composable
fun RalreLioTheme(content: @Composable () -> Unit) {
    // Starts from the default typography and overrides just the two title styles.
    val base = Typography()
    MaterialTheme(
        colorScheme = scheme,
        typography = base.copy(
            titleLarge = base.titleLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp),
            titleMedium = base.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        ),
        content = content,
    )
}

/** dBm → renk ölçeği (zayıf→güçlü). */
fun signalColor(rssiDbm: Double): Color = when {
    // The cutoffs are checked from strongest down, and the first match wins. For example, -70 dBm
    // fails -55 and -67 but meets -75, so it maps to Palette.warn.
    rssiDbm >= -55 -> Palette.good
    rssiDbm >= -67 -> Palette.fair
    rssiDbm >= -75 -> Palette.warn
    rssiDbm >= -85 -> Palette.poor
    else -> Palette.bad
}

/**
 * These cutoffs must stay identical to those in signalColor, or the label and colour will
 * disagree.
 */
fun signalLabel(rssiDbm: Double): String = when {
    rssiDbm >= -55 -> "Çok güçlü"
    rssiDbm >= -67 -> "Güçlü"
    rssiDbm >= -75 -> "Orta"
    rssiDbm >= -85 -> "Zayıf"
    else -> "Çok zayıf"
}

/**
 * The `when` lists every enum value with no else branch, so a new TrendDirection fails to compile
 * until this function, trendSymbol and trendColor all handle it.
 */
fun trendText(d: TrendDirection): String = when (d) {
    TrendDirection.STRENGTHENING -> "Sinyal güçleniyor · yaklaşıyorsunuz"
    TrendDirection.WEAKENING -> "Sinyal zayıflıyor · uzaklaşıyorsunuz"
    TrendDirection.STABLE -> "Sinyal sabit"
    TrendDirection.UNKNOWN -> "Eğilim için ölçüm bekleniyor"
}

fun trendSymbol(d: TrendDirection): String = when (d) {
    TrendDirection.STRENGTHENING -> "▲"
    TrendDirection.WEAKENING -> "▼"
    TrendDirection.STABLE -> "●"
    TrendDirection.UNKNOWN -> "…"
}

fun trendColor(d: TrendDirection): Color = when (d) {
    TrendDirection.STRENGTHENING -> Palette.good
    TrendDirection.WEAKENING -> Palette.bad
    TrendDirection.STABLE -> Palette.accent
    TrendDirection.UNKNOWN -> Palette.textDim
}

fun qualityText(q: EstimateQuality): String = when (q) {
    EstimateQuality.HIGH -> "yüksek güven"
    EstimateQuality.MEDIUM -> "orta güven"
    EstimateQuality.LOW -> "düşük güven"
}

/**
 * Formatters are immutable, so one shared instance serves every call.
 */
private val clockFmt = DateTimeFormatter.ofPattern("HH:mm:ss")
private val dateFmt = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

fun clock(ms: Long): String =
    clockFmt.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

fun dateTime(ms: Long): String =
    dateFmt.format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

fun ago(nowMs: Long, thenMs: Long): String {
    // Integer division truncates, and the clamp turns future timestamps into "şimdi". For example,
    // a 125000 ms gap gives s = 125, which formats as "2 dk önce".
    val s = ((nowMs - thenMs) / 1000).coerceAtLeast(0)
    return when {
        s < 2 -> "şimdi"
        s < 60 -> "${s} sn önce"
        s < 3600 -> "${s / 60} dk önce"
        else -> "${s / 3600} sa önce"
    }
}

/** Metreyi okunur biçimde verir (10 m altı tek ondalıklı). */
fun meters(m: Double): String = if (m < 10) "%.1f".format(Locale.US, m) else "%.0f".format(Locale.US, m)

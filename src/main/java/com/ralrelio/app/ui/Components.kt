/*
 * Shared Compose pieces used across the screens: a once-a-second clock, a surface card, labels,
 * banners, key/value rows, signal bars, an RSSI-over-time chart and icon aliases. Colours come
 * from Palette, and signalColor gives bars, chart dots and radar dots the same colour for the same
 * RSSI. rememberNow is what makes age texts and liveness windows update without new data arriving.
 */
package com.ralrelio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrelio.core.model.RssiSample
import kotlinx.coroutines.delay

/** Saniyede bir ilerleyen duvar saati (ms); "x sn önce" metinleri ve canlılık penceresi için. */
@Composable
fun rememberNow(): Long {
    // The loop stops only when leaving composition cancels the producer inside delay; ticks are
    // one second apart but are not aligned to whole seconds.
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    return now
}

/** Yuvarlatılmış yüzey kartı. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is given to background and border so that their corners line up.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier
            .fillMaxWidth()
            .background(Palette.surface, shape)
            .border(1.dp, Palette.outline, shape)
            .padding(padding),
        content = content,
    )
}

/** Küçük etiket; renk hem metni hem zemini (saydam) belirler. */
@Composable
fun Pill(text: String, color: Color = Palette.textDim, modifier: Modifier = Modifier) {
    Text(
        text,
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        modifier = modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

@Composable
fun EmptyState(title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Palette.text)
        Spacer(Modifier.size(6.dp))
        Text(body, fontSize = 13.sp, color = Palette.textDim, lineHeight = 18.sp)
    }
}

/** Durum bandı: simge, açıklama ve isteğe bağlı eylem düğmesi. */
@Composable
fun Banner(
    icon: ImageVector,
    text: String,
    color: Color,
    action: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(start = 12.dp, top = 10.dp, bottom = 10.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(10.dp))
        // weight(1f) takes the width left after the icon, which pushes an optional action to the
        // end of the row.
        Text(text, Modifier.weight(1f), color = Palette.text, fontSize = 12.sp, lineHeight = 16.sp)
        action?.invoke()
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun KeyValue(key: String, value: String, mono: Boolean = false) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(key, color = Palette.textDim, fontSize = 13.sp, modifier = Modifier.padding(end = 12.dp))
        Text(
            value,
            color = Palette.text,
            fontSize = 13.sp,
            style = if (mono) com.ralrelio.app.ui.mono else androidx.compose.ui.text.TextStyle.Default,
        )
    }
}

/** Dört çubuklu sinyal göstergesi; dolu çubuk sayısı signalLabel sınırlarını izler. */
@Composable
fun SignalBars(rssi: Double) {
    // The first threshold met wins; for example -70 dBm fails -67 but meets -75, giving 2 bars,
    // and exactly -55 gives 4.
    val filled = when {
        rssi >= -55 -> 4
        rssi >= -67 -> 3
        rssi >= -75 -> 2
        rssi >= -85 -> 1
        else -> 0
    }
    val color = signalColor(rssi)
    Canvas(Modifier.size(22.dp)) {
        val gap = size.width / 10
        // Four bars and three gaps fill the width; on 22 dp, gap = 2.2 and barW = (22 - 6.6) / 4 =
        // 3.85.
        val barW = (size.width - 3 * gap) / 4
        for (i in 0 until 4) {
            // Bar i is (i + 1) quarters tall, and its top is placed at height minus h so that all
            // bars share the bottom edge.
            val h = size.height * (i + 1) / 4
            drawRoundRect(
                color = if (i < filled) color else Palette.outline,
                topLeft = Offset(i * (barW + gap), size.height - h),
                size = Size(barW, h),
                cornerRadius = CornerRadius(barW / 3),
            )
        }
    }
}

/** RSSI–zaman grafiği: [windowMs] kadar geriye, -100…-20 dBm ölçeğinde; her nokta bir ölçüm. */
@Composable
fun RssiChart(history: List<RssiSample>, now: Long, windowMs: Long, modifier: Modifier) {
    // Keeps readings aged 0 to windowMs; readings with a timestamp after now have a negative age
    // and are dropped. The line joins points in list order.
    val shown = history.filter { now - it.timestampMs in 0..windowMs }
    Box(modifier) {
        Canvas(Modifier.matchParentSize()) {
            // Age 0 is at the right edge and age windowMs at the left; with a 60 s window, a
            // reading 15 s old sits at 0.75 of the width.
            fun xOf(t: Long) = size.width * (1f - (now - t).toFloat() / windowMs)
            // Values are clamped to -100 to -20 dBm; -60 maps to 40 / 80 = 0.5, so it sits at half
            // height, and -20 is at the top.
            fun yOf(rssi: Int) = size.height * (1f - ((rssi.coerceIn(-100, -20) + 100) / 80f))
            for (r in listOf(-30, -50, -70, -90)) {
                drawLine(Palette.outline, Offset(0f, yOf(r)), Offset(size.width, yOf(r)), strokeWidth = 1f)
            }
            if (shown.size > 1) {
                val path = Path()
                shown.forEachIndexed { i, s ->
                    if (i == 0) path.moveTo(xOf(s.timestampMs), yOf(s.rssiDbm))
                    else path.lineTo(xOf(s.timestampMs), yOf(s.rssiDbm))
                }
                drawPath(path, Palette.accent.copy(alpha = 0.6f), style = Stroke(width = 1.5.dp.toPx()))
            }
            for (s in shown) {
                drawCircle(signalColor(s.rssiDbm.toDouble()), 3.dp.toPx(), Offset(xOf(s.timestampMs), yOf(s.rssiDbm)))
            }
        }
        // Laid over the empty grid so the chart keeps its size when there is nothing to plot.
        if (shown.isEmpty()) {
            Text("Bu aralıkta ölçüm yok", Modifier.align(Alignment.Center), color = Palette.textDim, fontSize = 12.sp)
        }
    }
}

/** Uygulamanın kullandığı simgeler. */
object MaterialSymbols {
    val Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Delete: ImageVector get() = Icons.Filled.Delete
    val Share: ImageVector get() = Icons.Filled.Share
}

@Composable
fun MaterialSymbol(
    symbol: ImageVector,
    contentDescription: String?,
    tint: Color = Palette.text,
    modifier: Modifier = Modifier,
) {
    // Passed positionally in Icon's own order: vector, description, modifier, tint.
    Icon(symbol, contentDescription, modifier, tint)
}

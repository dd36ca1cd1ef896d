/*
 * Two Compose screens for field-survey reports: a recorder with a list of saved sessions, and a
 * detail view for one session. ReportsScreen switches between a start form and a live status panel
 * depending on whether recording is null, then lists the sessions. It keeps no recording state of
 * its own except the draft name; start, stop and open go out through the callbacks.
 * ReportDetailScreen takes an already-loaded SurveySession, where null means it could not be read.
 * It derives per-access-point summaries and channel load through ReportBuilder and shows them.
 * Sharing and deletion are left to the caller, and delete must first be confirmed in a dialog.
 */
package com.ralrelio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralrelio.app.data.RecordingState
import com.ralrelio.app.data.SessionMeta
import com.ralrelio.core.report.ReportBuilder
import com.ralrelio.core.report.SurveySession

import java.util.Locale

/** Reports tab content: recorder controls + saved-session list. */
@Composable
fun ReportsScreen(
    recording: RecordingState?,
    sessions: List<SessionMeta>,
    onStart: (String) -> Unit,
    onStop: () -> Unit,
    onOpen: (String) -> Unit
) {
    // The elapsed-time line below is computed from this value, so that line changes only when
    // rememberNow yields a new time.
    val now = rememberNow()
    // rememberSaveable lets the draft name survive configuration changes such as rotation; it is
    // cleared only after a successful start tap.
    var name by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            .padding(bottom = 24.dp), Arrangement.Top, Alignment.Start,
    ) {
        Text("Saha raporları", Modifier.padding(start = 4.dp, top = 12.dp),
            style = MaterialTheme.typography.titleLarge)
        Text("Ölçümleri kaydedin, HTML veya CSV olarak paylaşın",
            Modifier.padding(start = 4.dp), color = Palette.textDim, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))

        Panel {
            // A non-null recording means a session is in progress, so only one of the two panels
            // (start form or live status) is ever shown.
            if (recording == null) {
                SectionTitle("Yeni saha ölçümü")
                Spacer(Modifier.height(8.dp))
                // Input is truncated to its first 60 characters on every change, so pasted longer
                // text is cut rather than rejected.
                OutlinedTextField(name, { name = it.take(60) }, Modifier.fillMaxWidth(),
                    singleLine = true, label = { Text("Örn. Salon katı tarama") })
                Spacer(Modifier.height(10.dp))
                Button(
                    {
                        // A blank or whitespace-only name falls back to a generated title built
                        // from the current time via dateTime. The field is then reset so the next
                        // session starts empty.
                        onStart(name.trim().ifEmpty { "Saha ölçümü " + dateTime(System.currentTimeMillis()) })
                        name = ""
                    },
                    Modifier.fillMaxWidth().height(48.dp),
                ) { Text("Kaydı başlat") }
                Text(
                    "Kayıt sırasında alınan her gerçek ölçüm zaman damgasıyla saklanır. " +
                        "Kayıt yalnızca uygulama açıkken sürer.",
                    Modifier.padding(top = 8.dp), color = Palette.textDim, fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("●", color = Palette.bad, fontSize = 14.sp)
                    Spacer(Modifier.width(8.dp))
                    Text("Kayıt sürüyor", color = Palette.bad, fontWeight = FontWeight.SemiBold)
                }
                Text(recording.name, Modifier.padding(top = 6.dp), fontSize = 15.sp)
                // The difference is clamped to 0 so that a now value earlier than startedMs shows
                // 0 seconds instead of a negative count.
                val elapsed = ((now - recording.startedMs).coerceAtLeast(0)) / 1000
                Text(
                    "${recording.observationCount} ölçüm · $elapsed sn · başlangıç " +
                        clock(recording.startedMs), color = Palette.textDim, fontSize = 12.sp,
                )
                Spacer(Modifier.height(12.dp))
                // onStop is passed straight through; building the report that the label promises
                // is left to the caller.
                Button(
                    onStop, Modifier.fillMaxWidth().height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Palette.bad, contentColor = Palette.bg,
                    ),
                ) { Text("Kaydı durdur ve raporu oluştur") }
            }
        }

        Spacer(Modifier.height(18.dp))
        SectionTitle("Kayıtlı oturumlar", Modifier.padding(start = 4.dp))
        Spacer(Modifier.height(8.dp))

        // The empty-state text names the AR Radar locator as the second way a session can appear
        // here.
        if (sessions.isEmpty()) {
            EmptyState("Henüz rapor yok", "Bir saha ölçümü kaydedin ya da AR Radar'da " +
                "konum kestirimini rapora kaydedin.")
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each card opens its session by id. The locator pill appears only when hasLocator
                // is true, while the observation and broadcast counts are always shown.
                sessions.forEach { s ->
                    Panel(Modifier.clickable { onOpen(s.id) }, padding = 14.dp) {
                        Text(s.name, fontWeight = FontWeight.SemiBold, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        Text(dateTime(s.startedMs), color = Palette.textDim, fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top) {
                            Pill("${s.observations} ölçüm", Palette.accent)
                            Pill("${s.accessPoints} yayın")
                            if (s.hasLocator) Pill("Konum kestirimi", Palette.violet)
                        }
                    }
                }
            }
        }
    }
}

/** One saved report: statistics, channel load and export actions. */
@Composable
fun ReportDetailScreen(
    session: SurveySession?,
    onBack: () -> Unit,
    onShare: (csv: Boolean) -> Unit,
    onDelete: () -> Unit
) {
    // Plain remember rather than rememberSaveable, so a pending delete confirmation is dropped if
    // the screen is recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { MaterialSymbol(MaterialSymbols.Back, "Geri") }
            Text(session?.name ?: "Rapor", Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            // Delete is offered only for a loaded session, which also keeps the dialog unreachable
            // in the unreadable case.
            if (session != null) {
                IconButton({ confirmDelete = true }) {
                    MaterialSymbol(MaterialSymbols.Delete, "Sil")
                }
            }
        }

        if (session == null) {
            EmptyState("Rapor okunamadı", "Oturum dosyası bulunamadı ya da bozuk.")
            // Returns from the Column's content lambda, so none of the report sections below
            // render for a missing session.
            return@Column
        }

        // summarize reruns only when the session key changes, and channelLoad is keyed on its
        // result, so the two derived values stay in step without recomputing on every
        // recomposition.
        val summaries = remember(session) { ReportBuilder.summarize(session) }
        val channels = remember(summaries) { ReportBuilder.channelLoad(summaries) }

        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            Arrangement.spacedBy(12.dp), Alignment.Start,
        ) {
            // Overview
            Panel {
                KeyValue("Başlangıç", dateTime(session.startedMs))
                KeyValue("Bitiş", dateTime(session.endedMs))
                KeyValue("Ölçüm sayısı", session.observations.size.toString())
                // The access-point count is the number of summaries, not the number of
                // observations, so repeated sightings of one BSSID are counted as in summarize's
                // grouping.
                KeyValue("Erişim noktası", summaries.size.toString())
                // The device row is omitted when the string is empty or whitespace.
                if (session.device.isNotBlank()) KeyValue("Cihaz", session.device)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    // The Boolean tells the caller which format to export: false for the HTML
                    // report, true for CSV.
                    Button(
                        { onShare(false) }, Modifier.weight(1f),
                    ) {
                        MaterialSymbol(MaterialSymbols.Share, "Paylaş", tint = Palette.bg,
                            modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("HTML rapor")
                    }
                    OutlinedButton(
                        { onShare(true) }, Modifier.weight(1f),
                    ) { Text("CSV") }
                }
            }

            // AR locator estimate, if present
            session.locator?.let { loc ->
                Panel {
                    SectionTitle("Konum kestirimi")
                    Spacer(Modifier.height(6.dp))
                    // An empty SSID is shown with the hidden-network placeholder instead of a
                    // blank value.
                    KeyValue("Hedef", loc.targetSsid.ifEmpty { "(gizli ağ)" })
                    KeyValue("BSSID", loc.targetBssid, mono = true)
                    KeyValue("Konumlu ölçüm", "${loc.samples.size}")
                    // A position is shown only when all three of estimateX, estimateY and radiusM
                    // are non-null; if any one is missing, the warning text replaces the whole
                    // estimate. rmsDb is optional on its own.
                    if (loc.estimateX != null && loc.estimateY != null && loc.radiusM != null) {
                        // Locale.US fixes the decimal separator as a point whatever the device
                        // locale, so an estimateX of 1.24 renders as "x 1.2 m".
                        KeyValue("Olası kaynak", "x %.1f m, y %.1f m".format(
                            Locale.US, loc.estimateX, loc.estimateY,
                        ))
                        KeyValue("Belirsizlik", "± %.1f m".format(Locale.US, loc.radiusM))
                        loc.rmsDb?.let { KeyValue("Model artığı", "%.1f dB".format(Locale.US, it)) }
                    } else {
                        Text("Güvenilir kestirim için veri yetersizdi; konum bildirilmedi.",
                            color = Palette.warn, fontSize = 13.sp)
                    }
                    Text("Koordinatlar AR oturumunun başlangıç noktasına göredir; " +
                        "coğrafi koordinat değildir.", Modifier.padding(top = 6.dp),
                        color = Palette.textDim, fontSize = 12.sp)
                }
            }

            // Access-point table
            Panel {
                SectionTitle("Erişim noktaları")
                Text("RSSI min / ort / maks (dBm)", color = Palette.textDim, fontSize = 11.sp)
                Spacer(Modifier.height(6.dp))
                // Only the first 60 summaries are drawn, in the order summarize returns them,
                // which keeps the scrolling column bounded for large surveys.
                summaries.take(60).forEach { ap ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(ap.ssid.ifEmpty { "(gizli ağ)" }, fontSize = 13.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A null channel is shown as "?".
                            Text("${ap.bssid} · kanal ${ap.channel ?: "?"} · " +
                                ap.security.label, color = Palette.textDim, fontSize = 10.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // Min and max are formatted as integers and the mean is rounded to whole
                        // dBm. For example, -71 / -64.6 / -58 becomes "-71 / -65 / -58", and the
                        // colour follows the mean.
                        Text(
                            "%d / %.0f / %d".format(Locale.US, ap.minRssi, ap.meanRssi, ap.maxRssi),
                            color = signalColor(ap.meanRssi), fontSize = 12.sp, style = mono,
                        )
                        // The trailing ×n is the number of samples behind that access point's
                        // statistics.
                        Text("  ×${ap.samples}", color = Palette.textDim, fontSize = 11.sp)
                    }
                }
                // The note reports how many rows were left out; with 75 summaries it reads "+15".
                if (summaries.size > 60) {
                    Text("+${summaries.size - 60} yayın daha (tamamı dışa aktarılan raporda)",
                        color = Palette.textDim, fontSize = 11.sp)
                }
            }

            // Channel load
            Panel {
                SectionTitle("Kanal doluluğu")
                Spacer(Modifier.height(6.dp))
                // One row per channel entry, in the order channelLoad returns them, each giving
                // the broadcast count and the strongest RSSI seen.
                channels.forEach { ch ->
                    KeyValue("${ch.band.label} · kanal ${ch.channel}",
                        "${ch.apCount} yayın · en güçlü ${ch.strongestRssi} dBm")
                }
            }
        }
    }

    // The dialog sits outside the report Column, so it overlays the whole screen. Confirming
    // clears the flag before calling onDelete, and both an outside tap and the cancel button only
    // clear it.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Rapor silinsin mi?") },
            text = { Text("Bu işlem geri alınamaz.") },
            confirmButton = {
                TextButton({ confirmDelete = false; onDelete() }) { Text("Sil") }
            },
            dismissButton = {
                TextButton({ confirmDelete = false }) { Text("Vazgeç") }
            },
        )
    }
}

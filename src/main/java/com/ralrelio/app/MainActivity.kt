/*
 * Hosts the app's single activity and its Compose root. The activity binds repository scanning to
 * the visible lifecycle and hands the application object to AppRoot. AppRoot collects the
 * repository and session flows as state and keeps navigation in saveable values: tab index, detail
 * BSSID, AR target and report id. It chooses one screen per recomposition: an open detail first,
 * then an open report, otherwise the selected tab. The back button and the bottom bar both clear
 * the sub-screens, so they must be kept in step when navigation state is added.
 */
package com.ralrelio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext

import com.ralrelio.app.ui.ArScreen
import com.ralrelio.app.ui.ChannelsScreen
import com.ralrelio.app.ui.DetailScreen
import com.ralrelio.app.ui.Palette
import com.ralrelio.app.ui.RalreLioTheme
import com.ralrelio.app.ui.ReportDetailScreen
import com.ralrelio.app.ui.ReportsScreen
import com.ralrelio.app.ui.ScanScreen

/** Tarama döngüleri yalnız etkinlik görünürken çalışır. */
class MainActivity : ComponentActivity() {
    /**
     * Casts the application on every access, so the manifest must declare RalreLioApp as the
     * application class, or this throws ClassCastException.
     */
    private val app get() = application as RalreLioApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme wraps the whole tree, so every screen below AppRoot inherits it.
        setContent { RalreLioTheme { AppRoot(app) } }
    }

    override fun onStart() {
        super.onStart()
        // start runs after super.onStart, and stop runs before super.onStop, so scanning never
        // outlives the visible phase.
        app.repository.start()
    }

    override fun onStop() {
        app.repository.stop()
        super.onStop()
    }
}

/**
 * Index order in the tabs list is what the integer `tab` state refers to: 0 scan, 1 AR, 2
 * channels, and any other index falls to reports.
 */
class Tab(val label: String, val icon: ImageVector)

/** Alt gezinme sekmeleri. */
private val tabs = listOf(
    Tab("Tarama", Icons.Default.Search),
    Tab("AR Radar", Icons.Default.LocationOn),
    Tab("Kanallar", Icons.Default.Menu),
    Tab("Raporlar", Icons.Default.DateRange),
)

/**
 * Holds no navigation logic outside this function; every screen reports user actions back through
 * lambdas that only change the state below or call the repository.
 */
@Composable
fun AppRoot(app: RalreLioApp) {
    val context = LocalContext.current
    val repo = app.repository
    /**
     * Each collectAsState recomposes AppRoot whenever its flow emits, so a new scan result redraws
     * whichever screen is showing.
     */
    val aps by repo.aps.collectAsState()
    val status by repo.status.collectAsState()
    val recording by repo.recording.collectAsState()
    val reportSessions by app.sessions.sessions.collectAsState()

    // Gezinme durumu ekranlar arası korunur (döndürme / süreç yeniden başlatması).
    var tab by rememberSaveable { mutableIntStateOf(0) }
    /**
     * Only the BSSID or id string is stored, not the object, so it survives in the saved Bundle.
     * It is matched against the current lists on each recomposition.
     */
    var detailBssid by rememberSaveable { mutableStateOf<String?>(null) }
    var arTarget by rememberSaveable { mutableStateOf<String?>(null) }
    var reportId by rememberSaveable { mutableStateOf<String?>(null) }

    /**
     * The callback ignores the granted or denied result map and just asks for a scan, leaving the
     * outcome to the repository's status.
     */
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { repo.scanNow() }

    // Geri tuşu — mevcut gezinme derinliğinde döner (sistemin çıkmasını önler).
    BackHandler(enabled = detailBssid != null || reportId != null || tab != 0) {
        // Unwinds in the same priority the content uses. Example: on tab 3 with a report open, the
        // first back clears reportId and stays on tab 3. The second sets tab 0. The handler is
        // then disabled, so the system handles the next back.
        when {
            detailBssid != null -> detailBssid = null
            reportId != null -> reportId = null
            else -> tab = 0
        }
    }

    Scaffold(
        containerColor = Palette.bg,
        bottomBar = {
            NavigationBar(containerColor = Palette.surface) {
                // The loop index is written straight into `tab`, which is why list order fixes tab
                // meaning.
                tabs.forEachIndexed { i, tb ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = {
                            tab = i
                            // Alt ekranlardan sekme seçimiyle güvenli çıkış.
                            detailBssid = null
                            reportId = null
                        },
                        icon = { Icon(tb.icon, contentDescription = tb.label) },
                        label = { Text(tb.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Palette.accent,
                            selectedTextColor = Palette.text,
                            indicatorColor = Palette.surfaceHigh,
                            unselectedIconColor = Palette.textDim,
                            unselectedTextColor = Palette.textDim,
                        ),
                    )
                }
            }
        },
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner)) {
            // Local copies of the delegated vars let the when branches smart-cast them to
            // non-null.
            val detail = detailBssid
            val report = reportId
            when {
                detail != null -> {
                    // Null when the network has dropped out of the latest scan; DetailScreen
                    // receives that null rather than the screen closing.
                    val ap = aps.firstOrNull { it.bssid == detail }
                    // Keyed on both the list and the BSSID, so history is re-read after every scan
                    // update, not only when another network is opened.
                    val history = remember(aps, detail) {
                        repo.history(detail)
                    }
                    DetailScreen(
                        ap = ap,
                        history = history,
                        onBack = { detailBssid = null },
                        onFindInAr = {
                            arTarget = detail
                            detailBssid = null
                            tab = 1
                        },
                    )
                }
                report != null -> {
                    // Keyed only on the id, so the file is loaded once per opened report. A
                    // missing session gives null, and sharing then does nothing.
                    val session = remember(report) { app.sessions.load(report) }
                    ReportDetailScreen(
                        session = session,
                        onBack = { reportId = null },
                        onShare = { asCsv ->
                            session?.let {
                                // The same session object is shared as CSV or in the other format,
                                // depending on the flag from the screen.
                                context.startActivity(app.sessions.shareIntent(it, asCsv))
                            }
                        },
                        onDelete = {
                            app.sessions.delete(report)
                            reportId = null
                        },
                    )
                }
                else -> when (tab) {
                    0 -> ScanScreen(
                        aps = aps,
                        status = status,
                        onScanNow = repo::scanNow,
                        onRequestPermission = {
                            permissionLauncher.launch(app.scanner.requiredPermissions())
                        },
                        onOpen = { detailBssid = it },
                    )
                    // The target is null either when nothing is selected or when the chosen BSSID
                    // is absent from the current list. A saved locator result is titled with the
                    // SSID, falling back to the BSSID when the SSID is empty.
                    1 -> {
                        val target = arTarget?.let { id -> aps.firstOrNull { it.bssid == id } }
                        ArScreen(
                            target = target,
                            aps = aps,
                            observations = repo.freshObservations,
                            onSelectNetwork = { arTarget = it },
                            onClearTarget = { arTarget = null },
                            onSaveLocatorResult = { loc, startedAt ->
                                val label = loc.targetSsid.ifEmpty { loc.targetBssid }
                                repo.saveLocatorSession(
                                    "Konum kestirimi · $label", startedAt, loc,
                                )
                            },
                        )
                    }
                    // Opening a network here sets detailBssid while tab stays 2, so back returns
                    // to this screen. In the reports branch, stopping a recording opens its report
                    // only when stopRecording returns a session.
                    2 -> ChannelsScreen(aps, onOpen = { detailBssid = it })
                    else -> ReportsScreen(
                        recording = recording,
                        sessions = reportSessions,
                        onStart = repo::startRecording,
                        onStop = {
                            repo.stopRecording()?.let { reportId = it.id }
                        },
                        onOpen = { reportId = it },
                    )
                }
            }
        }
    }
}

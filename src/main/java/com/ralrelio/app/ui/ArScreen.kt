/*
 * Lets the user pick a live access point as a target, then shows its live signal and, when ARCore
 * can run, estimates where the source is from camera poses and readings. decideArMode tries camera
 * permission, ARCore availability and session creation in that order, and sets mode to CameraOnly
 * with a reason or to Core with an open session. A lifecycle observer resumes and pauses that
 * session, and a main-thread loop polls frames into an ArLocatorEngine. Observations for the
 * target's BSSID flow from the shared stream into the same engine. The engine's state drives
 * TargetPanel, Radar and LocatorText, and saving hands engine.toRecord and engine.startedMs to the
 * caller.
 */
package com.ralrelio.app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.ralrelio.app.ar.ArFrameInfo
import com.ralrelio.app.ar.ArLocatorEngine
import com.ralrelio.app.ar.LocatorUiState
import com.ralrelio.core.locate.InsufficientReason
import com.ralrelio.core.locate.LocateResult
import com.ralrelio.core.locate.SourceLocator
import com.ralrelio.core.model.WifiObservation
import com.ralrelio.core.radar.Heading
import com.ralrelio.core.radar.RadarMath
import com.ralrelio.core.report.LocatorRecord
import com.ralrelio.core.rf.PathLoss
import com.ralrelio.core.track.ApState
import java.util.Locale
import kotlin.math.hypot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive

/**
 * ArScreen compares a CameraOnly reason against this exact constant, so only this reason shows the
 * permission button.
 */
private const val NO_CAMERA_PERMISSION = "Kamera izni verilmedi; AR konumlama kamerayı kullanır."

/**
 * AR Radar sekmesi: hedef seçimi, canlı sinyal (rehber modu) ve ARCore pozlarıyla
 * kaynak kestirimi. Kamera görüntüsü çizilmez; kareler yalnız poz için okunur.
 */
@Composable
fun ArScreen(
    target: ApState?,
    aps: List<ApState>,
    observations: SharedFlow<WifiObservation>,
    onSelectNetwork: (String) -> Unit,
    onClearTarget: () -> Unit,
    onSaveLocatorResult: (LocatorRecord, Long) -> Unit,
) {
    val context = LocalContext.current
    // Starts as Checking on every entry into composition and is replaced once decideArMode
    // returns; a failed resume later overwrites it with CameraOnly.
    var mode by remember { mutableStateOf<ArMode>(ArMode.Checking) }
    var check by remember { mutableIntStateOf(0) }
    // The callback ignores whether permission was granted; bumping check relaunches the effect
    // below, so decideArMode runs again and reads the new permission state itself.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { check++ }
    LaunchedEffect(check) { mode = decideArMode(context) }

    // The session runs only while the screen is resumed and is closed when it leaves.
    val core = mode as? ArMode.Core
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on core, so a move from Core to CameraOnly (for example after a failed resume)
    // disposes this effect and closes the old session through the captured core.
    DisposableEffect(core, lifecycle) {
        // A LifecycleRegistry replays events up to its current state to a newly added observer, so
        // if the screen is already resumed, ON_RESUME arrives right after addObserver and the
        // session starts at once.
        val observer = LifecycleEventObserver { _, event ->
            if (core == null) return@LifecycleEventObserver
            when (event) {
                // A resume failure turns into guide mode with the exception's class name as the
                // reason, instead of crashing the composition.
                Lifecycle.Event.ON_RESUME -> runCatching { core.session.resume() }.onFailure {
                    mode = ArMode.CameraOnly("Kamera açılamadı: ${it.javaClass.simpleName}")
                }
                Lifecycle.Event.ON_PAUSE -> core.session.pause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Closes the session of the core this effect instance captured, whether the screen
            // left or mode changed.
            core?.session?.close()
        }
    }

    // One engine per target; the target's observations reach it as they are ingested.
    val bssid = target?.bssid
    // Keyed on the BSSID, so choosing another target builds a fresh engine with no samples; with
    // no target there is no engine.
    val engine = remember(bssid) { bssid?.let { ArLocatorEngine() } }
    // Closes each engine once it is replaced by a new BSSID or the screen leaves composition.
    DisposableEffect(engine) { onDispose { engine?.close() } }
    LaunchedEffect(engine, observations) {
        // The BSSID captured here is the one the engine was built for, so other networks' readings
        // never reach it; collect runs until the keys change and the effect is cancelled.
        if (engine != null) observations.collect { if (it.bssid == bssid) engine.onObservation(it) }
    }
    // Runs on the composition's main-thread dispatcher, so update() never overlaps the observer's
    // pause() or the onDispose close().
    LaunchedEffect(engine, core) {
        if (engine == null || core == null) return@LaunchedEffect
        // On the main thread, as pause and close are, so that no update runs into them.
        while (isActive) {
            // update() throws while the session is paused; such frames are skipped.
            runCatching { core.session.update() }.getOrNull()?.let { engine.onFrame(frameInfo(it)) }
            // About 30 polls per second; with LATEST_CAMERA_IMAGE, update() returns at once
            // instead of blocking for a new camera frame.
            delay(33L)
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("AR Radar", style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(top = 12.dp, start = 4.dp))

        // engine is null exactly when target is null, but both are tested so the code below can
        // use them as non-null; return@Column skips the rest of the layout.
        if (target == null || engine == null) {
            TargetPicker(aps, onSelectNetwork)
            return@Column
        }

        val state by engine.state.collectAsState()
        // Only an Estimate passes the cast; null or Insufficient gives null, and TargetPanel then
        // shows the target's own distance range.
        TargetPanel(target, state.result as? LocateResult.Estimate, state.samples.size, state.unpositioned, onClearTarget)

        when (val m = mode) {
            ArMode.Checking -> Text("AR desteği denetleniyor…", color = Palette.textDim, fontSize = 13.sp)
            is ArMode.CameraOnly -> Panel {
                SectionTitle("Rehber modu")
                Text(m.reason, color = Palette.warn, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
                Text(
                    "AR konumlama yok: yukarıdaki canlı sinyal ve eğilimi izleyerek yürüyün; " +
                        "sinyal güçlendikçe yayına yaklaşıyorsunuz.",
                    color = Palette.textDim, fontSize = 12.sp, lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
                if (m.reason == NO_CAMERA_PERMISSION) {
                    // The permission result bumps check, which reruns decideArMode; if permission
                    // was granted, mode can move on to Core.
                    TextButton({ cameraPermission.launch(Manifest.permission.CAMERA) }) { Text("Kamera izni ver") }
                }
            }
            is ArMode.Core -> {
                // Frames are collected only in Core mode, since that is the only mode where the
                // loop feeds the engine poses.
                val frame by engine.frame.collectAsState()
                Radar(engine, state, frame)
                LocatorText(state)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton({ engine.reset() }, Modifier.weight(1f)) { Text("Sıfırla") }
                    Button({
                        // Passes the engine's start time with the record, so the saved report is
                        // dated from when this target's session began rather than from the save.
                        onSaveLocatorResult(engine.toRecord(target.bssid, target.latest.ssid), engine.startedMs)
                    }, Modifier.weight(1f)) { Text("Rapora kaydet") }
                }
            }
        }
    }
}

/** Kamera izni, ARCore kurulumu ve oturum açılışı sırayla denenir; ilk engel gerekçe olur. */
private suspend fun decideArMode(context: Context): ArMode {
    // Checked first because an ARCore Session needs the camera.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        return ArMode.CameraOnly(NO_CAMERA_PERMISSION)
    }
    var availability = ArCoreApk.getInstance().checkAvailability(context)
    // A transient answer is asked again, for at most about 5 s.
    var tries = 0
    // tries++ compares the old value, so there are at most 25 re-checks 200 ms apart; a value
    // still transient after that falls to the else branch.
    while (availability.isTransient && tries++ < 25) {
        delay(200L)
        availability = ArCoreApk.getInstance().checkAvailability(context)
    }
    return when (availability) {
        ArCoreApk.Availability.SUPPORTED_INSTALLED -> {
            // Declared outside try so that the catch can close a session that was created but
            // failed to configure.
            var session: Session? = null
            try {
                session = Session(context)
                session.configure(session.config.apply {
                    // With a hardware buffer, update() needs no camera texture from the app; the
                    // screen never draws the camera image.
                    textureUpdateMode = Config.TextureUpdateMode.EXPOSE_HARDWARE_BUFFER
                    updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                })
                ArMode.Core(session)
            } catch (e: Exception) {
                // Closes a half-built session so it does not keep the camera; if the constructor
                // itself threw, session is still null.
                session?.close()
                ArMode.CameraOnly("ARCore oturumu açılamadı: ${e.javaClass.simpleName}")
            }
        }
        // Only a reason is reported here; no ARCore install or update is requested.
        ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED, ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD ->
            ArMode.CameraOnly("Google Play Hizmetleri (AR) yüklü değil ya da güncel değil.")
        ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE -> ArMode.CameraOnly("Bu cihaz ARCore desteklemiyor.")
        else -> ArMode.CameraOnly("ARCore kullanılabilirliği belirlenemedi.")
    }
}

/** Ekran yönüne göre kamera pozu: konum, ileri (-Z) ve yukarı (+Y) eksenleri. */
private fun frameInfo(frame: Frame): ArFrameInfo {
    val camera = frame.camera
    // The display-oriented pose rotates with the screen, so forward stays where the screen faces
    // in portrait and landscape alike.
    val pose = camera.displayOrientedPose
    // ARCore cameras look along local -Z with +Y up; for an identity pose zAxis is (0,0,1), so
    // forward is (0,0,-1), which matches ArFrameInfo's defaults.
    val z = pose.zAxis
    val y = pose.yAxis
    // Only the horizontal components of up are passed; RadarMath.heading takes no vertical up
    // component. tracking is true only for TRACKING, so PAUSED and STOPPED both give false.
    return ArFrameInfo(
        tracking = camera.trackingState == TrackingState.TRACKING,
        camX = pose.tx(), camY = pose.ty(), camZ = pose.tz(),
        fwdX = -z[0], fwdY = -z[1], fwdZ = -z[2],
        upX = y[0], upZ = y[2],
    )
}

@Composable
private fun TargetPicker(aps: List<ApState>, onSelectNetwork: (String) -> Unit) {
    val now = rememberNow()
    // now changes each second, so the list is rebuilt even when aps does not change and networks
    // drop out as liveAps judges them stale; the strongest filtered RSSI comes first.
    val live = remember(aps, now) { liveAps(aps, now).sortedByDescending { it.filteredRssi } }
    Text("Bulmak istediğiniz yayını seçin", color = Palette.textDim, fontSize = 12.sp,
        modifier = Modifier.padding(start = 4.dp))
    if (live.isEmpty()) {
        EmptyState("Canlı yayın yok", "Tarama sekmesinde yayınlar göründüğünde buradan hedef seçebilirsiniz.")
        return
    }
    live.forEach { ap -> ApCard(ap, now) { onSelectNetwork(ap.bssid) } }
}

/**
 * Hedefin canlı sinyali, eğilimi ve uzaklığı; rehber modunun tamamı budur. Kestirim varken uzaklık,
 * kestirimin bu yayın için öğrendiği modelden gelir.
 */
@Composable
private fun TargetPanel(
    target: ApState,
    estimate: LocateResult.Estimate?,
    positioned: Int,
    unpositioned: Int,
    onClearTarget: () -> Unit,
) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(target.latest.ssid.ifEmpty { "(gizli ağ)" }, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(target.bssid, style = mono, fontSize = 11.sp, color = Palette.textDim)
            }
            TextButton(onClearTarget) { Text("Hedefi bırak") }
        }
        Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.padding(top = 6.dp)) {
            // The big number is the latest raw reading, while its colour and label use
            // filteredRssi, so for a moment they can disagree.
            Text("${target.latest.rssiDbm}", color = signalColor(target.filteredRssi), fontSize = 40.sp,
                fontWeight = FontWeight.Bold)
            Text(" dBm · ${signalLabel(target.filteredRssi)}", color = Palette.textDim, fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 8.dp))
        }
        Text("${trendSymbol(target.trend.direction)} ${trendText(target.trend.direction)}",
            color = trendColor(target.trend.direction), fontSize = 13.sp)
        if (estimate != null) {
            Spacer(Modifier.height(8.dp))
            // The distance reuses the fit's own rssiAt1m, exponent and residual for this network,
            // applied to the current filtered RSSI.
            DistanceRange(PathLoss.estimateCalibrated(
                target.filteredRssi, estimate.rssiAt1m, estimate.pathLossExponent, estimate.rmsDb))
        } else Text(
            "≈ ${meters(target.distance.likelyM)} m (olası ${meters(target.distance.minM)} – " +
                "${meters(target.distance.maxM)} m)",
            color = Palette.text, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
        )
        // Counts readings with and without a pose; for example 3 positioned and 1 unpositioned
        // show "4 ölçüm · 3 konumlu".
        Text("Bu oturumda ${positioned + unpositioned} ölçüm · $positioned konumlu",
            color = Palette.textDim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Üstten radar: kamera merkezde, ileri yön yukarıda. */
@Composable
private fun Radar(engine: ArLocatorEngine, state: LocatorUiState, frame: ArFrameInfo?) {
    // Both are reset when the engine changes, so a new target starts with no smoothed heading and
    // no ring.
    var heading by remember(engine) { mutableStateOf<Heading?>(null) }
    var range by remember(engine) { mutableStateOf<Double?>(null) }
    LaunchedEffect(frame) {
        val f = frame ?: return@LaunchedEffect
        // On a null heading the previous one is kept; otherwise it is blended toward the new one
        // with factor 0.3, and the first value is taken from the first frame.
        RadarMath.heading(f.fwdX.toDouble(), f.fwdY.toDouble(), f.fwdZ.toDouble(), f.upX.toDouble(), f.upZ.toDouble())
            ?.let { heading = RadarMath.smooth(heading, it, 0.3) }
    }
    // Before any frame arrives, the camera is taken to be at the world origin.
    val camX = frame?.camX?.toDouble() ?: 0.0
    val camZ = frame?.camZ?.toDouble() ?: 0.0
    val estimate = state.result as? LocateResult.Estimate
    // The ring must hold every drawn point: the path, the samples and the estimate with its radius.
    val required = listOf(
        state.path.maxOfOrNull { hypot(it.first - camX, it.second - camZ) } ?: 0.0,
        state.samples.maxOfOrNull { hypot(it.x - camX, it.z - camZ) } ?: 0.0,
        estimate?.let { hypot(it.x - camX, it.y - camZ) + it.radiusM } ?: 0.0,
    ).max()
    // The previous ring goes in and the result is stored back through the effect below, so the
    // next composition sizes its ring relative to this one. For example, a path point 5 m away and
    // an estimate 2 m away with a 4 m radius give required = 6.
    val ring = RadarMath.rangeFor(required, range)
    LaunchedEffect(ring) { range = ring }
    // Until a heading is known, the view faces world -Z, the same as the default forward
    // direction.
    val h = heading ?: Heading(0.0, -1.0)

    Panel(padding = 12.dp) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(1f)) {
            val center = Offset(size.width / 2, size.height / 2)
            // Pixels per metre, with the outer ring at 92 % of half the shorter side; a 400 px
            // canvas with a 10 m ring gives 184 / 10 = 18.4 px/m.
            val scale = (size.minDimension / 2 * 0.92f) / ring.toFloat()
            // World X/Z offsets from the camera are rotated into right/forward; screen y grows
            // downward, so forward is subtracted.
            fun at(x: Double, z: Double): Offset {
                val (right, fwd) = RadarMath.toRadar(x - camX, z - camZ, h)
                return Offset(center.x + right.toFloat() * scale, center.y - fwd.toFloat() * scale)
            }
            // Draws two rings, at half the range and at the full range.
            for (k in 1..2) drawCircle(Palette.outline, ring.toFloat() * scale * k / 2, center, style = Stroke(1f))
            // At least two points are needed before a line can be drawn.
            if (state.path.size > 1) {
                val path = Path()
                state.path.forEachIndexed { i, p ->
                    val o = at(p.first.toDouble(), p.second.toDouble())
                    if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y)
                }
                drawPath(path, Palette.textDim, style = Stroke(2f))
            }
            state.samples.forEach { s ->
                drawCircle(signalColor(s.rssiDbm.toDouble()), 4.dp.toPx(), at(s.x.toDouble(), s.z.toDouble()))
            }
            estimate?.let { e ->
                val o = at(e.x, e.y)
                drawCircle(Palette.violet.copy(alpha = 0.18f), e.radiusM.toFloat() * scale, o)
                drawCircle(Palette.violet, 6.dp.toPx(), o)
            }
            state.gradient?.let { g ->
                val (right, fwd) = RadarMath.toRadar(g.dirX, g.dirY, h)
                // The arrow's length is fixed at a quarter of the shorter side, so it does not
                // depend on the ring or on the gradient's strength.
                val len = size.minDimension / 2 * 0.5f
                drawLine(Palette.accent, center,
                    Offset(center.x + right.toFloat() * len, center.y - fwd.toFloat() * len), strokeWidth = 4f)
            }
            // Drawn last so the camera dot sits above everything else.
            drawCircle(Palette.text, 5.dp.toPx(), center)
        }
        Text("Halka: ${meters(ring)} m · yukarısı baktığınız yön", color = Palette.textDim, fontSize = 11.sp)
    }
}

@Composable
private fun LocatorText(state: LocatorUiState) {
    Panel {
        SectionTitle("Konum kestirimi")
        Spacer(Modifier.height(6.dp))
        when (val r = state.result) {
            null -> Text("Yürüyerek ölçüm toplayın; kestirim örnekler geldikçe hesaplanır.",
                color = Palette.textDim, fontSize = 13.sp)
            is LocateResult.Insufficient -> Text(
                when (r.reason) {
                    // Shown as progress toward the locator's minimum, for example "4 / N hücre"
                    // when N is SourceLocator.MIN_CELLS.
                    InsufficientReason.TOO_FEW_POINTS ->
                        "Yetersiz ölçüm noktası: ${r.cells} / ${SourceLocator.MIN_CELLS} hücre"
                    InsufficientReason.APERTURE_TOO_SMALL ->
                        "Yürünen alan çok küçük: ${meters(r.apertureM)} m / ${meters(SourceLocator.MIN_APERTURE_M)} m"
                    // Locale.US keeps '.' as the decimal mark on devices whose locale uses a
                    // comma.
                    InsufficientReason.RSSI_TOO_FLAT ->
                        "Sinyal değişimi çok az: %.1f dB / %.0f dB".format(Locale.US, r.rssiSpanDb, SourceLocator.MIN_RSSI_SPAN_DB)
                },
                color = Palette.warn, fontSize = 13.sp,
            )
            is LocateResult.Estimate -> {
                Text("Olası kaynak bulundu · ${qualityText(r.quality)}", color = Palette.good, fontSize = 13.sp)
                KeyValue("Belirsizlik", "± ${meters(r.radiusM)} m")
                KeyValue("Model artığı", "%.1f dB".format(Locale.US, r.rmsDb))
                if (r.mirrorAmbiguous) Text("Ölçüm yolu doğrusala yakın: kaynak yolun diğer yanında da olabilir.",
                    color = Palette.warn, fontSize = 12.sp)
                if (!r.bounded) Text("Güven bölgesi arama alanının kenarına dayanıyor; kaynak daha uzakta olabilir.",
                    color = Palette.warn, fontSize = 12.sp)
            }
        }
        // The gradient line appears whatever the result is, including while it is still null or
        // Insufficient.
        state.gradient?.let {
            KeyValue("Sinyal eğimi", "%.1f dB/m · R² %.2f".format(Locale.US, it.dbPerM, it.r2))
        }
        KeyValue("Yürünen", "${meters(state.walkedM.toDouble())} m")
        KeyValue("Konumsuz ölçüm", "${state.unpositioned}")
        Text("Sinyal okunun yönü, ölçümlerin güçlendiği yöndür.", color = Palette.textDim, fontSize = 11.sp,
            modifier = Modifier.padding(top = 4.dp))
    }
}

package com.ralrelio.app.ar

import com.ralrelio.core.locate.GradientEstimator
import com.ralrelio.core.locate.LocateResult
import com.ralrelio.core.locate.LocatorSample
import com.ralrelio.core.locate.SignalGradient
import com.ralrelio.core.locate.SourceLocator
import com.ralrelio.core.model.WifiObservation
import com.ralrelio.core.report.LocatorRecord
import com.ralrelio.core.report.PositionedSample
import kotlin.math.abs
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * AR oturumunun sinyal konum motoru. Kamera pozu yüksek hızda (10 Hz örnek) tamponlanır;
 * her gözlem, gözlemle zaman-damgalı (±1.5 sn) en yakın poza bağlanarak dünya-uzayı
 * örneğine dönüştürülür.
 *
 * Konum kestirimi ve gradyan tahmini arka planda yapılır ve ana yolu bloklamaz; her yeni
 * örnek bir yeniden hesaplamayı (conflated kanal) tetikler.
 */
class ArLocatorEngine {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private data class TimedPose(val tMs: Long, val x: Float, val y: Float, val z: Float)

    private val poses = ArrayDeque<TimedPose>()
    private val lock = Any()
    private val recompute = Channel<Unit>(Channel.CONFLATED)
    /** reset() ile artar; sıfırlamadan önce başlamış bir hesap sonucunu yazmaz. */
    @Volatile private var generation = 0

    private val _state = MutableStateFlow(LocatorUiState())
    val state: StateFlow<LocatorUiState> = _state.asStateFlow()

    /** Kare-kare kamera pozu. */
    val frame = MutableStateFlow<ArFrameInfo?>(null)

    val startedMs = System.currentTimeMillis()

    init {
        // En son örnekleri al, konum kestir, gradyanı hesapla — ana yolu bloklamadan.
        scope.launch(Dispatchers.Default) {
            // Sends while a computation runs collapse into one more pass.
            for (unused in recompute) {
                val pass = generation
                val snapshot = _state.value.samples
                val result = SourceLocator.locate(snapshot.map { LocatorSample(it.x.toDouble(), it.z.toDouble(), it.rssiDbm.toDouble()) })
                val newest = snapshot.lastOrNull()?.timestampMs ?: 0L
                // The window is measured from the newest sample's timestamp, not the clock. The
                // gradient sees only the last 90 s, while locate uses all stored samples.
                val tail = snapshot.filter { newest - it.timestampMs <= GRADIENT_WINDOW_MS }
                val gradient = GradientEstimator.estimate(
                    tail.map { LocatorSample(it.x.toDouble(), it.z.toDouble(), it.rssiDbm.toDouble()) }
                )
                // Copies only result and gradient, so samples added during the computation are
                // kept; a pass begun before reset() writes nothing.
                _state.update { if (generation != pass) it else it.copy(result = result, gradient = gradient) }
            }
        }
    }

    fun close() = scope.cancel()

    /** Kare geri çağrısı: poz tamponla + yol güncelle. */
    fun onFrame(info: ArFrameInfo) {
        frame.value = info
        // frame is published even without tracking; poses are buffered only while tracking.
        if (!info.tracking) return
        val now = System.currentTimeMillis()

        var addPoint: Pair<Float, Float>? = null
        var step = 0f
        synchronized(lock) {
            val lastPose = poses.lastOrNull()
            // Returns from onFrame itself, not just the lock block, so a frame within 100 ms of
            // the last buffered pose updates neither the pose buffer nor the path.
            if (lastPose != null && now - lastPose.tMs < POSE_INTERVAL_MS) return
            poses.addLast(TimedPose(now, info.camX, info.camY, info.camZ))
            // Poses older than 30 s are dropped, so an observation stamped more than about 31.5 s
            // before now can no longer be positioned.
            while (poses.isNotEmpty() && now - poses.first().tMs > POSE_MEMORY_MS) poses.removeFirst()

            // Yol (üstten kuş bakışı): yalnız yeterince hareket edince ekle; 2 m ve üzeri sıçramalar
            // yürünen mesafeye sayılmaz.
            val prev = _state.value.path.lastOrNull()
            if (prev == null) {
                addPoint = info.camX to info.camZ
            } else {
                // Distance is measured in the x–z plane; height changes never count.
                val d = hypot((info.camX - prev.first).toDouble(), (info.camZ - prev.second).toDouble()).toFloat()
                if (d >= PATH_STEP_M) {
                    addPoint = info.camX to info.camZ
                    // A move of 0.3 m adds 0.3 to walkedM; a 2.5 m jump still adds a path point
                    // but nothing to walkedM.
                    if (d < 2f) step = d
                }
            }
        }

        addPoint?.let { p ->
            _state.update {
                // The path keeps the newest 2000 points, but walkedM is not reduced when old
                // points drop off.
                it.copy(path = (it.path + p).takeLast(MAX_PATH), walkedM = it.walkedM + step)
            }
        }
    }

    /** Her gözlemde çağrılır: gözlemi en yakın poza bağlayıp dünya-uzayı örneği ekler. */
    fun onObservation(obs: WifiObservation) {
        val pose = synchronized(lock) {
            // Picks the pose closest in time; if even that is over 1.5 s away, the observation
            // only increments unpositioned.
            poses.minByOrNull { abs(it.tMs - obs.timestampMs) }
                ?.takeIf { abs(it.tMs - obs.timestampMs) <= MAX_POSE_GAP_MS }
        }
        if (pose == null) {
            _state.update { it.copy(unpositioned = it.unpositioned + 1) }
            return
        }
        val sample = WorldSample(pose.x, pose.y, pose.z, obs.rssiDbm, obs.timestampMs)
        _state.update { it.copy(samples = (it.samples + sample).takeLast(MAX_SAMPLES)) }
        // Her yeni örnekte yeniden hesap. Conflated kanal birikmez; daima son durum ile çalışır.
        recompute.trySend(Unit)
    }

    fun reset() {
        synchronized(lock) { poses.clear(); generation++ }
        _state.value = LocatorUiState()
    }

    /** Raporlama için anlık durumun kayıt görüntüsü. */
    fun toRecord(bssid: String, ssid: String): LocatorRecord {
        val s = _state.value
        val e = s.result as? LocateResult.Estimate
        return LocatorRecord(
            targetBssid = bssid, targetSsid = ssid,
            samples = s.samples.map { PositionedSample(it.x.toDouble(), it.z.toDouble(), it.rssiDbm, it.timestampMs) },
            estimateX = e?.x, estimateY = e?.y, radiusM = e?.radiusM, rmsDb = e?.rmsDb,
            quality = e?.quality?.name, mirrorAmbiguous = e?.mirrorAmbiguous ?: false,
            note = if (e != null && !e.bounded)
                "Güven bölgesi arama alanının kenarına dayanıyor; kaynak daha uzakta olabilir." else "",
        )
    }

    companion object {
        private const val POSE_INTERVAL_MS = 100L      // ~10 Hz poz tamponlama
        private const val POSE_MEMORY_MS = 30_000L
        private const val MAX_POSE_GAP_MS = 1_500L
        private const val PATH_STEP_M = 0.25f          // yol çizimi: bu kadar hareket
        private const val MAX_PATH = 2_000
        private const val MAX_SAMPLES = 3_000
        private const val GRADIENT_WINDOW_MS = 90_000L
    }
}

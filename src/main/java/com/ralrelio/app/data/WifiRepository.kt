package com.ralrelio.app.data

import android.os.Build
import com.ralrelio.core.model.RssiSample
import com.ralrelio.core.model.WifiObservation
import com.ralrelio.core.report.LocatorRecord
import com.ralrelio.core.report.SurveySession
import com.ralrelio.core.track.ApState
import com.ralrelio.core.track.ApTracker
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs the scan loops and exposes the tracked access points, the scan
 * status and the recording state as flows. Raw scan results also arrive
 * between scanLoop ticks via WifiScanner.scanResultEvents().
 */
class WifiRepository(
    internal val scanner: WifiScanner,
    private val sessions: SessionStore,
) {
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val tracker = ApTracker()

    private val _aps = MutableStateFlow<List<ApState>>(emptyList())
    val aps: StateFlow<List<ApState>> = _aps.asStateFlow()

    private val _status = MutableStateFlow(ScanStatus())
    val status: StateFlow<ScanStatus> = _status.asStateFlow()

    /** Every fresh measurement as it is ingested. */
    private val _fresh = MutableSharedFlow<WifiObservation>(extraBufferCapacity = 512)
    /**
     * tryEmit never suspends ingest. A subscriber more than 512 items behind misses observations.
     */
    val freshObservations: SharedFlow<WifiObservation> = _fresh.asSharedFlow()

    /**
     * Fresh measurements accumulate in [recorded] while a recording is
     * in progress.
     */
    private val _recording = MutableStateFlow<RecordingState?>(null)
    val recording: StateFlow<RecordingState?> = _recording.asStateFlow()
    private val recorded = ArrayList<WifiObservation>()

    fun start() {
        // Calling start while the loops run does nothing.
        if (job?.isActive == true) return
        // All loops are children of job, so stop cancels them together. scanNow launches outside
        // job and is not cancelled by stop.
        job = scope.launch {
            launch {
                // Results are read whenever the system reports new scan results, including between
                // scanLoop ticks.
                scanner.scanResultEvents().collect { ingest(scanner.readScanResults()) }
            }
            launch { scanLoop() }
            launch { connectionLoop() }
            launch {
                while (isActive) {
                    publish()
                    delay(1_000L)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Fires a scan request immediately instead of waiting for the next
     * scanLoop tick.
     */
    fun scanNow() {
        scope.launch {
            refreshEnvironment()
            requestScan()
            ingest(scanner.readScanResults())
        }
    }

    private suspend fun scanLoop() {
        // Take whatever results the system already holds before the first request.
        ingest(scanner.readScanResults())
        while (scope.isActive) {
            refreshEnvironment()
            val current = _status.value
            val canScan = current.permissionGranted && current.wifiEnabled && current.locationEnabled
            // Without permission, Wi-Fi or location, no request is made, and the environment is
            // rechecked every 2 seconds.
            if (!canScan) {
                delay(2_000)
                continue
            }
            requestScan()
            // The interval is picked after requestScan, so a rejection already lengthens this wait
            // from 5 s to 30 s.
            val interval = if (System.currentTimeMillis() < throttledUntilMs) {
                THROTTLED_INTERVAL_MS
            } else {
                SCAN_INTERVAL_MS
            }
            delay(interval)
        }
    }

    private fun requestScan() {
        val timestamp = System.currentTimeMillis()
        val accepted = scanner.requestScan()
        // A rejected request marks the next five minutes as throttled, counted from the request
        // time. For example, a rejection at 1,000,000 ms throttles until 1,300,000 ms. A later
        // accepted request does not shorten that window.
        if (!accepted) throttledUntilMs = timestamp + THROTTLE_MEMORY_MS
        _status.update {
            it.copy(
                throttled = timestamp < throttledUntilMs,
                lastRequestMs = timestamp,
                lastRequestAccepted = accepted,
            )
        }
    }

    @Suppress("MissingPermission")
    private suspend fun connectionLoop() {
        while (scope.isActive) {
            // Poll the current connection so its reading updates between scans.
            scanner.readConnection()?.let { ingest(listOf(it)) }
            delay(1_000L)
        }
    }

    private fun refreshEnvironment() {
        _status.update {
            it.copy(
                permissionGranted = scanner.hasPermissions(),
                wifiEnabled = scanner.isWifiEnabled(),
                locationEnabled = scanner.isLocationEnabled(),
                throttled = System.currentTimeMillis() < throttledUntilMs,
            )
        }
    }

    /**
     * Feeds observations to the tracker; only those it accepts as new
     * count as fresh and are recorded.
     */
    private fun ingest(observations: List<WifiObservation>) {
        var fresh = 0
        for (observation in observations) {
            if (tracker.ingest(observation)) {
                fresh++
                _fresh.tryEmit(observation)
                // Ingest runs from several coroutines on the Default dispatcher, and recording is
                // started and stopped from other threads. All access to recorded goes through this
                // lock.
                synchronized(recorded) {
                    // Past MAX_RECORDED entries, further fresh measurements are dropped for the
                    // rest of the recording.
                    if (_recording.value != null && recorded.size < MAX_RECORDED) {
                        recorded.add(observation)
                    }
                }
            }
        }
        if (fresh > 0) {
            val now = System.currentTimeMillis()
            _status.update { current ->
                current.copy(
                    lastFreshResultMs = now,
                    freshMeasurements = current.freshMeasurements + fresh,
                )
            }
            _recording.update { current ->
                synchronized(recorded) { current?.copy(observationCount = recorded.size) }
            }
            // Publish immediately so the UI sees new data without waiting for the publish loop.
            publish()
        }
    }

    private fun publish() {
        _aps.value = tracker.snapshot(System.currentTimeMillis())
    }

    fun history(bssid: String): List<RssiSample> = tracker.history(bssid)

    /**
     * Begin accumulating every fresh measurement reported from now on
     * into a new in-progress survey, named [name]. The survey stays in
     * progress until [stopRecording].
     */
    fun startRecording(name: String) {
        // The buffer is cleared before the new state is set, so nothing from an earlier recording
        // carries over.
        synchronized(recorded) { recorded.clear() }
        _recording.update { RecordingState(System.currentTimeMillis(), name, 0) }
    }

    /**
     * End the in-progress survey, persist it, and return it.
     * Returns null if nothing was recorded (recording was never
     * started, or no scans/readings arrived while it was running).
     */
    fun stopRecording(): SurveySession? {
        val state = _recording.value ?: return null
        // After this, ingest sees no recording and adds nothing, so the snapshot below holds every
        // observation recorded.
        _recording.update { null }
        val observations = synchronized(recorded) {
            val snapshot = recorded.toList()
            recorded.clear()
            snapshot
        }
        // An empty recording is neither saved nor kept, and the recording state is already
        // cleared.
        if (observations.isEmpty()) return null
        val finished = SurveySession(
            id = UUID.randomUUID().toString(),
            name = state.name,
            startedMs = state.startedMs,
            endedMs = System.currentTimeMillis(),
            observations = observations,
            device = deviceLabel(),
        )
        sessions.save(finished)
        return finished
    }

    /** Persists a completed locator record as a regular session. */
    fun saveLocatorSession(
        name: String,
        startedMs: Long,
        record: LocatorRecord,
    ): SurveySession {
        val target = tracker.state(record.targetBssid, System.currentTimeMillis())
        // Every sample becomes an observation of the target. Frequency, capabilities and channel
        // width come from the tracker's latest reading, with defaults when the tracker has none.
        val synthetic = record.samples.map { sample ->
            WifiObservation(record.targetBssid, record.targetSsid, sample.rssiDbm,
                target?.latest?.frequencyMhz ?: 0, sample.timestampMs,
                target?.latest?.capabilities ?: "", target?.latest?.channelWidthMhz)
        }
        return SurveySession(
            id = UUID.randomUUID().toString(),
            name = name,
            startedMs = startedMs,
            endedMs = System.currentTimeMillis(),
            observations = synthetic,
            device = deviceLabel(),
            locator = record,
        ).also(sessions::save)
    }

    private fun deviceLabel(): String =
        "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"

    companion object {
        const val THROTTLED_INTERVAL_MS = 30_000L
        private const val THROTTLE_MEMORY_MS = 5 * 60_000L
        const val SCAN_INTERVAL_MS = 5_000L
        private const val MAX_RECORDED = 200_000
    }

    /**
     * Zero means not throttled, since the current time is always past it.
     */
    private var throttledUntilMs: Long = 0L
}

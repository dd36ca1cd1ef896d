/*
 * ApTracker keeps one mutable Track per BSSID and turns the stream of Wi-Fi observations into
 * ApState snapshots. ingest checks a per-source timestamp watermark, fills identity fields into
 * connection records from the track, then append records the sample in a time-sorted, size-capped
 * history and feeds the Kalman filter. snapshot and state read the track, run trend analysis over
 * recent history and estimate distance from the filtered RSSI. Every public method locks on the
 * tracker, so tracks are never touched concurrently.
 */
package com.ralrelio.core.track

import com.ralrelio.core.model.MeasurementSource
import com.ralrelio.core.model.RssiSample
import com.ralrelio.core.model.WifiObservation
import com.ralrelio.core.rf.PathLoss
import com.ralrelio.core.signal.RssiKalman
import com.ralrelio.core.signal.TrendAnalyzer

/**
 * Maintains per-BSSID tracks from the observation stream and exposes
 * [ApState] snapshots (filtered RSSI, trend, distance).
 *
 * Thread-safe: ingestion and reads are synchronized internally.
 */
class ApTracker(
    private val historyLimit: Int = 900,
) {
    private class Track(var latest: WifiObservation) {
        val history = ArrayDeque<RssiSample>()
        val kalman = RssiKalman()
        var count = 0
        /**
         * Zero means the filter has not been fed yet, so the first update uses a dt of 0.
         */
        var lastFilterMs = 0L
        // Independent monotonic watermarks — a connection-info poll must not reject
        // interleaved scan observations just because its wall-clock stamp is newer.
        var lastScanTs = Long.MIN_VALUE
        var lastConnTs = Long.MIN_VALUE
        /**
         * Set once from the observation that created the track and never updated afterwards.
         */
        var firstSeenMs: Long = latest.timestampMs
    }

    /**
     * Insertion order means snapshot lists access points in the order they were first seen.
     */
    private val tracks = LinkedHashMap<String, Track>()

    @Synchronized
    fun ingest(obs: WifiObservation): Boolean {
        val existing = tracks[obs.bssid]
        if (existing == null) {
            val track = Track(obs)
            tracks[obs.bssid] = track
            append(track, obs)
            return true
        }
        // Per-source freshness: reject only non-monotonic updates from THIS source.
        val lastSourceTs = when (obs.source) {
            MeasurementSource.SCAN -> existing.lastScanTs
            MeasurementSource.CONNECTION -> existing.lastConnTs
        }
        // An equal timestamp also counts as stale: a scan at 1000 after lastScanTs 1000 returns
        // false and leaves the track unchanged.
        if (obs.timestampMs <= lastSourceTs) return false

        // Connection-info records inherit identity fields from the track's latest record.
        val merged = if (obs.source == MeasurementSource.CONNECTION) {
            obs.copy(
                ssid = obs.ssid.ifEmpty { existing.latest.ssid },
                capabilities = existing.latest.capabilities,
                channelWidthMhz = existing.latest.channelWidthMhz,
                centerFreqMhz = existing.latest.centerFreqMhz,
                standard = existing.latest.standard,
            )
        } else obs

        // An older record from the other source still goes into history and the count, but it does
        // not replace latest.
        if (merged.timestampMs >= existing.latest.timestampMs) {
            existing.latest = merged
        }
        append(existing, merged)
        return true
    }

    private fun append(track: Track, obs: WifiObservation) {
        when (obs.source) {
            MeasurementSource.SCAN -> track.lastScanTs = obs.timestampMs
            MeasurementSource.CONNECTION -> track.lastConnTs = obs.timestampMs
        }
        val sample = RssiSample(obs.timestampMs, obs.rssiDbm, obs.source)
        // Keep history time-ordered so trend analysis is correct under out-of-order merges.
        var idx = track.history.size
        // Walks back from the tail and places equal timestamps after existing ones. For history
        // 100, 300 and a sample at 200, idx ends at 1.
        while (idx > 0 && track.history[idx - 1].timestampMs > sample.timestampMs) idx--
        track.history.add(idx, sample)
        // When the history grows past historyLimit, the oldest samples are dropped.
        while (track.history.size > historyLimit) track.history.removeFirst()
        // A sample older than the last filtered one skips the Kalman update. For lastFilterMs 5000
        // and an observation at 6500, dt is 1.5 seconds.
        if (obs.timestampMs >= track.lastFilterMs) {
            val dt = if (track.lastFilterMs == 0L) 0.0
                     else (obs.timestampMs - track.lastFilterMs) / 1000.0
            track.kalman.update(obs.rssiDbm.toDouble(), dt)
            track.lastFilterMs = obs.timestampMs
        }
        track.count++
    }

    @Synchronized
    fun snapshot(nowMs: Long): List<ApState> = tracks.values.map { toState(it, nowMs) }

    @Synchronized
    fun state(bssid: String, nowMs: Long): ApState? = tracks[bssid]?.let { toState(it, nowMs) }

    @Synchronized
    fun history(bssid: String): List<RssiSample> = tracks[bssid]?.history?.toList() ?: emptyList()

    @Synchronized
    fun clear() = tracks.clear()

    private fun toState(track: Track, nowMs: Long): ApState {
        // Because history is sorted, takeLastWhile yields the contiguous recent tail within
        // WINDOW_MS of nowMs.
        val trend = TrendAnalyzer.analyze(
            track.history
                .takeLastWhile { nowMs - it.timestampMs <= TrendAnalyzer.WINDOW_MS }
                .map { it.timestampMs to it.rssiDbm.toDouble() },
            nowMs,
        )
        return ApState(
            latest = track.latest,
            filteredRssi = track.kalman.value,
            trend = trend,
            distance = PathLoss.estimate(track.kalman.value, track.latest.frequencyMhz),
            sampleCount = track.count,
            firstSeenMs = track.firstSeenMs,
        )
    }
}

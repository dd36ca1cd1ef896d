package com.ralrelio.app.data

/** Ölçüm toplanan oturumun anlık durumu. */
data class RecordingState(
    val startedMs: Long,
    val name: String,
    val observationCount: Int,
)

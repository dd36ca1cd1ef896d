package com.ralrelio.app.data

/** Yerel depodaki bir oturumun liste meta verisi. */
data class SessionMeta(
    val id: String,
    val name: String,
    val startedMs: Long,
    val endedMs: Long,
    val observations: Int,
    val accessPoints: Int,
    val hasLocator: Boolean,
)

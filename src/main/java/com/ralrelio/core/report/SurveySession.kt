package com.ralrelio.core.report

import com.ralrelio.core.model.WifiObservation
import kotlinx.serialization.Serializable

/**
 * A saved survey session: the APs observed during a run between
 * [startedMs] and [endedMs].
 * [device] records the hardware that ran it; [locator] holds the
 * optional locator record for the session.
 */
@Serializable
data class SurveySession(
    val id: String,
    val name: String,
    val startedMs: Long,
    val endedMs: Long,
    val observations: List<WifiObservation>,
    val device: String = "",
    val locator: LocatorRecord? = null,
)

package com.ralrelio.core.model

import kotlinx.serialization.Serializable

/** Where a reading came from: a scan result or the connected network's info. */
@Serializable
enum class MeasurementSource { SCAN, CONNECTION }

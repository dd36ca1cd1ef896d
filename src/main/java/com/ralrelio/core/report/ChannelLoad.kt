package com.ralrelio.core.report

import com.ralrelio.core.model.Band

/** Summary of one occupied channel. */
data class ChannelLoad(
    val band: Band,
    val channel: Int,
    val apCount: Int,
    val strongestRssi: Int,
)

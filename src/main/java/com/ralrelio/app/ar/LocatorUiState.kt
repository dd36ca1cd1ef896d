package com.ralrelio.app.ar

import com.ralrelio.core.locate.LocateResult
import com.ralrelio.core.locate.SignalGradient

/** Ekranın tek geçerli görünümü — yeniden hesap bitince tek atomik güncelleme. */
data class LocatorUiState(
    val samples: List<WorldSample> = emptyList(),
    val path: List<Pair<Float, Float>> = emptyList(),   // (x,z) kamera yolu
    val result: LocateResult? = null,
    val gradient: SignalGradient? = null,
    val unpositioned: Int = 0,
    val walkedM: Float = 0f,
)

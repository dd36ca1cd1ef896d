package com.ralrelio.core.locate

/** Tahminin güven sınıfı — UI'da güven etiketi için. */
enum class EstimateQuality { LOW, MEDIUM, HIGH }

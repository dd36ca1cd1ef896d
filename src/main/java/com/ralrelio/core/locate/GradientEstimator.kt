package com.ralrelio.core.locate

import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Örneklere konuma göre doğrusal bir RSS düzlemi uydurur (ridge
 * düzenlemeli en küçük kareler) ve sinyalin güçlendiği yönü verir.
 *
 * Kapılar:
 * 1. [MIN_SPREAD_M] açıklık kapısı — örneklerin büyük eksen boyunca
 *    standart sapması.
 * 2. [MIN_SPAN_DB] sinyal değişimi kapısı — örneklerin eğim eksenine
 *    izdüşümü boyunca beklenen RSS değişimi.
 * 3. [MIN_T] istatistiksel önem kapısı.
 *
 * Döndürülen birim vektör, RSS'nin arttığı yönü gösterir.
 */
object GradientEstimator {

    /** Asgari örnek sayısı. */
    private const val MIN_SAMPLES = 5
    /** Açıklık kapısı (m). */
    private const val MIN_SPREAD_M = 0.5
    /** Eğim ekseni boyunca asgari sinyal değişimi (dB). */
    private const val MIN_SPAN_DB = 3.0
    /** İstatistiksel önem eşiği. */
    private const val MIN_T = 2.5
    /** Ridge düzenleme terimi. */
    private const val RIDGE = 0.09

    /** Örnekleri en uygun sinyal eğimine uydurur; yetersiz veride null. */
    fun estimate(samples: List<LocatorSample>): SignalGradient? {
        val n = samples.size
        if (n < MIN_SAMPLES) return null
        val mx = samples.sumOf { it.x } / n
        val my = samples.sumOf { it.y } / n
        val mr = samples.sumOf { it.rssiDbm } / n
        var cxx = 0.0; var cyy = 0.0; var cxy = 0.0
        var bx = 0.0; var by = 0.0; var vr = 0.0
        for (s in samples) {
            val dx = s.x - mx; val dy = s.y - my; val dr = s.rssiDbm - mr
            cxx += dx * dx; cyy += dy * dy; cxy += dx * dy
            bx += dx * dr; by += dy * dr; vr += dr * dr
        }
        // These are population moments, divided by n rather than n-1.
        cxx /= n; cyy /= n; cxy /= n; bx /= n; by /= n; vr /= n
        if (vr < 1e-9) return null                  // RSS düz → eğim yok

        // En büyük özdeğer — açıklık kapısı: büyük eksen boyunca
        // standart sapma.
        val tr = cxx + cyy
        val det = cxx * cyy - cxy * cxy
        // This is the larger eigenvalue of the 2×2 covariance. max(0, …) absorbs a slightly
        // negative discriminant caused by rounding.
        val l1 = tr / 2 + sqrt(max(0.0, tr * tr / 4 - det))
        if (sqrt(l1) < MIN_SPREAD_M) return null    // 0.5 m'den dar açıklık

        // 2×2 ridge düzenlemeli çözüm — C neredeyse tekilken (dümdüz hat)
        // g = C⁻¹b çözümünün patlamasını önler.
        val cxxR = cxx + RIDGE; val cyyR = cyy + RIDGE
        val rdet = cxxR * cyyR - cxy * cxy
        // Cramer's rule on the ridged matrix. rdet equals det + RIDGE·tr + RIDGE², and det is
        // never negative, so the divisor stays above zero.
        val gx = (cyyR * bx - cxy * by) / rdet
        val gy = (cxxR * by - cxy * bx) / rdet
        val mag = hypot(gx, gy)
        if (mag < 1e-6) return null

        // Açıklanan varyans oranı (R², 0..1).
        val r2 = ((gx * bx + gy * by) / vr).coerceIn(0.0, 1.0)

        // Sinyal değişimi kapısı — örneklerin eğim eksenine izdüşümü
        // boyunca beklenen RSS değişimi.
        val projVar = (gx * gx * cxx + 2 * gx * gy * cxy + gy * gy * cyy) / (mag * mag)
        // Slope times two standard deviations along the gradient axis. For example, 2 dB/m with a
        // 1 m spread gives 4 dB and passes.
        val spanDb = 2 * mag * sqrt(max(0.0, projVar))
        if (spanDb < MIN_SPAN_DB) return null                   // 3 dB'den dar sinyal değişimi

        // Regresyonun istatistiksel önemi.
        val t = sqrt((n - 2) * r2 / max(1e-9, 1 - r2))
        // The t-statistic comes from R² with n-2 degrees of freedom. For example, n=5 and R²=0.7
        // gives √7 ≈ 2.65 and passes.
        if (t < MIN_T) return null                               // istatistiksel önem eşiğinin altı

        // The unit vector points toward rising RSS, and magnitude is in dB per metre.
        return SignalGradient(dirX = gx / mag, dirY = gy / mag, dbPerM = mag, r2 = r2)
    }
}

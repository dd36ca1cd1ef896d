package com.ralrelio.core.locate

import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Estimates where a signal source is from a short walk by inverting the log-distance model:
 *     rssi = A - 10 * n * log10(d),   d = distance from the source.
 *
 * n is not assumed: each candidate source position gets a weighted least-squares fit of
 * (A, n) to the walked samples, and the position with the lowest residual wins. Results
 * carry an uncertainty radius and a quality verdict, or the reason the walk was insufficient.
 */
object SourceLocator {

    /** Side length of the coarse search grid; the scan evaluates GRID² candidate positions. */
    private const val GRID = 72

    /** Side of the square bins samples are merged into, in metres. */
    const val CELL_M = 0.5
    const val MIN_CELLS = 6
    const val MIN_APERTURE_M = 2.0
    const val MIN_RSSI_SPAN_DB = 6.0

    /** Bounds for the fitted path-loss exponent. */
    private const val N_MIN = 1.6
    private const val N_MAX = 5.0

    /** Lower bound for the residual variance estimate (dB²). */
    private const val NOISE_FLOOR_VAR = 9.0

    /** χ² 90 % quantile for 2 degrees of freedom. */
    private const val CHI2_90_2DOF = 4.61

    /** Fit of the model at one candidate source position: weighted SSE and the model's A and n. */
    private class Fit(val sse: Double, val a: Double, val n: Double)

    private fun fit(cells: List<Cell>, sx: Double, sy: Double): Fit {
        // u_j = -10*log10(d_j); rssi = A + n*u  →  linear in (A, n).
        var sw = 0.0
        var mu = 0.0
        var mr = 0.0
        val u = DoubleArray(cells.size)
        for (j in cells.indices) {
            val c = cells[j]
            // Clamp the distance to 0.3 m so a candidate on top of a cell does not hit log10(0);
            // 0.3 m gives u ≈ 5.2.
            u[j] = -10 * log10(max(0.3, hypot(c.x - sx, c.y - sy)))
            sw += c.w
            mu += c.w * u[j]
            mr += c.w * c.rssi
        }
        mu /= sw
        mr /= sw
        var suu = 0.0
        var sur = 0.0
        for (j in cells.indices) {
            suu += cells[j].w * (u[j] - mu) * (u[j] - mu)
            sur += cells[j].w * (u[j] - mu) * (cells[j].rssi - mr)
        }
        /**
         * If every cell is the same distance from the candidate, the slope is undefined, so n
         * falls back to 3.0. A clamped n still passes the line through the weighted means.
         */
        val n = if (suu < 1e-9) 3.0 else (sur / suu).coerceIn(N_MIN, N_MAX)
        val a = mr - n * mu
        var sse = 0.0
        for (j in cells.indices) {
            val e = cells[j].rssi - (a + u[j] * n)
            sse += cells[j].w * e * e
        }
        return Fit(sse, a, n)
    }

    private fun bin(samples: List<LocatorSample>): List<Cell> {
        class Acc { var sx = 0.0; var sy = 0.0; var sr = 0.0; var n = 0 }
        val acc = HashMap<Long, Acc>()
        for (s in samples) {
            // floor rather than truncation keeps negative coordinates in their own bin: x = -0.2
            // goes to bin -1, not 0.
            val kx = floor(s.x / CELL_M).toLong()
            val ky = floor(s.y / CELL_M).toLong()
            val a = acc.getOrPut(kx * 1_000_003 + ky) { Acc() }
            a.sx += s.x
            a.sy += s.y
            a.sr += s.rssiDbm
            a.n++
        }
        // Each cell's weight is its sample count, capped at 4.
        return acc.values.map { Cell(it.sx / it.n, it.sy / it.n, it.sr / it.n, w = min(it.n, 4).toDouble()) }
    }

    private fun aperture(cells: List<Cell>): Double {
        var m = 0.0
        for (i in cells.indices) for (j in i + 1 until cells.size) {
            m = max(m, hypot(cells[i].x - cells[j].x, cells[i].y - cells[j].y))
        }
        return m
    }

    private class Cell(val x: Double, val y: Double, val rssi: Double, val w: Double)

    fun locate(samples: List<LocatorSample>): LocateResult {
        val cells = bin(samples)
        val ap = aperture(cells)
        val span = if (cells.isEmpty()) 0.0 else cells.maxOf { it.rssi } - cells.minOf { it.rssi }

        /**
         * Checks run in this order and only the first failure is reported. Empty input stops here,
         * before minOf below would throw.
         */
        val insufficient = when {
            cells.size < MIN_CELLS -> InsufficientReason.TOO_FEW_POINTS
            ap < MIN_APERTURE_M -> InsufficientReason.APERTURE_TOO_SMALL
            span < MIN_RSSI_SPAN_DB -> InsufficientReason.RSSI_TOO_FLAT
            else -> null
        }
        if (insufficient != null) {
            return LocateResult.Insufficient(insufficient, cells.size, ap, span)
        }

        /**
         * The source may lie well outside the walk, so pad by at least 12 m. With a 5 m aperture
         * the pad is 15 m.
         */
        val margin = max(12.0, 3.0 * ap)
        val x0 = cells.minOf { it.x } - margin
        val x1 = cells.maxOf { it.x } + margin
        val y0 = cells.minOf { it.y } - margin
        val y1 = cells.maxOf { it.y } + margin
        /**
         * Dividing by GRID - 1 puts the first and last columns exactly on the box edges.
         */
        val cellU = (x1 - x0) / (GRID - 1)
        val cellV = (y1 - y0) / (GRID - 1)

        // Coarse grid scan over candidate source positions.
        val coarseSse = DoubleArray(GRID * GRID)
        var best = 0
        for (iy in 0 until GRID) {
            for (ix in 0 until GRID) {
                val f = fit(cells, x0 + ix * cellU, y0 + iy * cellV)
                coarseSse[iy * GRID + ix] = f.sse
                if (f.sse < coarseSse[best]) best = iy * GRID + ix
            }
        }
        // One refinement level inside the winner's neighbourhood.
        val cx = x0 + (best % GRID) * cellU
        val cy = y0 + (best / GRID) * cellV
        var bx = cx
        var by = cy
        var best2 = fit(cells, cx, cy)
        val refine = 12
        for (iy in -refine..refine) for (ix in -refine..refine) {
            // The fine scan spans ±1.5 coarse steps around the winner, in steps of cellU / 8.
            val hx = cx + ix * cellU * 1.5 / refine
            val hy = cy + iy * cellV * 1.5 / refine
            val f = fit(cells, hx, hy)
            if (f.sse < best2.sse) {
                best2 = f
                bx = hx
                by = hy
            }
        }

        val totalW = cells.sumOf { it.w }
        /**
         * SSE per unit weight, scaled by cells/(cells - 4), with a floor of 9 dB². For SSE 60,
         * weight 20 and 10 cells, this gives 3·10/6 = 5, which is raised to 9.
         */
        val varHat = max(NOISE_FLOOR_VAR, best2.sse / totalW * cells.size / max(1.0, cells.size - 4.0))
        val rmsd = sqrt(best2.sse / totalW)

        // 90 % confidence region from the coarse SSE map: cells within the χ² boundary.
        var borderHit = false
        var radius = 0.0
        for (iy in 0 until GRID) for (ix in 0 until GRID) {
            // Rescaled to the same per-weight units as varHat. This can be slightly negative where
            // the refined fit beat the coarse one.
            val dSse = (coarseSse[iy * GRID + ix] - best2.sse) * cells.size / totalW
            if (dSse / varHat <= CHI2_90_2DOF) {
                val px = x0 + cellU * ix
                val py = y0 + cellV * iy
                radius = max(radius, hypot(px - bx, py - by))
                // A region touching the search edge is unbounded, so the radius is only a lower
                // bound.
                if (ix == 0 || iy == 0 || ix == GRID - 1 || iy == GRID - 1) borderHit = true
            }
        }
        radius = max(radius, max(cellU, cellV)) // never claim finer than the grid can resolve

        val collinear = isNearlyCollinear(cells)
        val quality = when {
            // LOW is tested first, and a collinear walk can never be HIGH.
            borderHit || radius > 6.0 -> EstimateQuality.LOW
            radius <= 2.5 && rmsd <= 4.0 && !collinear -> EstimateQuality.HIGH
            collinear -> EstimateQuality.LOW
            else -> EstimateQuality.MEDIUM
        }

        return LocateResult.Estimate(
            bx,
            by,
            radius,
            rmsd,
            best2.n,
            best2.a,
            quality,
            collinear,
            !borderHit,
            cells.size,
            ap,
        )
    }

    /** Walks along a line leave the perpendicular position one-sided — the mirror ambiguity alarm. */
    private fun isNearlyCollinear(cells: List<Cell>): Boolean {
        val mx = cells.map { it.x }.average()
        val my = cells.map { it.y }.average()
        var sxx = 0.0
        var syy = 0.0
        var sxy = 0.0
        for (c in cells) {
            sxx += (c.x - mx) * (c.x - mx)
            syy += (c.y - my) * (c.y - my)
            sxy += (c.x - mx) * (c.y - my)
        }
        val tr = sxx + syy
        val det = sxx * syy - sxy * sxy
        // Eigenvalues of the 2×2 scatter matrix. max(0, …) absorbs rounding below zero.
        val disc = sqrt(max(0.0, tr * tr / 4 - det))
        val l1 = tr / 2 + disc
        val l2 = max(0.0, tr / 2 - disc)
        // All cells coincide, so there is no spread in any direction.
        if (l1 < 1e-9) return true
        return sqrt(l2 / l1) < 0.2 // perpendicular spread under ~20 % of the walk's span
    }
}

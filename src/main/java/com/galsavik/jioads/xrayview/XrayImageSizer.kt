/*
 * Chooses which offered image size to request for a slot of known size by comparing how well each
 * one fills it. Size keys are parsed as width and height, and each candidate is scaled to fit
 * inside the target. The candidate that fills the most area wins, with the least scaling breaking
 * ties.
 */
package com.galsavik.jioads.xrayview

/**
 * Picks, among the image sizes an xray ad offers, the one that best fills the size it will be
 * shown at.
 */
class XrayImageSizer {
    companion object {
        /**
         * [availableSizes] holds keys such as "320x240" (width, lower-case x, height); keys that
         * are not two positive numbers are skipped. Each size is scaled, keeping its aspect
         * ratio, to fit inside [originalSize] (width, height); the size whose scaled image covers
         * the largest share of that area wins, and among equal shares the one whose scale is
         * closest to 1. The winner is returned as its own width and height (so its key can be
         * rebuilt as "WxH"); null when no key is usable or the target is not a positive size.
         */
        fun getBestFittedSizeWithScaling(originalSize: Pair<Int, Int>, availableSizes: List<String>): Pair<Int, Int>? {
            val targetWidth = originalSize.first
            val targetHeight = originalSize.second
            if (targetWidth <= 0 || targetHeight <= 0) return null
            var best: Pair<Int, Int>? = null
            var bestCoverage = -1.0
            var bestScaleDistance = Double.MAX_VALUE
            for (key in availableSizes) {
                // Only a lower-case "x" splits: "320X240" gives one part and is skipped. Trimming
                // covers only the ends, so "320 x240" fails the number parse.
                val parts = key.trim().split("x")
                if (parts.size != 2) continue
                val width = parts[0].toIntOrNull() ?: continue
                val height = parts[1].toIntOrNull() ?: continue
                if (width <= 0 || height <= 0) continue
                // The smaller ratio keeps the whole image inside the target. For a 640x360 target,
                // 320x240 scales by min(2, 1.5) = 1.5.
                val scale = minOf(targetWidth.toDouble() / width, targetHeight.toDouble() / height)
                // Continuing the example, 480x360 over 640x360 covers 0.75. A 1280x720 image
                // scales by 0.5 to 640x360 and covers 1.0.
                val coverage = (width * scale) * (height * scale) / (targetWidth.toDouble() * targetHeight)
                // The log makes a 2x enlargement and a 2x reduction count the same, ln 2 ≈ 0.69.
                // An exact 640x360 has distance 0, so it beats 1280x720 at equal coverage.
                val scaleDistance = Math.abs(Math.log(scale))
                // EPSILON absorbs floating-point noise, so near-equal coverages fall to the scale
                // tie-break. With an exact tie, the first key in the list keeps the win.
                if (coverage > bestCoverage + EPSILON ||
                    (coverage > bestCoverage - EPSILON && scaleDistance < bestScaleDistance)
                ) {
                    best = Pair(width, height)
                    bestCoverage = coverage
                    bestScaleDistance = scaleDistance
                }
            }
            return best
        }

        private const val EPSILON = 1e-9
    }
}

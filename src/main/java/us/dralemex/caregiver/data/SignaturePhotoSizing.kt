package us.dralemex.caregiver.data

/**
 * Sizing rules for the signature photo: decode dimensions, a descending JPEG quality ladder,
 * and a size check on the resulting base64 data URI.
 */
object SignaturePhotoSizing {
    /** Longest edge, in pixels. */
    const val MAX_EDGE = 1600

    /** Quality ladder, best fidelity first: 90, 80, ... down to 30. */
    val qualities: List<Int> = (90 downTo 30 step 10).toList()

    /**
     * Length of the "data:image/jpeg;base64," prefix.
     */
    private const val DATA_URI_PREFIX_BYTES = 23 // "data:image/jpeg;base64,"

    /** Upper bound (exclusive) on the data URI length. */
    const val MAX_DATA_URI_BYTES = 450_000

    /** Data-URI length in bytes for [jpegBytes] raw JPEG bytes —
     *  ceil(n/3)*4 is the base64 expansion; see [DATA_URI_PREFIX_BYTES] for the fixed overhead. */
    fun dataUriBytes(jpegBytes: Int): Long {
        require(jpegBytes >= 0)
        // Long math keeps large sizes from overflowing. Example: 1000 JPEG bytes give 334*4 + 23 =
        // 1359.
        return DATA_URI_PREFIX_BYTES + ((jpegBytes.toLong() + 2) / 3) * 4
    }

    /** Whether [jpegBytes] raw JPEG bytes produce a data URI under [MAX_DATA_URI_BYTES]. */
    fun fits(jpegBytes: Int): Boolean = dataUriBytes(jpegBytes) < MAX_DATA_URI_BYTES

    /**
     * Dimensions to decode [width]x[height] down to: long edge clamped to [maxEdge], aspect kept.
     * Never upscales — an image already smaller than the target is left alone.
     */
    fun dimensions(width: Int, height: Int, maxEdge: Int = MAX_EDGE): Pair<Int, Int> {
        require(width > 0 && height > 0 && maxEdge > 0)
        val longEdge = maxOf(width, height)
        if (longEdge <= maxEdge) return width to height
        // Long math keeps width*scale from overflowing. Example: 4000x3000 becomes 1600x1200;
        // 10000x2 becomes 1600x1 through the floor of 1.
        val scale = maxEdge.toLong()
        return (width * scale / longEdge).toInt().coerceAtLeast(1) to
            (height * scale / longEdge).toInt().coerceAtLeast(1)
    }

}

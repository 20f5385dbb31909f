/*
 * Picks the power-of-two sample size that brings an image's longer side to 960 pixels or less.
 */
package id.fenrorel.app

/** Safe image-dimension policy. */
internal object ChatImageBounds {
    fun sample(width: Int, height: Int): Int {
        require(width > 0 && height > 0 && width.toLong() * height <= 100_000_000L) { "Ukuran gambar tidak didukung." }
        var sample = 1
        while (maxOf(width, height) / sample > 960) sample *= 2
        return sample
    }
}

package id.fenrorel.app

internal class KspScreensAngsuranRingkasan(
    val r: KspRiwayat
) : (Map.Entry<String, String>) -> CharSequence {
    /**
     * A label whose key is absent from the summary shows 0.
     */
    override fun invoke(entry: Map.Entry<String, String>): CharSequence {
        val k = entry.key
        val l = entry.value
        return "$l ${r.ringkas[k] ?: 0}"
    }
}

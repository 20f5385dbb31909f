package id.fenrorel.app

internal object KspLapanganKonfirmasiBaris : (Pair<String, String>) -> CharSequence {
    /**
     * Formats a pair, e.g. ("a", "b") gives "a: b".
     */
    override fun invoke(it: Pair<String, String>): CharSequence = "${it.first}: ${it.second}"
}

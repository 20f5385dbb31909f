/*
 * Builds a one-line summary of a policy's photo size, optional video limits and attachment count.
 * A custom video note replaces the default seconds text.
 */
package id.fenrorel.app

internal object OvertimeLimitsText {
    fun of(policy: OvertimePolicy): String {
        val video = if (policy.videoEnabled) {
            " • ${policy.videoNote ?: "Video maks ${policy.videoMaxSeconds} detik"}, maks ${OvertimeSize.text(policy.maxVideoBytes)}"
        } else ""
        return "Foto maks ${OvertimeSize.text(policy.maxBytes)}$video • maksimal ${policy.maxFiles} lampiran"
    }
}

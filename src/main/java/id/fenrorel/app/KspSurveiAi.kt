package id.fenrorel.app

/** Analisis survei: ringkasan, saran dan alasannya. */
data class KspSurveiAi(
    val ringkasan: String,
    val saran: String,         // layak | pertimbangkan | tidak_layak
    val alasan: List<String>,
    val ai: Boolean,
)

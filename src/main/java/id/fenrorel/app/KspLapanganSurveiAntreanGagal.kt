package id.fenrorel.app

import android.widget.LinearLayout

internal class KspLapanganSurveiAntreanGagal(
    private val lapangan: KspLapangan,
    private val layout: LinearLayout,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
                      // Only a 404 falls back to demo surveys; other failures show the server
                      // message.
                      if (r.status == 404) {
                          lapangan.demo(layout)
                          for (a in KspDemo.survei()) lapangan.itemAntre(layout, a, true)
                      }
                      else lapangan.s.error(KspPesan.dari(r))
                    }
}

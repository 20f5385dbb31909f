package id.fenrorel.app

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/** Penanda teks bantuan di bawah kolom input; agar tidak disisipi dua kali. */
class KspBantuanTeks(c: Context) : AppCompatTextView(c)
